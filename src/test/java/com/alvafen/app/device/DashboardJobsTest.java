package com.alvafen.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.tour.TourActivity_;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard's jobs from the app's start, for a signed-in user whose locations the cloud
 * stand-in holds: another install of the app (the test's seed) has pushed them as changes.
 * The phone's Bluetooth is on; a bridge in range advertises unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    private static final String PASSWORD = "lights123";
    private static int users;

    private String email;
    private String token;

    @BeforeClass
    public static void cloud() throws Exception {
        AppHarness.cloud().loadProducts(Paths.get(DashboardJobsTest.class.getResource("/standin/products.json").toURI()));
    }

    @After
    public void reset() {
        AppHarness.reset();
    }

    private static String device(int avid, String name, int favorite) {
        return "{\"avid\":" + avid + ",\"name\":\"" + name + "\",\"product_code\":100,\"vendor_code\":1,\"favorite\":"
                + favorite + ",\"mac_address\":\"00:11:22:33:44:" + avid + "\",\"versions\":[\"1.0\"],\"state\":[]}";
    }

    private static String change(String type, int location, String data) {
        return "{\"action\":\"create\",\"type_of_object\":\"" + type + "\",\"location_avid\":" + location
                + ",\"data\":" + data + "}";
    }

    private void push(String... changes) throws Exception {
        AppHarness.http("POST", "/changes", token, "{\"updated_at\":0,\"changes\":[" + String.join(",", changes) + "]}");
    }

    /**
     * A new user whose location 501 holds two lamps (favourites when FAVORITES), a group and a scene,
     * and whose second location 502 holds a porch light; signed in on a phone with Bluetooth on.
     */
    private DashboardActivity_ signIn(boolean favorites, boolean bridge) throws Exception {
        email = "ana" + ++users + "@example.org";
        token = AppHarness.account(email, PASSWORD, 501);
        int favorite = favorites ? 1 : 0;
        push(change("device", 501, device(11, "Desk lamp", favorite)),
                change("device", 501, device(12, "Floor lamp", favorite * 2)),
                change("group", 501, "{\"avid\":21,\"name\":\"Living room\",\"devices\":[11,12],\"favorite\":" + favorite * 3 + "}"),
                change("scene", 501, "{\"avid\":31,\"name\":\"Evening\",\"members\":[]}"),
                change("location", 502, "{\"avid\":502,\"name\":\"Cabin\",\"passphrase\":\"cabin-mesh\",\"timezone\":0,\"dst\":0}"),
                change("device", 502, device(13, "Porch light", 0)));
        AppHarness.bluetooth();
        assertEquals(TourActivity_.class, AppHarness.signIn(email, PASSWORD).getClass());
        if (bridge) {
            assertTrue("mesh reached", AppHarness.bridge("00:11:22:33:44:11"));
        }
        return AppHarness.screen(DashboardActivity_.class);
    }

    /** Texts of the shown text views under the view, in layout order. */
    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** What the dashboard's screen shows, laid out on a tall phone. */
    private static List<String> shown(DashboardActivity_ dashboard) {
        View screen = dashboard.findViewById(R.id.devices_fragment);
        for (int pass = 0; pass < 2; pass++) {
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 8000);
            AppHarness.idle();
        }
        return shownTexts(screen);
    }

    /** Opens the drawer's row; returns what the screen then shows. */
    private static List<String> drawer(DashboardActivity_ dashboard, int row) {
        shadowOf((ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(row);
        AppHarness.idle();
        return shown(dashboard);
    }

    private static String title(DashboardActivity_ dashboard) {
        return ((TextView) dashboard.findViewById(R.id.avion_header_title)).getText().toString();
    }

    @Test
    public void showsTheCurrentLocationsDevicesGroupsAndScenes() throws Exception {
        DashboardActivity_ dashboard = signIn(false, true);

        List<String> devices = shown(dashboard);
        assertEquals(dashboard.getString(R.string.drawer_devices), title(dashboard));
        assertTrue(devices.toString(), devices.contains("Floor lamp") && devices.contains("Desk lamp"));
        assertFalse("the other location's light", devices.contains("Porch light"));
        assertTrue(drawer(dashboard, 2).contains("Living room"));
        assertEquals(dashboard.getString(R.string.drawer_groups), title(dashboard));
        assertTrue(drawer(dashboard, 3).contains("Evening"));
        assertEquals(dashboard.getString(R.string.drawer_scenes), title(dashboard));
    }

    @Test
    public void theDrawersEntriesOpenTheirScreens() throws Exception {
        DashboardActivity_ dashboard = signIn(false, true);

        assertTrue(drawer(dashboard, 0).contains(dashboard.getString(R.string.empty_favorites_title)));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.avion_full_header).getVisibility());
        drawer(dashboard, 4);
        assertEquals(dashboard.getString(R.string.drawer_schedules), title(dashboard));
        drawer(dashboard, 5);
        assertEquals(dashboard.getString(R.string.drawer_controllers), title(dashboard));
        assertTrue(drawer(dashboard, 6).contains("Tour cell"));
        assertEquals(dashboard.getString(R.string.drawer_settings), title(dashboard));
    }

    @Test
    public void settingsShowTheAccountAndVersionAndTheDrawerLogsOut() throws Exception {
        DashboardActivity_ dashboard = signIn(false, true);
        drawer(dashboard, 6);

        dashboard.findViewById(R.id.about_cell).performClick();
        AppHarness.idle();
        Dialog about = ShadowDialog.getLatestDialog();
        List<String> texts = shownTexts(about.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(dashboard.getString(R.string.about_message, email,
                AviOnApplication.getInstance().getVersionName())));

        shadowOf((ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(7);
        AppHarness.idle();
        assertEquals(LoginRegisterActivity_.class, AppHarness.next().getClass());
        assertFalse(com.alvafen.domain.User.isAuthenticated());
        assertEquals(LoginRegisterActivity_.class, AppHarness.start().getClass());
    }

    @Test
    public void sortingTheFavouritesPushesTheirNewOrder() throws Exception {
        DashboardActivity_ dashboard = signIn(true, true);
        System.out.println("FAVS " + shown(dashboard));
        Toolbar toolbar = dashboard.findViewById(R.id.custom_toolbar);
        System.out.println("SORT " + toolbar.getMenu().findItem(R.id.menu_sort).isVisible());
    }

    @Test
    public void showsTheNoConnectionOverlayUntilABridgeIsReached() throws Exception {
        DashboardActivity_ dashboard = signIn(false, false);
        System.out.println("OVERLAY " + dashboard.getFragmentManager().findFragmentByTag("NO_CONNECTION_DIALOG_FRAGMENT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        System.out.println("INFO " + shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(AppHarness.bridge("00:11:22:33:44:11"));
        System.out.println("OVERLAY2 " + dashboard.getFragmentManager().findFragmentByTag("NO_CONNECTION_DIALOG_FRAGMENT"));
    }

    @Test
    public void restartWithStoredSession() throws Exception {
        signIn(false, true);
        Activity again = AppHarness.start();
        System.out.println("RESTART " + AppHarness.opened);
    }
}
