/*
 * Checks that FixedSpeedScroller ignores both the distance and the duration it is asked for. A
 * 100-pixel scroll requested at 50 ms and a 5000-pixel scroll at the default duration both report
 * 1000 ms.
 */
package com.alvafen.app.group;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.animation.DecelerateInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs with the plain Application rather than the app's own application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FixedSpeedScrollerTest {

    @Test
    public void everyScrollTakesTheSameTimeHoweverFarItGoes() {
        FixedSpeedScroller scroller = new FixedSpeedScroller(RuntimeEnvironment.getApplication(), new DecelerateInterpolator());
        scroller.startScroll(0, 0, 100, 0, 50);
        int oneStep = scroller.getDuration();
        scroller.startScroll(0, 0, 5000, 0);
        assertEquals(oneStep, scroller.getDuration());
        assertEquals(1000, oneStep);
    }
}
