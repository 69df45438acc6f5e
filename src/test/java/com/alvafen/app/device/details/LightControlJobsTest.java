/*
 * Robolectric tests that drive a lamp, a fan, a hue-and-white bulb and a group through the
 * dashboard's rows and their settings screens, then check the command text recorded where it
 * reaches the gateway. Each test first calls the inherited signIn, which builds the account, opens
 * the dashboard and starts recording into sent. Rows are found with row and opened with
 * quickAction, UI events are pushed through AppHarness.idle, and results are read back with last
 * or sent. Entries put into answers reply in the device's place, so read-then-write flows such as
 * the fade time, ping and unclaim can complete.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs on lights and groups from the app's start: each command reaches the gateway with the value chosen. */
@RunWith(RobolectricTestRunner.class)
public class LightControlJobsTest extends LightingJobs {

    /**
     * Reads the fan's state from the session first, so the two clicks expect the opposite state
     * and then the starting one, whatever state the fan began in.
     */
    @Test
    public void lightIsSwitchedOnAndOffAndDimmedFromItsRow() throws Exception {
        signIn();
        // A row, its quick actions lying over it, leaves room on the screen for the next rows.
        assertTrue(row(1, "Fan").getHeight() < dashboard.getWindow().getDecorView().getHeight() / 2);
        boolean wasOn = item(FAN).isOn();
        row(1, "Fan").performClick();
        AppHarness.idle();
        // Commands are recorded as "name [args]"; for example, with FAN 32898 starting off, this
        // expects "power [32898, true]".
        assertEquals("power [" + FAN + ", " + !wasOn + "]", last());
        row(1, "Fan").performClick();
        AppHarness.idle();
        assertEquals("power [" + FAN + ", " + wasOn + "]", last());

        SeekBar dimming = row(1, "Lamp").findViewById(R.id.item_dimming);
        // Only the listener is called, with fromUser true, as a finger would trigger it; this line
        // does not move the bar's progress itself.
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
        // A dimmable group is expected to receive its session dim level (read after the click)
        // instead of a power command; sent.toString() is the failure message, listing every
        // command.
        assertEquals(sent.toString(), item(GROUP).supportDim() ? "dim [" + GROUP + ", " + item(GROUP).dim() + "]"
                : "power [" + GROUP + ", " + !wasOn + "]", last());
        // Checks that the session's item state flips as well, not just that a command went out.
        assertEquals(!wasOn, item(GROUP).isOn());
        row(2, "Living").performClick();
        AppHarness.idle();
        assertEquals(wasOn, item(GROUP).isOn());
    }

    @Test
    public void lightIsDimmedToFullFromItsSettingsScreen() throws Exception {
        signIn();
        drag((SeekBar) row(1, "Lamp").findViewById(R.id.item_dimming), 160);
        SeekBar dimming = quickAction(1, "Lamp", R.id.edit_button).findViewById(R.id.item_dimming);
        assertEquals(160, dimming.getProgress());
        // Confirms 160 is below the maximum, so the drag to the maximum on the next line is a real
        // change.
        assertTrue(dimming.getProgress() < dimming.getMax());
        drag(dimming, dimming.getMax());
        // Whatever getMax returns, a full drag must send 255 in the command.
        assertEquals("dim [" + LAMP + ", 255]", last());
    }

    /** The lamp's settings screen, as its row's quick actions open it, with the lamp on. */
    private Activity lampScreen() throws Exception {
        signIn();
        Activity screen = quickAction(1, "Lamp", R.id.edit_button);
        // The lamp's edit action must open OperableItemSettingsActivity_; the screen's toString is
        // the failure message.
        assertTrue(screen.toString(), screen instanceof OperableItemSettingsActivity_);
        // Power is pressed only when the session says the lamp is off, because pressing it
        // unconditionally would turn a lit lamp off.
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
        // The expected colour comes from the app's own colorFromHue(120), split into red, green
        // and blue with android Color, so only the rgb command's contents are checked.
        int green = com.alvafen.util.ColorsUtils.colorFromHue(120);
        assertEquals("rgb [" + LAMP + ", " + android.graphics.Color.red(green) + ", " + android.graphics.Color.green(green)
                + ", " + android.graphics.Color.blue(green) + "]", last());

        com.alvafen.util.WhiteSeekBar white = screen.findViewById(R.id.white_item_dimming);
        // The expected white value is read back from the bar rather than written as 4000, so the
        // check doesn't rest on how the bar maps 4000 to its progress.
        white.setTemperatureValue(4000);
        shadowOf(white).getOnSeekBarChangeListener().onProgressChanged(white, white.getProgress(), true);
        AppHarness.idle();
        assertEquals("white [" + LAMP + ", " + white.getTemperatureValue() + "]", last());
    }

    @Test
    public void fanSpeedIsSet() throws Exception {
        signIn();
        Activity screen = quickAction(1, "Fan", R.id.edit_button);
        // Same guard as in lampScreen: press power only if the fan is off.
        if (!item(FAN).isOn()) {
            AppHarness.click(screen, R.id.power_on_off);
        }
        SeekBar speed = screen.findViewById(R.id.fan_item_dim);
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 200, true);
        AppHarness.idle();
        assertEquals("fanSpeed [" + FAN + ", 200]", last());
    }

    @Test
    public void dimmerSpeedIsReadThenSet() throws Exception {
        Activity screen = lampScreen();
        // The fake readFadeTime reply calls the callback passed as the second argument with a lamp
        // fade time of 1500 and SUCCESS, so the dialog opens on that value.
        answers.put("readFadeTime", args -> {
            ((com.alvafen.app.ble.response.MessageResponseCallback) args[1]).onMessageEnd(new com.alvafen.app.ble.response.dimming
                    .FadeTimeMessageResponse(LAMP, 1500), com.alvafen.app.ble.response.MessageResponseCode.SUCCESS);
            return null;
        });
        AppHarness.click(screen, R.id.set_dimmer_speed_button);
        android.app.AlertDialog speed = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        antistatic.spinnerwheel.WheelVerticalView wheel = speed.findViewById(R.id.dimmer_speed_value);
        // A fade time of 1500 shows as wheel item 13; choosing item 8 is expected to send 1000.
        assertEquals(13, wheel.getCurrentItem());
        wheel.setCurrentItem(8);
        speed.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertEquals("setFadeTime [" + LAMP + ", 1000]", last());
    }

    @Test
    public void diagnoseToolAsksTheLight() throws Exception {
        Activity screen = lampScreen();
        // Clearing drops the sign-in and power commands, so index 0 is the first diagnose command.
        sent.clear();
        shadowOf(screen).clickMenuItem(R.id.menu_diagnose);
        AppHarness.idle();
        assertTrue(sent.toString(), sent.get(0).startsWith("ping [" + LAMP + ", "));
        // Either readTime or readDate is accepted second; only prefixes are compared, because the
        // remaining arguments vary.
        assertTrue(sent.toString(), sent.get(1).startsWith("readTime [" + LAMP + ", ")
                || sent.get(1).startsWith("readDate [" + LAMP + ", "));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void lampShowsNeitherCandlelightNorFanControls() throws Exception {
        Activity screen = lampScreen();
        // Saves a PNG of the screen, drawn in the native graphics mode the annotation selects.
        AppHarness.savePng(screen, "lamp-settings");
        // isShown is false when the view or any ancestor is hidden.
        assertTrue(!screen.findViewById(R.id.enable_candlelight).isShown());
        assertTrue(!screen.findViewById(R.id.fan_controls).isShown());
    }

    /** The hue-and-white bulb's settings screen, as its row's quick actions open it, with the bulb on. */
    private Activity bulbScreen() throws Exception {
        signIn();
        Activity screen = quickAction(1, "Bulb", R.id.edit_button);
        // The bulb opens a different settings activity, whose power control is R.id.onoff.
        assertTrue(screen.toString(), screen instanceof NewOperableItemSettingsActivity_);
        if (!item(BULB).isOn()) {
            AppHarness.click(screen, R.id.onoff);
        }
        return screen;
    }

    @Test
    public void bulbsClockIsReadAndSetFromItsInfo() throws Exception {
        Activity screen = bulbScreen();
        shadowOf(screen).clickMenuItem(R.id.menu_info);
        AppHarness.idle();
        // The info dialog belongs to a DialogFragment found by its tag.
        android.app.Dialog info = ((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("INFO_DIALOG_FRAGMENT_ID")).getDialog();
        // The bulb answers the ping as one whose date and time are set.
        answers.put("ping", args -> {
            ((com.alvafen.app.ble.response.MessageResponseCallback) args[1]).onMessageEnd(new com.alvafen.app.ble.response.PingMessageResponse(1, 2, 0, 3),
                    com.alvafen.app.ble.response.MessageResponseCode.SUCCESS);
            return null;
        });
        sent.clear();
        info.findViewById(R.id.button_refresh).performClick();
        AppHarness.idle();
        // Refresh must send ping and then readDate to the bulb.
        assertTrue(sent.toString(), sent.get(0).startsWith("ping [" + BULB + ", ") && sent.get(1).startsWith("readDate [" + BULB + ", "));
        sent.clear();
        info.findViewById(R.id.button_sync).performClick();
        AppHarness.idle();
        // Sync must start with setDate and have readDate third; the second command is not checked.
        assertTrue(sent.toString(), sent.get(0).startsWith("setDate [" + BULB + ", ") && sent.get(2).startsWith("readDate [" + BULB + ", "));
    }

    @Test
    public void saturationBlendsTheHueWithWhite() throws Exception {
        Activity screen = bulbScreen();
        drag(((com.alvafen.app.common.CompleteDimming) screen.findViewById(R.id.dimming_rgb)).getSeekbar(), 200);
        // Hue 200 on the bulb's bar is expected to give 0, 170, 255.
        assertEquals("rgb [" + BULB + ", 0, 170, 255]", last());
        drag(((com.alvafen.app.common.CompleteDimming) screen.findViewById(R.id.saturation)).getSeekbar(), 40);
        // Saturation 40 is expected to mix that hue toward white, giving 153, 197, 211.
        assertEquals("rgb [" + BULB + ", 153, 197, 211]", last());
    }

    @Test
    public void presetIsSavedThenApplied() throws Exception {
        Activity screen = bulbScreen();
        com.alvafen.util.CustomSeekBar dimming = ((com.alvafen.app.common.CompleteDimming) screen.findViewById(R.id.dimming)).getSeekbar();
        com.alvafen.util.CustomSeekBar hue = ((com.alvafen.app.common.CompleteDimming) screen.findViewById(R.id.dimming_rgb)).getSeekbar();
        drag(dimming, 40);
        drag(hue, 120);
        // Hue 120 gives pure green, 0, 255, 0.
        assertEquals("rgb [" + BULB + ", 0, 255, 0]", last());

        AppHarness.click(screen, R.id.preset_config_container);
        // Clicking the preset container opens a name dialog; answerDialog types "Reading" and
        // confirms it.
        answerDialog("Reading");

        // Moving both sliders away from the saved values makes sure the commands sent later come
        // from the preset, not from the current slider positions.
        drag(dimming, 90);
        drag(hue, 200);
        android.view.ViewGroup presets = screen.findViewById(R.id.presets_container);
        // The saved preset is the first child of the presets container's first child.
        View saved = ((android.view.ViewGroup) presets.getChildAt(0)).getChildAt(0);
        android.widget.Button button = ((PresetButton) saved).getPresetButton();
        assertEquals("Reading", button.getText().toString());
        // The saved preset takes its place in the row; the sliders stay on the screen.
        int[] at = new int[2];
        dimming.getLocationInWindow(at);
        // The dimming slider's bottom edge must stay within the window's height.
        assertTrue(at[1] + dimming.getHeight() <= screen.getWindow().getDecorView().getHeight());
        sent.clear();
        button.performClick();
        AppHarness.idle();
        // The saved colour and level reach the bulb.
        assertEquals(sent.toString(), "dim [" + BULB + ", 40]", sent.get(0));
        assertEquals(sent.toString(), "rgb [" + BULB + ", 0, 255, 0]", sent.get(1));

    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void lightIsRenamedAndGetsAPicture() throws Exception {
        Activity screen = lampScreen();
        AppHarness.click(screen, R.id.edit_name);
        answerDialog("Desk lamp");
        assertEquals("Desk lamp", ((android.widget.TextView) screen.findViewById(R.id.item_title)).getText().toString());

        // The picker stands in for the gallery: it hands back a picture the phone holds.
        shadowOf(AviOnApplication.getInstance()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // A 600×400 PNG written to a temporary file acts as the phone's picture.
        java.io.File photo = java.io.File.createTempFile("photo", ".png");
        try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(600, 400, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        AppHarness.click(screen, R.id.item_image);
        // The intent the screen started for a result is answered with the file's URI, as a picker
        // would answer it.
        android.content.Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        AppHarness.idle();
        // The picture is cropped into the app's own file and the lamp shows it from there.
        java.io.File picture = new java.io.File(android.net.Uri.parse(item(LAMP).getPictureID()).getPath());
        // The picture ID is a URI whose path names a non-empty file starting with "IMG_".
        assertTrue(picture.toString(), picture.getName().startsWith("IMG_") && picture.length() > 0);
        // The rename must reach the server's change list.
        assertTrue(AppHarness.http("GET", "/changes?updated_at=0", token, null).contains("\"name\":\"Desk lamp\""));
    }

    @Test
    public void deviceIsRemoved() throws Exception {
        signIn();
        Activity screen = quickAction(1, "Fan", R.id.edit_button);
        // The fan answers the unclaim as a device does: it leaves the mesh and says so.
        answers.put("unclaim", args -> {
            android.os.Bundle removed = new android.os.Bundle();
            // args[0] is the device id, broadcast as DEVICE_ID with ON_UNCLAIMED.
            removed.putInt("DEVICE_ID", (Integer) args[0]);
            com.alvafen.app.ble.BluetoothLeServiceAction.ON_UNCLAIMED.send(removed);
            return null;
        });
        shadowOf(screen).clickMenuItem(R.id.menu_remove);
        AppHarness.idle();
        // The confirmation overlay is found by the UNCLAIM type's name used as its tag.
        android.app.DialogFragment overlay = (android.app.DialogFragment) screen.getFragmentManager()
                .findFragmentByTag(com.alvafen.app.common.OverlayDialog.OverlayType.UNCLAIM.toString());
        overlay.getDialog().findViewById(R.id.unclaim).performClick();
        AppHarness.idle();
        assertTrue(sent.toString(), sent.contains("unclaim [" + FAN + "]"));
        // Removing the fan closes its settings screen, removes it from the session and removes it
        // from the server's changes.
        assertTrue(screen.isFinishing());
        assertTrue(AviOnSession_.getInstance_(AviOnApplication.getInstance()).getOperableItems().toString(),
                AviOnSession_.getInstance_(AviOnApplication.getInstance()).getOperableItems().stream().noneMatch(i -> i.getAviId() == FAN));
        String changes = AppHarness.http("GET", "/changes?updated_at=0", token, null);
        assertTrue(changes, !changes.contains("\"Fan\""));
    }
}
