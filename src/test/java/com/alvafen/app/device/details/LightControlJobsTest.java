package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import com.alvafen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs on a light's settings screen (switch on and off, dim, colour and white, fan speed): each
 * command reaches the selected gateway with the value chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class LightControlJobsTest extends LightingJobs {

    @Test
    public void lightsAreSwitchedAndDimmedFromTheirScreens() throws Exception {
        OperableItemSettingsActivity_ fanScreen = Robolectric.buildActivity(OperableItemSettingsActivity_.class,
                OperableItemSettingsActivity_.intent(app).locator(item(FAN).getLocator()).get()).setup().get();
        OperableItemSettingsActivity_ lampScreen = Robolectric.buildActivity(OperableItemSettingsActivity_.class,
                OperableItemSettingsActivity_.intent(app).locator(item(LAMP).getLocator()).get()).setup().get();
        connectBridge();

        boolean wasOn = item(FAN).isOn();
        fanScreen.findViewById(R.id.power_on_off).performClick();
        idle(20);
        assertEquals("power [" + FAN + ", " + !wasOn + "]", sent.get(sent.size() - 1));
        fanScreen.findViewById(R.id.power_on_off).performClick();
        idle(20);
        assertEquals("power [" + FAN + ", " + wasOn + "]", sent.get(sent.size() - 1));

        SeekBar dimming = lampScreen.findViewById(R.id.item_dimming);
        shadowOf(dimming).getOnSeekBarChangeListener().onProgressChanged(dimming, 128, true);
        idle(20);
        assertEquals("dim [" + LAMP + ", 128]", sent.get(sent.size() - 1));
    }

    @Test
    public void colourAndWhiteTemperatureArePicked() throws Exception {
        OperableItemSettingsActivity_ lampScreen = Robolectric.buildActivity(OperableItemSettingsActivity_.class,
                OperableItemSettingsActivity_.intent(app).locator(item(LAMP).getLocator()).get()).setup().get();
        connectBridge();
        if (!item(LAMP).isOn()) {
            lampScreen.findViewById(R.id.power_on_off).performClick();
        }

        SeekBar hue = lampScreen.findViewById(R.id.rgb_item_dimming);
        hue.setProgress(120);
        shadowOf(hue).getOnSeekBarChangeListener().onProgressChanged(hue, 120, true);
        idle(300);
        int green = com.alvafen.util.ColorsUtils.colorFromHue(120);
        assertEquals("rgb [" + LAMP + ", " + android.graphics.Color.red(green) + ", " + android.graphics.Color.green(green)
                + ", " + android.graphics.Color.blue(green) + "]", sent.get(sent.size() - 1));

        com.alvafen.util.WhiteSeekBar white = lampScreen.findViewById(R.id.white_item_dimming);
        white.setTemperatureValue(4000);
        shadowOf(white).getOnSeekBarChangeListener().onProgressChanged(white, white.getProgress(), true);
        idle(300);
        assertEquals("white [" + LAMP + ", " + white.getTemperatureValue() + "]", sent.get(sent.size() - 1));
    }

    @Test
    public void fanSpeedIsSet() throws Exception {
        OperableItemSettingsActivity_ fanScreen = Robolectric.buildActivity(OperableItemSettingsActivity_.class,
                OperableItemSettingsActivity_.intent(app).locator(item(FAN).getLocator()).get()).setup().get();
        connectBridge();
        if (!item(FAN).isOn()) {
            fanScreen.findViewById(R.id.power_on_off).performClick();
        }

        SeekBar speed = fanScreen.findViewById(R.id.fan_item_dim);
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 200, true);
        idle(300);
        assertEquals("fanSpeed [" + FAN + ", 200]", sent.get(sent.size() - 1));
    }

    @Test
    public void groupIsSwitchedOffAndOn() throws Exception {
        Robolectric.buildActivity(OperableItemSettingsActivity_.class,
                OperableItemSettingsActivity_.intent(app).locator(item(LAMP).getLocator()).get()).setup();
        connectBridge();
        OperableItemSettingsActivity_ groupScreen = Robolectric.buildActivity(OperableItemSettingsActivity_.class,
                OperableItemSettingsActivity_.intent(app).locator(item(GROUP).getLocator()).get()).setup().get();
        idle(50);

        boolean wasOn = item(GROUP).isOn();
        groupScreen.findViewById(R.id.power_on_off).performClick();
        idle(20);
        assertEquals(sent.toString(), item(GROUP).supportDim() ? "dim [" + GROUP + ", " + item(GROUP).dim() + "]"
                : "power [" + GROUP + ", " + !wasOn + "]", sent.get(sent.size() - 1));
        assertEquals(!wasOn, item(GROUP).isOn());
        groupScreen.findViewById(R.id.power_on_off).performClick();
        idle(20);
        assertEquals(wasOn, item(GROUP).isOn());
    }

    @Test
    public void diagnoseToolAsksTheLight() throws Exception {
        OperableItemSettingsActivity_ lampScreen = Robolectric.buildActivity(OperableItemSettingsActivity_.class,
                OperableItemSettingsActivity_.intent(app).locator(item(LAMP).getLocator()).get()).setup().get();
        connectBridge();
        shadowOf(lampScreen).clickMenuItem(R.id.menu_diagnose);
        idle(300);
        org.junit.Assert.assertTrue(sent.toString(), sent.get(0).startsWith("ping [" + LAMP + ", "));
        org.junit.Assert.assertTrue(sent.toString(), sent.get(1).startsWith("readTime [" + LAMP + ", ")
                || sent.get(1).startsWith("readDate [" + LAMP + ", "));
    }
}
