/*
 * Hosts a RoundedImageView inflated from a layout, clips this container's drawing to a rounded
 * rectangle using that child's radii, and dims the child to show a shadow. The child field is
 * filled in by the generated subclass after inflation. onDraw, setHasShadow and getImageView
 * therefore depend on the view having been built through that subclass.
 */
package com.alvafen.app.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvafen.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Layout wrapping a rounded image view that can be dimmed as a shadow.
 * 
 * 
 */
@EViewGroup(R.layout.rounded_shadow_image)
public class RoundedImageViewWithShadow extends RelativeLayout {
    private boolean customCorners = false;
    private boolean hasShadow = false;
    private Path clipPath = new Path();
    private RectF rect = new RectF();
    /**
     * This is assigned from the view with id item_thumbnail once the generated subclass inflates
     * its layout, and is null before that.
     */
    @ViewById(R.id.item_thumbnail)
    protected RoundedImageView roundedImageView;

    /**
     * @see android.widget.RelativeLayout#RelativeLayout(android.content.Context)
     */
    public RoundedImageViewWithShadow(final Context context) {
        super(context);
    }

    /**
     * @see android.widget.RelativeLayout#RelativeLayout(android.content.Context, android.util.AttributeSet)
     */
    public RoundedImageViewWithShadow(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @see android.widget.RelativeLayout#RelativeLayout(android.content.Context, android.util.AttributeSet, int)
     */
    public RoundedImageViewWithShadow(final Context context, final AttributeSet attrs, final int defStyle) {
        // No inflation happens in these constructors; the generated subclass does it in
        // onFinishInflate.
        super(context, attrs, defStyle);

    }

    @Override
    protected void onDraw(final Canvas canvas) {
        clipPath.reset();
        // The rect is resized to the current bounds on every draw because the size can change
        // after layout.
        rect.set(0, 0, this.getWidth(), this.getHeight());
        if (customCorners) {
            clipPath.addRoundRect(rect, roundedImageView.getRadii(), Path.Direction.CW);
        } else {
            // Reusing the child's uniform radius makes the container's clip match the child's
            // corners.
            clipPath.addRoundRect(rect, roundedImageView.getRadius(), roundedImageView.getRadius(), Path.Direction.CW);
        }

        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    public void setHasShadow(final boolean hasShadow) {
        this.hasShadow = hasShadow;
        if (hasShadow) {
            // Only the child's alpha changes, so the container's own drawing keeps full opacity.
            roundedImageView.setAlpha(0.4f);
        } else {
            roundedImageView.setAlpha(1f);
        }
    }

    public ImageView getImageView() {
        return roundedImageView;
    }
}
