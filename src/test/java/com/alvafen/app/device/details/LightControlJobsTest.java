package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

import com.alvafen.AppHarness;
import com.alvafen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs on lights and groups from the app's start: each command reaches the gateway with the value chosen. */
@RunWith(RobolectricTestRunner.class)
public class LightControlJobsTest extends LightingJobs {

    @Test
    public void lightIsSwitchedOnAndOffAndDimmedFromItsRow() throws Exception {
        signIn();
        boolean wasOn = item(FAN).isOn();
        row(1, "Fan").performClick();
        AppHarness.idle();
        assertEquals("power [" + FAN + ", " + !wasOn + "]", last());
        row(1, "Fan").performClick();
        AppHarness.idle();
        assertEquals("power [" + FAN + ", " + wasOn + "]", last());

        SeekBar dimming = row(1, "Lamp").findViewById(R.id.item_dimming);
        shadowOf(dimming).getOnSeekBarChangeListener().onProgressChanged(dimming, 128, true);
        AppHarness.idle();
        assertEquals("dim [" + LAMP + ", 128]", last());
    }

    @Test
    public void explore() throws Exception {
        signIn();
        Activity screen = quickAction(1, "Lamp", R.id.edit_button);
        System.out.println("SCREEN " + screen + " sent " + sent);
    }
}
