package com.alvafen.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.alvafen.AppHarness;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.device.details.LevelConfigActivity;
import com.alvafen.bus.LevelConfiguredEvent;
import com.alvafen.domain.Controller;
import com.alvafen.event.EventManager;
import com.alvafen.app.device.details.BaseControllersDetailsActivity;
import com.alvafen.app.device.details.ControllersDetailsActivity_;
import com.alvafen.app.device.details.CreeBacklightControllerDetailsActivity_;
import com.alvafen.app.device.details.EcoControllerDetailsActivity_;
import com.alvafen.app.device.details.McWongControllerDetailsActivity_;
import com.alvafen.app.device.details.SceneControllerDetailsActivity_;
import com.alvafen.domain.ControllerConfiguration;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 11 jobs, each on a signed-up user's location holding one controller of each kind. */
@RunWith(RobolectricTestRunner.class)
public class ControllerJobsTest {

    private RecordingBluetoothLeService ble;

    @Before
    public void seed() throws IOException {
        JobSeed.seed("ana@example.org");
        ble = Robolectric.buildService(RecordingBluetoothLeService.class).create().get();
        JobSeed.services(ble);
    }

    @After
    public void reset() {
        AppHarness.reset();
    }

    @Test
    public void eachKindOfControllerOpensItsOwnScreen() {
        List<Class<?>> screens = Arrays.<Class<?>>asList(ControllersDetailsActivity_.class, McWongControllerDetailsActivity_.class,
                EcoControllerDetailsActivity_.class, CreeBacklightControllerDetailsActivity_.class, SceneControllerDetailsActivity_.class);
        ControllerConfiguration.Type[] types = ControllerConfiguration.Type.values();
        for (int i = 0; i < types.length; i++) {
            Activity list = Robolectric.buildActivity(Activity.class).setup().get();
            BaseControllersDetailsActivity.startControllersDetails(list, JobSeed.controller(types[i]));
            Activity screen = AppHarness.next();
            assertEquals(screens.get(i), screen.getClass());
            assertFalse(types[i].name(), screen.isFinishing());
        }
    }

    @Test
    public void aSensorsMotionSensitivitySetOnItsLevelScreenReachesTheSensor() {
        Controller sensor = JobSeed.controller(ControllerConfiguration.Type.ECO_SENSOR);
        Activity screen = ScheduleJobsTest.open(EcoControllerDetailsActivity_.intent(AviOnApplication.getInstance()).locator(sensor.getLocator()).get());

        // what LevelConfigActivity posts on save, heard by the details screen
        new EventManager().post(new LevelConfiguredEvent(LevelConfigActivity.ConfigType.ECO_MOTION_SENSITIVITY, 60, false));
        AppHarness.idle();

        assertEquals(2, ble.sent.size());
        assertEquals("mode " + sensor.getAviId() + " " + BluetoothLeService.EatonSensorMode.AUTO, ble.sent.get(0));
        assertTrue(ble.sent.get(1), ble.sent.get(1).startsWith("sensitivity " + sensor.getAviId() + " "));
        assertEquals(60, sensor.getControllerConfiguration().getMotionSensitivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aLampChosenOnTheAssociationScreenIsAssociatedToTheController() {
        Controller backlight = JobSeed.controller(ControllerConfiguration.Type.CREE_BACKLIGHT);
        CreeBacklightControllerDetailsActivity_ screen = (CreeBacklightControllerDetailsActivity_) ScheduleJobsTest.open(
                CreeBacklightControllerDetailsActivity_.intent(AviOnApplication.getInstance()).locator(backlight.getLocator()).get());

        // the result SensorAssociationActivity returns for the lamp picked
        screen.onActivityResult(980, Activity.RESULT_OK, new Intent().putExtra("itemLocator", JobSeed.lamp.getLocator()));
        AppHarness.idle();

        assertEquals(Arrays.asList("associate " + backlight.getAviId() + " with " + JobSeed.lamp.getAviId()), ble.sent);
        assertEquals(JobSeed.lamp, backlight.getOperableItem());
    }
}
