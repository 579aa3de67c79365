// Stand-in for ZBar's Android bindings (native code only): decoding is handed on to ZXing, reading
// the frame's first width*height bytes as 8-bit grey ("Y800").
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {

	private SymbolSet results = new SymbolSet();

	/**
	 * Ignores all settings, unlike ZBar, which applies them.
	 */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns how many codes the frame holds; getResults() then lists them. */
	public int scanImage(Image image) {
		results = new SymbolSet();
		if (image.data == null || image.data.length < image.width * image.height) return 0;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				0, 0, image.width, image.height, false);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			// At most one code a frame, unlike ZBar, which finds them all.
			results.symbols.add(new Symbol(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText()));
		} catch (NotFoundException e) {
			return 0;
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
