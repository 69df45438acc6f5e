/*
 * Draws a rectangular outline inside the layout on top of its normal drawing. The color and width
 * are read once from XML attributes when the view is built.
 */
package com.alvafen.app.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alvafen.R;

/**
 * Draw a thin line around a LinearLayout according to the app styling.
 * 
 */
public class BorderedLinearLayout extends LinearLayout {

	private Paint strokePaint;
	private Rect rectClipBounds;

	public BorderedLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so without this the border would never be painted.
		setWillNotDraw(false);
		init(attrs);
	}

	protected void init(final AttributeSet attrs) {
		strokePaint = new Paint();

		final TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, R.styleable.BorderedLinearLayout);

		int strokeColor;
		int strokeWidth;
		try {
			// index 0: stroke color, index 1: stroke width
			strokeColor = attributeArray.getColor(0, 0xFF000000);
			// The width is read as a plain integer and used as the stroke width in pixels,
			// defaulting to 1.
			strokeWidth = attributeArray.getInt(1, 1);
		} finally {
			// Recycling in finally returns the TypedArray even if reading an attribute throws.
			attributeArray.recycle();
		}

		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);

		// Allocated once and refilled on every draw.
		rectClipBounds = new Rect();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(final Canvas canvas) {
		// The border keeps left and top fixed at 1 and takes right and bottom from the clip. A
		// clip of 0,0,200,100 draws 1,1,199,99.
		canvas.getClipBounds(rectClipBounds);

		// inset the border by 1 pixel so that it stays visible
		final Rect rectDrawBounds = new Rect(1, 1, rectClipBounds.right - 1, rectClipBounds.bottom - 1);
		canvas.drawRect(rectDrawBounds, strokePaint);
	}

}
