package com.alvafen.app.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.device.DashboardActivity_;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudStandIn;

/** The tour a new user gets from the dashboard after signing up from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourJobTest {

    private static CloudStandIn cloud;

    @BeforeClass
    public static void cloud() throws Exception {
        cloud = AppHarness.cloud();
    }

    @org.junit.AfterClass
    public static void leaveTheJvmAsFound() {
        // The harness sets this for the whole JVM; later classes not using it expect Robolectric's default.
        System.clearProperty("robolectric.bindRealServices");
    }

    @After
    public void reset() {
        // The bound changes service syncs on its own timer, which would outlive this test.
        if (com.alvafen.app.AviOnApplication.getInstance().getChangesService() != null) {
            com.alvafen.app.AviOnApplication.getInstance().getChangesService().stopSyncAndAbort();
        }
        AppHarness.reset();
    }

    @Test
    public void theTourPagesEndWithDone() throws Exception {
        cloud.setEmailVerification("no");
        cloud.setPhoneVerification("no");
        Activity login = AppHarness.start();
        AppHarness.click(login, R.id.sign_up_link);
        AppHarness.type(login, R.id.email, "j7.tom@example.org");
        AppHarness.type(login, R.id.password, "lights123");
        AppHarness.type(login, R.id.first_name, "Tom");
        AppHarness.type(login, R.id.last_name, "Vidal");
        ((android.widget.Checkable) login.findViewById(R.id.terms_and_condition_switch)).setChecked(true);
        login.findViewById(R.id.sign_up_link).performClick();
        AppHarness.idle();
        Intent dashboard = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity_.class.getName(), dashboard.getComponent().getClassName());

        // The dashboard itself is left unbuilt (its fragments poll in the background for ever);
        // its afterViews opens the tour for a user who has not seen it, by this call.
        AviOnApplication.launchTour(login);
        Intent tourIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity tour = Robolectric.buildActivity(TourActivity_.class, tourIntent).setup().get();
        ViewPager pager = tour.findViewById(R.id.pager);
        TextView finish = tour.findViewById(R.id.finishButton);
        assertEquals(12, pager.getAdapter().getCount());
        assertEquals("Skip", finish.getText().toString());
        // The page's picture loads through Glide's own threads: a bounded wait for it.
        ImageView picture = pager.getChildAt(0).findViewById(R.id.tour_image);
        for (long end = System.currentTimeMillis() + 30000; picture.getDrawable() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            AppHarness.idle();
        }
        assertNotNull(picture.getDrawable());
        AppHarness.savePng(tour, "tour");
        assertTrue(pager.getBottom() <= tour.getWindow().getDecorView().getHeight() && picture.getHeight() > 0);

        pager.setCurrentItem(1);
        assertEquals("Skip", finish.getText().toString());
        pager.setCurrentItem(11);
        assertEquals("Done", finish.getText().toString());
        finish.performClick();
        assertTrue(tour.isFinishing());
    }
}
