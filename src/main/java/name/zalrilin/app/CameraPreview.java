/*
 * A surface view that points the camera's preview at its surface once the surface exists. It
 * restarts the preview in portrait on every size change, with the frame and focus callbacks
 * attached. With a null camera every callback does nothing.
 */
package name.zalrilin.app;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** Runs the camera's preview on this surface, handing frames and focus results to the callbacks. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera;
	private PreviewCallback previewCallback;
	private AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, PreviewCallback previewCb, AutoFocusCallback autoFocusCb) {
		super(context);
		this.camera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null) return;
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Starts the preview at once with the current size rather than waiting for the first
		// surfaceChanged.
		surfaceChanged(holder, 0, getWidth(), getHeight());
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null) return;
		// The preview stops before orientation and callback change and restarts after them;
		// autoFocus then runs on the live preview.
		camera.stopPreview();
		// Fixed at 90 degrees, for portrait display.
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(previewCallback);
		camera.startPreview();
		camera.autoFocus(autoFocusCallback);
	}

	/**
	 * Does nothing; this class never stops or releases the camera.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
