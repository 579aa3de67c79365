/*
 * Scans QR codes from the live camera preview and acts on the ones that follow this app's format.
 * Each preview frame goes to previewCb, which wraps it as a greyscale ZBar image and scans it. On
 * a hit, the preview is stopped and each symbol is parsed. Business card and coupon codes make a
 * background HTTP request before showing a toast. Flyer, catalogue and menu codes open a viewer
 * straight away. The autofocus callback and the doAutoFocus runnable re-arm each other every
 * second through autoFocusHandler. The previewing flag and the camera field are shared by the
 * callbacks, by releaseCamera and by the pause/resume pair.
 */
package name.zalrilin.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.regex.Pattern;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans QR codes from the camera preview with ZBar and opens the matching screen for
 * "zalrilin?type=...;id=..." codes.
 */
public class QRCodeReader extends Activity {
	
	static {
		// The static block runs once, when the class is first loaded. So the native library is
		// loaded before onCreate creates the ImageScanner.
		System.loadLibrary("iconv");
	}
	
	/**
	 * This is null after releaseCamera, and also when getCameraInstance could not open a camera.
	 */
	private Camera camera;
	private CameraPreview camPreview;
	private Handler autoFocusHandler;
	ImageScanner scanner;
	/**
	 * Gates doAutoFocus, so a focus request still queued on the handler does nothing once the
	 * preview has stopped or the camera is released.
	 */
	private boolean previewing = true;
	Button scanButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_layout);

		autoFocusHandler = new Handler();
		camera = getCameraInstance();
		scanner = new ImageScanner();
		// Symbol type 0 applies the setting to every symbology. A density of 3 makes ZBar scan
		// every third pixel row and column instead of every one.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		// The preview is given both callbacks, so frames reach previewCb and focus results reach
		// autoFocusCB.
		camPreview = new CameraPreview(this, camera, previewCb, autoFocusCB);
		LinearLayout preview = (LinearLayout) findViewById(R.id.CameraLayout);
		preview.addView(camPreview);

	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The camera is released on every pause. onResume finds the field null and opens the
		// camera again.
		releaseCamera();
	}

	/** A camera released on pause is opened again, with a new preview surface for it. */
	@Override
	public void onResume() {
		super.onResume();
		if (camera == null) {
			camera = getCameraInstance();
			// Set back to true because releaseCamera cleared it, and the autofocus and scan paths
			// check it.
			previewing = true;
			LinearLayout preview = (LinearLayout) findViewById(R.id.CameraLayout);
			// The old preview view is tied to the released camera, so it is swapped for a new one.
			preview.removeView(camPreview);
			camPreview = new CameraPreview(this, camera, previewCb, autoFocusCB);
			preview.addView(camPreview);
		}
	}

	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}
	
	private void releaseCamera() {
		if (camera != null) {
			// The flag is cleared before release, so a doAutoFocus already posted skips its call
			// on the released camera.
			previewing = false;
			// The callback is detached first, so no further frame is delivered during or after
			// release.
			camera.setPreviewCallback(null);
			camera.release();
			// Nulling the field makes a second call do nothing and tells onResume to reopen.
			camera = null;
		}
	}

	private Runnable doAutoFocus = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			if (previewing)
				camera.autoFocus(autoFocusCB);
		}
	};

	PreviewCallback previewCb = new PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The default preview format, NV21, starts with width*height luminance bytes. Tagging
			// the buffer "Y800" makes ZBar read just that plane as 8-bit grey. For example, a
			// 640x480 preview gives 307200 bytes.
			Size size = camera.getParameters().getPreviewSize();
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);
			
			// scanImage returns the number of symbols found, and 0 when the frame has none.
			int result = scanner.scanImage(barcode);
			
			if (result != 0) {
				previewing = false;
				camera.setPreviewCallback(null);
				// Frames stop here, so no second scan starts while the results of this one are
				// handled.
				camera.stopPreview();
				// Set when a code of this app starts its work; otherwise scanning resumes.
				boolean handled = false;
				SymbolSet syms = scanner.getResults();
				// Each symbol is parsed on its own. An exception in one shows "Invalid QR code."
				// and the loop goes on with the next symbol.
				for (final Symbol sym : syms) {
					try {
						
						String qr_data = sym.getData();
						Log.v("QRDATA", qr_data);
						// "?" is quoted because split takes a regex. Example:
						// "zalrilin?type=flyer;id=42" gives item_data ["type=flyer", "id=42"],
						// type ["type", "flyer"] and id ["id", "42"]. A code missing any part
						// throws an index error, which the catch below reports.
						String[] app_check = qr_data.split(Pattern.quote("?"));
						
						// A code with any other prefix is skipped silently and leaves handled
						// false.
						if (app_check[0].equals("zalrilin")) {
							String[] item_data = app_check[1].split(";");
							String[] type = item_data[0].split("=");
							final String[] id = item_data[1].split("=");
							
							if (type[0].equals("type")) {
								if (type[1].equals("bcard")) {
									if (id[0].equals("id")) {
										final String user_id = id[1];
										handled = true;
										
										// The view request and the card list refresh run off the UI
										// thread; the toast is shown and the viewer started from
										// onPostExecute on the UI thread.
										new AsyncTask<Void, Void, String>() {
											@Override
											protected String doInBackground(Void... params) {
												// The scanned id is sent as the target, with the
												// signed-in id from TabHostManager.user_id. The
												// refreshed card list is stored back into the static
												// TabHostManager.bcards.
												String view_user = HttpRequest.ViewRequest(TabHostManager.user_id, user_id);
												TabHostManager.bcards = HttpRequest.GetBCards(TabHostManager.user_id);
												return view_user;
											}
											
											@Override
											protected void onPostExecute(String view_user) {
												try {
													JSONObject jsobj = new JSONObject(view_user);
													// Reply code "4609" counts as a new view and sets
													// both refresh flags. Any other code counts as
													// already viewed.
													if (jsobj.getString("code").equals("4609")) {
														Toast.makeText(QRCodeReader.this, "You are now viewing this user!", Toast.LENGTH_LONG).show();
														TabHostManager.refreshViewingOnResume = true;
														TabHostManager.refreshUpdatesOnResume = true;
													} else {
														Toast.makeText(QRCodeReader.this, "You've already viewed this user.", Toast.LENGTH_LONG).show();
													}
												} catch(JSONException exp) {
													exp.printStackTrace();
												}
												
												// The card viewer opens whatever the reply was, even
												// when the reply could not be parsed as JSON.
												Intent bcard_viewer = new Intent(QRCodeReader.this, BCardViewer.class);
												bcard_viewer.putExtra("item_id", user_id);
												QRCodeReader.this.startActivity(bcard_viewer);
												
												QRCodeReader.this.finish();
											}
											
										}.execute();
									}
								} else if (type[1].equals("flyer")) {
									if (id[0].equals("id")) {
										Intent flyer_viewer = new Intent(QRCodeReader.this, SinglePageViewer.class);
										flyer_viewer.putExtra("item_id", id[1]);
										handled = true;
										// The item_type numbers 7, 8 and 9 match the type values
										// that OtherGroup passes for the flyer, menu and catalogue
										// screens.
										flyer_viewer.putExtra("item_type", 7);
										flyer_viewer.putExtra("pcode_take", true);
										QRCodeReader.this.startActivity(flyer_viewer);
										
										QRCodeReader.this.finish();
									}
								} else if (type[1].equals("coupon")) {
									if (id[0].equals("id")) {
										// A coupon needs a third part, for example
										// "zalrilin?type=coupon;id=5;target=9". Without it, the
										// index error is reported by the outer catch.
										final String[] target = item_data[2].split("=");
										if (target[0].equals("target")) {
											final String coupon_id = id[1];
											final String holder_id = target[1];
											handled = true;
											
											// The request runs off the UI thread; the reply is read
											// in onPostExecute on the UI thread.
											new AsyncTask<Void, Void, String>() {
												@Override
												protected String doInBackground(Void... params) {
													return HttpRequest.ConvalidateCoupon(coupon_id, holder_id, TabHostManager.user_id);
												}
												
												@Override
												protected void onPostExecute(String code) {
													try {
														JSONObject jsobj = new JSONObject(code);
														// Only codes 1000 to 1003 produce a toast. Any other
														// code finishes the activity with no message.
														if (jsobj.getString("code").equals("1000"))
															Toast.makeText(QRCodeReader.this, "The coupon was succesfully convalidated.", Toast.LENGTH_LONG).show();
														else if (jsobj.getString("code").equals("1001"))
															Toast.makeText(QRCodeReader.this, "Error: Try again.", Toast.LENGTH_LONG).show();
														else if (jsobj.getString("code").equals("1002"))
															Toast.makeText(QRCodeReader.this, "Error: Coupon already used.", Toast.LENGTH_LONG).show();
														else if (jsobj.getString("code").equals("1003"))
															Toast.makeText(QRCodeReader.this, "Error: You aren't the owner of this coupon.", Toast.LENGTH_LONG).show();
													} catch (JSONException e) {
														e.printStackTrace();
														Toast.makeText(QRCodeReader.this, "Error: Try again.", Toast.LENGTH_LONG).show();
													}
													
													QRCodeReader.this.finish();
												}
											}.execute();
										}
									}
								} else if (type[1].equals("catalogue")) {
									if (id[0].equals("id")) {
										Intent cat_viewer = new Intent(QRCodeReader.this, MultiPageViewer.class);
										cat_viewer.putExtra("item_id", id[1]);
										handled = true;
										cat_viewer.putExtra("item_type", 9);
										cat_viewer.putExtra("pcode_take", true);
										QRCodeReader.this.startActivity(cat_viewer);
										
										QRCodeReader.this.finish();
									}
								} else if (type[1].equals("menu")) {
									if (id[0].equals("id")) {
										Intent menu_viewer = new Intent(QRCodeReader.this, MultiPageViewer.class);
										menu_viewer.putExtra("item_id", id[1]);
										handled = true;
										menu_viewer.putExtra("item_type", 8);
										menu_viewer.putExtra("pcode_take", true);
										QRCodeReader.this.startActivity(menu_viewer);
										
										QRCodeReader.this.finish();
									}
								}

							}
						}
							
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(QRCodeReader.this, "Invalid QR code.", Toast.LENGTH_LONG).show();
					}

				}
				if (!handled) {
					previewing = true;
					camera.setPreviewCallback(previewCb);
					camera.startPreview();
					camera.autoFocus(autoFocusCB);
				}
			}
		}
	};

	AutoFocusCallback autoFocusCB = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Each focus result, success or not, schedules the next attempt 1000 ms later. This
			// keeps the focus loop running.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};
	
}
