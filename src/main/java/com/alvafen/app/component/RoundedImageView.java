/*
 * Clips an image view's drawing to a rounded rectangle, using either one radius for every corner
 * or four per-corner radii read from XML, and dims the view when the shadow attribute is set. The
 * attribute constructor reads the values, rejects negatives and picks the mode. onDraw then
 * rebuilds the clip path from the current size before the image is painted. A view built from a
 * Context alone keeps the default radius in uniform mode.
 */
package com.alvafen.app.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.alvafen.R;

/**
 * Image view with rounded corners and an optional shadow.
 * 
 * 
 */
public class RoundedImageView extends AppCompatImageView {
	/**
	 * Used both as the starting radius and as the fallback when the radius attribute is absent.
	 */
	public static float DEFAULT_RADIUS = 15f;

	/**
	 * Holds eight values, an x and y radius for each corner in the order top-left, top-right,
	 * bottom-right, bottom-left, as Path.addRoundRect expects.
	 */
	private float[] mRadii = { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f };

	private float radius = DEFAULT_RADIUS;
	/**
	 * These starting values stay only for the Context-only constructor; the attribute constructor
	 * overwrites all four, with 0 when an attribute is absent.
	 */
	private float leftTopCornerRadius = 15f;
	private float rightTopCornerRadius = 0f;
	private float leftBottomCornerRadius = 15f;
	private float rightBottomCornerRadius = 0f;
	private boolean customCorners = false;
	private boolean hasShadow = false;
	private Path clipPath;
	private RectF rect;

	/**
	 * @see android.widget.ImageView#ImageView(android.content.Context)
	 */
	public RoundedImageView(final Context context) {
		super(context);
		clipPath = new Path();
		rect = new RectF();
	}

	/**
	 * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet)
	 */
	public RoundedImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet, int)
	 */
	public RoundedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		try {
			// styleable indices: 0 radius, 1 shadow, 2 left bottom, 3 left top, 4 right bottom, 5 right top
			setRadius(attributeArray.getDimension(0, DEFAULT_RADIUS));
			setLeftTopCornerRadius(attributeArray.getDimensionPixelSize(3, 0));
			setRightTopCornerRadius(attributeArray.getDimensionPixelSize(5, 0));
			setLeftBottomCornerRadius(attributeArray.getDimensionPixelSize(2, 0));
			setRightBottomCornerRadius(attributeArray.getDimensionPixelSize(4, 0));
			setHasShadow(attributeArray.getBoolean(1, false));

			// A negative corner throws here, and finally still recycles the array.
			if (getLeftTopCornerRadius() < 0 || getRightTopCornerRadius() < 0 || getLeftBottomCornerRadius() < 0 || getRightBottomCornerRadius() < 0) {
				throw new IllegalArgumentException("radius values cannot be negative.");
			}
			// If top-left is 20 and the others are 0, custom mode is on and the radii become
			// {20,20,0,0,0,0,0,0}, so only that corner is rounded. If all corners are 0, the
			// single radius is used.
			setCustomCorners(getLeftTopCornerRadius() > 0 || getRightTopCornerRadius() > 0 || getLeftBottomCornerRadius() > 0 || getRightBottomCornerRadius() > 0);
			setRadii(new float[] { getLeftTopCornerRadius(), getLeftTopCornerRadius(), getRightTopCornerRadius(), getRightTopCornerRadius(),
					getRightBottomCornerRadius(), getRightBottomCornerRadius(), getLeftBottomCornerRadius(), getLeftBottomCornerRadius() });

			clipPath = new Path();
			// Width and height are still 0 during construction, which is why onDraw resets the
			// rect each frame.
			rect = new RectF(0, 0, this.getWidth(), this.getHeight());

		} finally {
			attributeArray.recycle();
		}

	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Resetting stops shapes from earlier frames from piling up in the path.
		clipPath.reset();
		rect.set(0, 0, this.getWidth(), this.getHeight());
		if (isCustomCorners()) {
			clipPath.addRoundRect(rect, getRadii(), Path.Direction.CW);
		} else {
			clipPath.addRoundRect(rect, getRadius(), getRadius(), Path.Direction.CW);
		}

		// The clip must be set before super.onDraw so the image is painted only inside the rounded
		// shape.
		canvas.clipPath(clipPath);
		super.onDraw(canvas);

	}

	/**
	 * The shadow is shown by lowering the whole view's alpha to 0.4, not by drawing a shadow;
	 * false restores full opacity.
	 */
	public void setHasShadow(final boolean hasShadow) {
		this.hasShadow = hasShadow;
		if (hasShadow) {
			setAlpha(0.4f);
		} else {
			setAlpha(1f);
		}
	}

	/**
	 * This returns the internal array itself, so a caller that changes it changes the next clip.
	 */
	public float[] getRadii() {
		return mRadii;
	}

	private void setRadii(final float[] radii) {
		mRadii = radii;
	}

	public float getRadius() {
		return radius;
	}

	private void setRadius(final float radius) {
		this.radius = radius;
	}

	public float getLeftTopCornerRadius() {
		return leftTopCornerRadius;
	}

	private void setLeftTopCornerRadius(final float leftTopCornerRadius) {
		this.leftTopCornerRadius = leftTopCornerRadius;
	}

	public float getRightTopCornerRadius() {
		return rightTopCornerRadius;
	}

	private void setRightTopCornerRadius(final float rightTopCornerRadius) {
		this.rightTopCornerRadius = rightTopCornerRadius;
	}

	public float getLeftBottomCornerRadius() {
		return leftBottomCornerRadius;
	}

	private void setLeftBottomCornerRadius(final float leftBottomCornerRadius) {
		this.leftBottomCornerRadius = leftBottomCornerRadius;
	}

	public float getRightBottomCornerRadius() {
		return rightBottomCornerRadius;
	}

	private void setRightBottomCornerRadius(final float rightBottomCornerRadius) {
		this.rightBottomCornerRadius = rightBottomCornerRadius;
	}

	public boolean isCustomCorners() {
		return customCorners;
	}

	private void setCustomCorners(final boolean customCorners) {
		this.customCorners = customCorners;
	}

}
