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
    public void groupIsSwitchedOffAndOnFromItsRow() throws Exception {
        signIn();
        boolean wasOn = item(GROUP).isOn();
        row(2, "Living").performClick();
        AppHarness.idle();
        assertEquals(sent.toString(), item(GROUP).supportDim() ? "dim [" + GROUP + ", " + item(GROUP).dim() + "]"
                : "power [" + GROUP + ", " + !wasOn + "]", last());
        assertEquals(!wasOn, item(GROUP).isOn());
        row(2, "Living").performClick();
        AppHarness.idle();
        assertEquals(wasOn, item(GROUP).isOn());
    }

    /** The lamp's settings screen, as its row's quick actions open it, with the lamp on. */
    private Activity lampScreen() throws Exception {
        signIn();
        Activity screen = quickAction(1, "Lamp", R.id.edit_button);
        assertTrue(screen.toString(), screen instanceof OperableItemSettingsActivity_);
        if (!item(LAMP).isOn()) {
            AppHarness.click(screen, R.id.power_on_off);
        }
        return screen;
    }

    @Test
    public void colourAndWhiteTemperatureArePicked() throws Exception {
        Activity screen = lampScreen();
        SeekBar hue = screen.findViewById(R.id.rgb_item_dimming);
        hue.setProgress(120);
        shadowOf(hue).getOnSeekBarChangeListener().onProgressChanged(hue, 120, true);
        AppHarness.idle();
        int green = com.alvafen.util.ColorsUtils.colorFromHue(120);
        assertEquals("rgb [" + LAMP + ", " + android.graphics.Color.red(green) + ", " + android.graphics.Color.green(green)
                + ", " + android.graphics.Color.blue(green) + "]", last());

        com.alvafen.util.WhiteSeekBar white = screen.findViewById(R.id.white_item_dimming);
        white.setTemperatureValue(4000);
        shadowOf(white).getOnSeekBarChangeListener().onProgressChanged(white, white.getProgress(), true);
        AppHarness.idle();
        assertEquals("white [" + LAMP + ", " + white.getTemperatureValue() + "]", last());
    }

    @Test
    public void fanSpeedIsSet() throws Exception {
        signIn();
        Activity screen = quickAction(1, "Fan", R.id.edit_button);
        if (!item(FAN).isOn()) {
            AppHarness.click(screen, R.id.power_on_off);
        }
        SeekBar speed = screen.findViewById(R.id.fan_item_dim);
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 200, true);
        AppHarness.idle();
        assertEquals("fanSpeed [" + FAN + ", 200]", last());
    }

    @Test
    public void diagnoseToolAsksTheLight() throws Exception {
        Activity screen = lampScreen();
        sent.clear();
        shadowOf(screen).clickMenuItem(R.id.menu_diagnose);
        AppHarness.idle();
        assertTrue(sent.toString(), sent.get(0).startsWith("ping [" + LAMP + ", "));
        assertTrue(sent.toString(), sent.get(1).startsWith("readTime [" + LAMP + ", ")
                || sent.get(1).startsWith("readDate [" + LAMP + ", "));
    }
}
