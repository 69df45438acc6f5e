package com.alvafen.util.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alvafen.domain.ItemLocator;

/**
 * Root view of one carousel page (R.id.root in carousel_fragment). The pager adapters scale it
 * while the pages scroll; the scale is applied around the view's centre when its children are
 * drawn. It also keeps the locator of the item the page shows.
 */
public class CarouselItemLayout extends LinearLayout
{
    private float scale = 1.0f;
    private ItemLocator itemLocator;

    public CarouselItemLayout(Context context)
    {
        super(context);
    }

    public CarouselItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Sets the same scale on both axes and redraws.
     */
    public void setScaleBoth(float scale)
    {
        this.scale = scale;
        invalidate();
    }

    public void setItemLocator(ItemLocator itemLocator)
    {
        this.itemLocator = itemLocator;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        int save = canvas.save();
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
