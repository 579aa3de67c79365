/*
 * An image view that draws its picture through a matrix. The scale detector multiplies that matrix
 * around the pinch's focus, and a one-finger move translates it once zoomed in. Every one-finger
 * event is also passed to the first ancestor with a touch listener, found by reflection on View's
 * private listener field. scale tracks the matrix's zoom so the 1x to 4x limits can be checked
 * without reading the matrix back.
 */
package name.zalrilin.name.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import java.lang.reflect.Field;

/**
 * An ImageView that zooms with two fingers (1x to 4x) and drags the zoomed picture with one. A
 * one-finger touch also reaches the touch listener of the views holding the picture (the
 * viewers' drag handling).
 */
public class ZoomableImageView extends ImageView {

	static final float MIN_SCALE = 1f, MAX_SCALE = 4f;

	Matrix matrix = new Matrix();
	float scale = 1f;
	PointF last = new PointF();
	ScaleGestureDetector scaleDetector;

	public ZoomableImageView(Context context) {
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is clamped so scale stays between 1 and 4. At scale 3 a pinch factor
				// of 2 becomes 4/3, giving 4; at scale 1 a factor of 0.5 becomes 1.
				float factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
				scale *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() == 1) handToHolder(event);
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging moves the picture only when zoomed in and not in the middle of a pinch.
				// last is updated either way, so the next move starts from the latest point.
				if (scale > MIN_SCALE && !scaleDetector.isInProgress()) {
					matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
					setImageMatrix(matrix);
				}
				last.set(event.getX(), event.getY());
				break;
		}
		// Always true, so this view keeps receiving the rest of the gesture.
		return true;
	}

	/** Hands a touch to the nearest view around the picture that has a touch listener. */
	void handToHolder(MotionEvent event) {
		for (ViewParent holder = getParent(); holder instanceof View; holder = holder.getParent()) {
			OnTouchListener drag = touchListenerOf((View) holder);
			if (drag != null) {
				drag.onTouch((View) holder, event);
				return;
			}
		}
	}

	/** The listener set on the view with setOnTouchListener; the platform has no getter for it. */
	static OnTouchListener touchListenerOf(View view) {
		try {
			Field info = View.class.getDeclaredField("mListenerInfo");
			info.setAccessible(true);
			Object listeners = info.get(view);
			// A view that never had any listener set has no listener info.
			if (listeners == null) return null;
			Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
			touch.setAccessible(true);
			return (OnTouchListener) touch.get(listeners);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
