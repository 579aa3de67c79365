/*
 * Gives each Gallery child a 3D transform from its distance to the gallery's centre. A child is
 * turned about its vertical axis by up to 60 degrees and pushed away from the camera by up to 120
 * units, so side items look turned and smaller.
 */
package name.zalrilin.app;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/** A Gallery whose items turn and shrink the farther they stand from its centre. */
public class CoverFlow extends Gallery {

	static final int MAX_ROTATION = 60;
	static final int MAX_ZOOM = -120;

	private final Camera camera = new Camera();

	public CoverFlow(Context context) {
		this(context, null);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int centre = getWidth() / 2;
		int childCentre = child.getLeft() + child.getWidth() / 2;
		// Distance in child widths, clamped to -1..1. A 600 wide gallery with a child at left 0
		// and width 200 gives (300 - 100) / 200 = 1, a full turn; a centred child gets 0 and no
		// transform. The zero-width check avoids dividing by zero.
		float offset = child.getWidth() == 0 ? 0 : Math.max(-1f, Math.min(1f, (float) (centre - childCentre) / child.getWidth()));
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		// save and restore leave the shared camera unchanged for the next child.
		camera.save();
		camera.translate(0, 0, -MAX_ZOOM * Math.abs(offset));
		camera.rotateY(MAX_ROTATION * offset);
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the child's centre to the origin before the turn and back after makes it turn
		// about its own centre.
		matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
