/*
 * Reads the orientation tag from a file's EXIF data and returns the bitmap redrawn through a
 * matching matrix. It returns the same bitmap when the tag is normal, unknown or unreadable. The
 * Uri overload copies the content to a temporary file first, since ExifInterface is given a path
 * here, then reuses the path overload.
 */
package name.zalrilin.name.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Turns a picture upright by the EXIF orientation of the file it came from. */
public class ExifUtil {

	/**
	 * The same for a picture a content provider hands over, whose URI is no file path: its EXIF is
	 * read from a copy in the cache folder.
	 */
	public static Bitmap rotateBitmap(Context context, Uri src, Bitmap bitmap) {
		try {
			// The copy is needed only for its EXIF and is deleted once the orientation has been
			// applied.
			File copy = File.createTempFile("exif", ".jpg", context.getCacheDir());
			InputStream in = context.getContentResolver().openInputStream(src);
			OutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			in.close();
			out.close();
			Bitmap turned = rotateBitmap(copy.getPath(), bitmap);
			copy.delete();
			return turned;
		} catch (IOException e) {
			// A failed copy or read gives back the bitmap unchanged.
			return bitmap;
		}
	}

	public static Bitmap rotateBitmap(String src, Bitmap bitmap) {
		int orientation;
		try {
			orientation = new ExifInterface(src).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		// Each case undoes the stored orientation. ROTATE_90 turns the picture 90 degrees
		// clockwise; the flip, transpose and transverse cases add a mirror with postScale(-1, 1).
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setRotate(180); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
			case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
			default: return bitmap;
		}
		// Returns a new bitmap, filtered while transformed; the input bitmap is not recycled.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
