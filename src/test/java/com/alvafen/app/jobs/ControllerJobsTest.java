package com.alvafen.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.alvafen.AppHarness;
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
}
