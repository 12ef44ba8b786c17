/*
 * Extends Animation. initialize creates the Camera, and on each frame applyTransformation
 * interpolates the angle and depth, lets the camera build a 3D matrix, and shifts it so the turn
 * happens about the given centre. The view reaches toDegrees at the end; reverse only changes
 * which way the depth runs.
 */
package com.bellemex.internal.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view in 3D about a horizontal (X) or vertical (Y) axis through centerX, centerY, from
 * fromDegrees to toDegrees. The view is pushed depthZ away: it moves away during the animation
 * when reverse is true, and comes back from there otherwise.
 */
public class Rotate3dAnimation extends Animation {

	/**
	 * The axis the view turns about, as in CSS rotateX and rotateY.
	 */
	public enum ReferenceAxis {
		XDirection, YDirection
	}

	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final float depthZ;
	private final boolean reverse;
	private final ReferenceAxis referenceAxis;
	/**
	 * Made in initialize, which Android calls before any frame, so applyTransformation always
	 * finds a camera.
	 */
	private Camera camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
			boolean reverse, ReferenceAxis referenceAxis) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
		this.referenceAxis = referenceAxis;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear between the two angles over the interpolated time. From 0 to 90, a time of 0.5
		// gives 45 degrees.
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();

		camera.save();
		// With reverse, the depth grows from 0 to depthZ; without it, it shrinks from depthZ to 0.
		// At a time of 0.25 with depthZ 400, that is 100 and 300.
		camera.translate(0.0f, 0.0f, depthZ * (reverse ? interpolatedTime : 1.0f - interpolatedTime));
		// Any axis other than XDirection, null included, turns about Y.
		if (referenceAxis == ReferenceAxis.XDirection) {
			camera.rotateX(degrees);
		} else {
			camera.rotateY(degrees);
		}
		camera.getMatrix(matrix);
		// save and restore bracket each frame, so one frame's translate and rotate never carry
		// over into the next.
		camera.restore();

		// The camera turns about the origin, so the centre is moved there and back.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

}
