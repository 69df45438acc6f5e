package com.alvafen.app.group;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that MembersFragment puts in place of ViewPager's own: every scroll takes the same
 * fixed time, however far the pager moves, so a jump across many pages is as slow as one step.
 */
public class FixedSpeedScroller extends Scroller {

    private static final int FIXED_DURATION = 1000;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, FIXED_DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, FIXED_DURATION);
    }
}
