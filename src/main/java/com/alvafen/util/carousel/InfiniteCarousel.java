/*
 * A ViewPager that draws neighbouring pages overlapping by a dimension resource, keeps several
 * pages alive offscreen and ignores touch input until paging is enabled. setAdapter installs a
 * DeviceCarouselPagerAdapter, registers it as the page-change listener and jumps to that adapter's
 * FIRST_PAGE.
 */
package com.alvafen.util.carousel;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.alvafen.R;
import com.alvafen.app.logger.AviOnLogger;

public class InfiniteCarousel extends ViewPager
{
    private static String TAG = "InfiniteCarousel";
    public static int DEFAULT_PAGES = 3;
    /**
     * Static, so every carousel shares the spacing read by the most recent init.
     */
    public static int SPACE_BETWEEN_VIEWS;
    /**
     * Defaults to false, so a new carousel does not swipe until setPagingEnabled(true) is called.
     */
    private boolean enabled;

    public InfiniteCarousel(Context context)
    {
        super(context);
        init(context);
    }

    public InfiniteCarousel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context)
    {
        // In the layout editor a sample item layout is inflated instead of reading resources and
        // configuring paging.
        if (!isInEditMode())
        {
            SPACE_BETWEEN_VIEWS = (int) getResources().getDimension(R.dimen.carousel_item_space);

            setOffscreenPageLimit(DEFAULT_PAGES);
            setMargin();
        } else
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.item_device_associate, this, true);
        }
    }

    private void setMargin()
    {
        // A negative page margin pulls adjacent pages over each other by the configured space,
        // whatever its sign in resources.
        int margin = -(Math.abs(SPACE_BETWEEN_VIEWS));
        this.setPageMargin(margin);
        AviOnLogger.d(TAG, "Final page margin: " + SPACE_BETWEEN_VIEWS);
    }

    public void setAdapter(DeviceCarouselPagerAdapter adapter)
    {
        super.setAdapter(adapter);
        this.addOnPageChangeListener(adapter);
        // Selecting FIRST_PAGE after setting the adapter starts the carousel in the middle of its
        // repeated pages.
        setCurrentItem(DeviceCarouselPagerAdapter.FIRST_PAGE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (enabled)
        {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (enabled)
        {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(boolean b)
    {
        enabled = b;
    }
}
