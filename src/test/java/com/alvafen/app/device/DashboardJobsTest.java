/*
 * Drives the dashboard end to end through AppHarness. Each test signs up a new account, pushes its
 * locations as create changes to the cloud, switches Bluetooth on, signs in (landing first on the
 * tour) and, unless told otherwise, reaches a bridge. The tests then read the screen by laying out
 * the devices fragment and collecting its visible texts. Drawer rows are opened by index, and
 * effects that appear in the cloud are awaited with sync, which polls in real time while idling
 * the looper. The cloud object is shared by the whole class and loaded with products once; the
 * harness is reset after every test.
 */
package com.alvafen.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnLifecycleHandler;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.tour.TourActivity_;
import com.alvafen.radar.ScheduleRepairRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.radar.TrackEventExecutor_;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The dashboard's jobs from the app's start, for a signed-in user whose locations the cloud
 * stand-in holds: another install of the app (the test's seed) has pushed them as changes.
 * The phone's Bluetooth is on; a bridge in range advertises unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    /**
     * One password for every generated account.
     */
    private static final String PASSWORD = "lights123";
    /**
     * Static, so each sign-in in the class run gets a new address: ana1, ana2 and so on.
     */
    private static int users;

    /**
     * Set by signIn for the current account and used by push and cloudFavorite to call the cloud
     * as that user.
     */
    private String email;
    private String token;

    /**
     * Created once before any test, so roles, grants and products persist across the class's
     * tests.
     */
    private static standin.cloud.CloudStandIn cloud;

    @BeforeClass
    public static void cloud() throws Exception {
        cloud = AppHarness.cloud();
        // The product catalogue comes from a test resource and is loaded before any account
        // exists.
        cloud.loadProducts(Paths.get(DashboardJobsTest.class.getResource("/standin/products.json").toURI()));
    }

    @After
    public void reset() {
        AppHarness.reset();
    }

    /**
     * Builds a device's JSON; the MAC address ends with the avid, so avid 11 gives
     * 00:11:22:33:44:11, the address signIn reaches as the bridge.
     */
    private static String device(int avid, String name, int favorite) {
        return "{\"avid\":" + avid + ",\"name\":\"" + name + "\",\"product_code\":100,\"vendor_code\":1,\"favorite\":"
                + favorite + ",\"mac_address\":\"00:11:22:33:44:" + avid + "\",\"versions\":[\"1.0\"],\"state\":[]}";
    }

    /**
     * Every change built here is a create; the scene updates later are written out in full.
     */
    private static String change(String type, int location, String data) {
        return "{\"action\":\"create\",\"type_of_object\":\"" + type + "\",\"location_avid\":" + location
                + ",\"data\":" + data + "}";
    }

    /**
     * Posts the changes as one batch with updated_at 0, joined into a single JSON array.
     */
    private void push(String... changes) throws Exception {
        AppHarness.http("POST", "/changes", token, "{\"updated_at\":0,\"changes\":[" + String.join(",", changes) + "]}");
    }

    /**
     * A new user whose location 501 holds two lamps (favourites when FAVORITES), a group and a scene,
     * and whose second location 502 holds a porch light; signed in on a phone with Bluetooth on. Given
     * CAPABILITIES, the account is a test one that the server's administrators granted them.
     */
    private DashboardActivity_ signIn(boolean favorites, boolean bridge, String... capabilities) throws Exception {
        // The counter is incremented before use, so the first account is ana1.
        email = "ana" + ++users + "@example.org";
        token = AppHarness.account(email, PASSWORD, 501);
        // Role and grants are set only when capabilities are given, before the first sign-in.
        if (capabilities.length > 0) {
            cloud.setRole(email, "test");
            cloud.grant(email, capabilities);
        }
        // With favourites on, the desk lamp, floor lamp and group get positions 1, 2 and 3
        // (favorite, favorite*2, favorite*3); otherwise all are 0.
        int favorite = favorites ? 1 : 0;
        push(change("device", 501, device(11, "Desk lamp", favorite)),
                change("device", 501, device(12, "Floor lamp", favorite * 2)),
                change("group", 501, "{\"avid\":21,\"name\":\"Living room\",\"devices\":[11,12],\"favorite\":" + favorite * 3 + "}"),
                change("scene", 501, "{\"avid\":31,\"name\":\"Evening\",\"members\":[]}"),
                change("location", 502, "{\"avid\":502,\"name\":\"Cabin\",\"passphrase\":\"cabin-mesh\",\"timezone\":0,\"dst\":0}"),
                change("device", 502, device(13, "Porch light", 0)));
        AppHarness.bluetooth();
        // A new account's first screen is the tour; the dashboard is fetched afterwards.
        assertEquals(TourActivity_.class, AppHarness.signIn(email, PASSWORD).getClass());
        if (bridge) {
            // The bridge is the desk lamp, reached by its MAC address.
            assertTrue("mesh reached", AppHarness.bridge("00:11:22:33:44:11"));
        }
        return AppHarness.screen(DashboardActivity_.class);
    }

    /** Texts of the shown text views under the view, in layout order. */
    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, since children are visited only through here.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty text views add nothing, so blank labels never appear in the lists the tests
        // search.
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
        // Only the devices fragment is read, not the toolbar or drawer.
        View screen = dashboard.findViewById(R.id.devices_fragment);
        for (int pass = 0; pass < 2; pass++) {
            // The rows bind their texts in posts: laid out, the posts run, laid out again.
            AppHarness.idle();
            // A height of 8000 px lets the RecyclerView lay out every row, so none is missing from
            // the texts.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 8000);
        }
        return shownTexts(screen);
    }

    /** Opens the drawer's row; returns what the screen then shows. */
    private static List<String> drawer(DashboardActivity_ dashboard, int row) {
        // Row indices used by the tests: 0 favourites, 1 devices, 2 groups, 3 scenes, 4 schedules,
        // 5 controllers, 6 settings, 7 logout.
        shadowOf((ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(row);
        AppHarness.idle();
        return shown(dashboard);
    }

    /** The names the list shows, in order. */
    private static List<String> names(DashboardActivity_ dashboard) {
        return names(shown(dashboard));
    }

    private static List<String> names(List<String> texts) {
        // retainAll keeps the screen order and drops every text that is not a known item name.
        List<String> names = new ArrayList<>(texts);
        names.retainAll(Arrays.asList("Desk lamp", "Floor lamp", "Living room", "Evening", "Hall lamp", "Porch light"));
        return names;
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
        // The porch light belongs to location 502, not the current location 501.
        assertFalse("the other location's light", devices.contains("Porch light"));
        assertTrue(drawer(dashboard, 2).contains("Living room"));
        assertEquals(dashboard.getString(R.string.drawer_groups), title(dashboard));
        assertTrue(drawer(dashboard, 3).contains("Evening"));
        assertEquals(dashboard.getString(R.string.drawer_scenes), title(dashboard));
    }

    @Test
    public void theDrawersEntriesOpenTheirScreens() throws Exception {
        DashboardActivity_ dashboard = signIn(false, true);

        // No item is a favourite here, so the favourites screen shows its empty-state title.
        assertTrue(drawer(dashboard, 0).contains(dashboard.getString(R.string.empty_favorites_title)));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.avion_full_header).getVisibility());
        drawer(dashboard, 4);
        assertEquals(dashboard.getString(R.string.drawer_schedules), title(dashboard));
        drawer(dashboard, 5);
        assertEquals(dashboard.getString(R.string.drawer_controllers), title(dashboard));
        // The settings screen includes a "Tour" text.
        assertTrue(drawer(dashboard, 6).contains("Tour"));
        assertEquals(dashboard.getString(R.string.drawer_settings), title(dashboard));
    }

    @Test
    public void settingsShowTheAccountAndVersionAndTheDrawerLogsOut() throws Exception {
        DashboardActivity_ dashboard = signIn(false, true);
        drawer(dashboard, 6);

        dashboard.findViewById(R.id.about_cell).performClick();
        AppHarness.idle();
        // The About dialog is the latest one shown and must show the account's email and the app
        // version.
        Dialog about = ShadowDialog.getLatestDialog();
        List<String> texts = shownTexts(about.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(dashboard.getString(R.string.about_message, email,
                AviOnApplication.getInstance().getVersionName())));

        // Row 7 logs out: the login screen opens, the session ends, and a fresh start lands on
        // login too.
        shadowOf((ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(7);
        AppHarness.idle();
        assertEquals(LoginRegisterActivity_.class, AppHarness.next().getClass());
        assertFalse(com.alvafen.domain.User.isAuthenticated());
        assertEquals(LoginRegisterActivity_.class, AppHarness.start().getClass());

        // A test account's About also tells the server and the mesh device the app reached.
        cloud.setRole(email, "test");
        AppHarness.signIn(email, PASSWORD);
        dashboard = AppHarness.screen(DashboardActivity_.class);
        assertTrue("mesh reached", AppHarness.bridge("00:11:22:33:44:11"));
        drawer(dashboard, 6);
        dashboard.findViewById(R.id.about_cell).performClick();
        AppHarness.idle();
        // All shown texts are joined so the server URL and mesh line can be found in any of them.
        String tester = String.join(" ", shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(tester, tester.contains(email) && tester.contains(com.alvafen.app.Environment.serverURL())
                && tester.contains("Mesh device: 44:11:22:33:00:11"));
    }

    /** The Android id the phone sends the radar as its uuid. */
    private static String phone() {
        // The uuid by which the cloud's logs and tracked events are looked up for this phone.
        return android.provider.Settings.Secure.getString(AviOnApplication.getInstance().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /** A finger's tap on the shown switch of the settings cell: it is pressed while its click runs. */
    private static void tapSwitch(DashboardActivity_ dashboard, int cell) {
        // A hidden switch would not behave as a finger's tap, so being shown is asserted first.
        View view = ((com.alvafen.app.device.details.CustomCellView) dashboard.findViewById(cell)).getToggleSwitch();
        assertTrue(view.isShown());
        long now = android.os.SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point, so the switch is pressed while its click
        // handler runs.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        AppHarness.idle();
    }

    @Test
    public void settingsCellsTheServerGrantsDoTheirJobs() throws Exception {
        // The storage permission is granted before sign-in, ahead of the logging cell being
        // switched on.
        shadowOf(AviOnApplication.getInstance()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These three grants make the bridge settings, network status and debugger cells visible.
        DashboardActivity_ dashboard = signIn(false, true, "BRIDGE_SETTINGS", "LOGGING", "LOCATION_STATUS_AUTOREAD");
        List<String> sent = new ArrayList<>();
        // Gateway calls are recorded as strings into sent; a call without arguments is matched as
        // its name followed by a space.
        AppHarness.recordGateway(sent, (method, args) -> false);
        drawer(dashboard, 6);
        for (int cell : new int[] {R.id.bridge_settings_cell, R.id.network_status_cell, R.id.debugger_cell}) {
            assertEquals(View.VISIBLE, dashboard.findViewById(cell).getVisibility());
        }

        // Bridge settings: the connection timeout typed is kept with the user.
        AppHarness.click(dashboard, R.id.bridge_settings_cell);
        android.app.AlertDialog bridge = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) bridge.findViewById(R.id.connection_timeout)).setText("20");
        bridge.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        com.alvafen.domain.Credentials saved = new com.alvafen.persistence.UserManager().load().getCredentials();
        // The typed timeout is saved, and the bridge settings are marked as updated.
        assertTrue(saved.getConnectionTimeout() == 20 && saved.isBridgeSettingsUpdated());

        // Network status switched off, then on: only then does the devices list ask the mesh for it.
        tapSwitch(dashboard, R.id.network_status_cell);
        drawer(dashboard, 1);
        // With the switch off, opening the devices list must not request network status.
        assertFalse(sent.toString(), sent.contains("requestNetworkStatus "));
        drawer(dashboard, 6);
        tapSwitch(dashboard, R.id.network_status_cell);
        drawer(dashboard, 1);
        assertTrue(sent.toString(), sent.contains("requestNetworkStatus "));

        // Logging switched on: the log file reaches the cloud.
        drawer(dashboard, 6);
        tapSwitch(dashboard, R.id.debugger_cell);
        // Logging is checked in the cloud's logs for this phone, waiting up to two minutes.
        sync("log file", () -> cloud.getLogs(phone()).toString().contains("Debugger clicked, logging active: true"));
    }

    /** A test account shows the rating dialog from settings; "not now" clears only the connections and date. */
    @Test
    public void notNowOnTheRatingDialogKeepsTheFailureCounters() throws Exception {
        DashboardActivity_ dashboard = signIn(false, true, "RATE_APP");
        com.alvafen.app.rating.AppData data = AviOnApplication.getInstance().getAppDataCollector().getAppData();
        // A nonzero crash count is set so the test can see that "not now" keeps it.
        data.setCrashCounter(2);
        drawer(dashboard, 6);
        AppHarness.click(dashboard, R.id.rate_cell);
        // The neutral button of the first dialog leads to the rating dialog checked next.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHarness.idle();
        android.app.AlertDialog rating = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.app_rating_not_now), rating.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).getText().toString());
        rating.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();

        // App data is read again after the click, so the assertions see what the dialog left.
        data = AviOnApplication.getInstance().getAppDataCollector().getAppData();
        assertEquals(2, data.getCrashCounter());
        assertTrue(data.getConnectionData().isEmpty());
    }

    @Test
    public void theBridgeConnectionReachesTheRadar() throws Exception {
        signIn(false, true);
        // Reaching the bridge during sign-in must produce a CONNECTION_ATTEMPT event in the cloud.
        sync("radar event", () -> cloud.getTrackedEvents(phone()).toString().contains("\"event\":\"CONNECTION_ATTEMPT\""));

        // An event kept offline as the app goes to the background is still sent, with one tracked after it.
        TrackEventExecutor radar = TrackEventExecutor_.getInstance_(AviOnApplication.getInstance());
        radar.trackEvent(new ScheduleRepairRadarEvent("AA:00:00:00:00:01"));
        // The second event is tracked while the app is in the background, between the two status
        // broadcasts.
        appStatus(AviOnLifecycleHandler.AppStatus.BACKGROUND);
        radar.trackEvent(new ScheduleRepairRadarEvent("AA:00:00:00:00:02"));
        appStatus(AviOnLifecycleHandler.AppStatus.FOREGROUND);
        // An explicit upload after returning to the foreground must send both events.
        radar.uploadData();
        sync("offline radar events", () -> cloud.getTrackedEvents(phone()).toString().contains("AA:00:00:00:00:01")
                && cloud.getTrackedEvents(phone()).toString().contains("AA:00:00:00:00:02"));
    }

    private static void appStatus(AviOnLifecycleHandler.AppStatus status) {
        Intent intent = new Intent(AviOnLifecycleHandler.STATUS_CHANGED).putExtra(AviOnLifecycleHandler.STATUS_EXTRA, status);
        // Sent synchronously, so receivers have handled the status change before the next event is
        // tracked.
        LocalBroadcastManager.getInstance(AviOnApplication.getInstance()).sendBroadcastSync(intent);
    }

    /** The list row that shows this name. */
    private static View row(DashboardActivity_ dashboard, String name) {
        // The list is laid out first; only laid-out children can be searched.
        shown(dashboard);
        RecyclerView list = dashboard.findViewById(R.id.list_device_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every text in the list to show what was there instead.
        throw new AssertionError("no row " + name + " in " + shownTexts(list));
    }

    /** The item's latest favourite position among the changes the cloud holds for the account. */
    private String cloudFavorite(int avid) throws Exception {
        // Matches each innermost JSON object with this avid; \b stops avid 1 matching "avid":11,
        // but still matches "avid":1, or "avid":1}.
        Matcher matcher = Pattern.compile("\\{[^{}]*\"avid\":" + avid + "\\b[^{}]*\\}").matcher(AppHarness.http("GET", "/changes?updated_at=0", token, null));
        String favorite = null;
        while (matcher.find()) {
            Matcher value = Pattern.compile("\"favorite\":(\\d+)").matcher(matcher.group());
            // The last match wins, and an object without a favourite keeps the value found before
            // it.
            favorite = value.find() ? value.group(1) : favorite;
        }
        return favorite;
    }

    /** Waits (the sync timer ticks every 15 s, in real time; a loaded machine may take some ticks) until the condition holds. */
    private static void sync(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is in real time: two minutes, polled every 200 ms with the looper idled
        // each round.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.call()) {
            assertTrue("no sync of " + what, System.currentTimeMillis() < end);
            Thread.sleep(200);
            AppHarness.idle();
        }
    }

    /** The item's settings, through its row's quick actions (a long press) and their edit button. */
    private static Activity settingsOf(DashboardActivity_ dashboard, String name) {
        View row = row(dashboard, name);
        // The long press opens the row's quick actions, which hold the edit button clicked next.
        row.performLongClick();
        AppHarness.idle();
        return AppHarness.click(dashboard, row.findViewById(R.id.edit_button));
    }

    @Test
    public void marksAndUnmarksAFavourite() throws Exception {
        DashboardActivity_ dashboard = signIn(false, true);

        Activity settings = settingsOf(dashboard, "Desk lamp");
        // Ticking the box marks the desk lamp; its favourite position in the cloud must become 1.
        AppHarness.click(settings, R.id.show_in_favorites_chk);
        sync("favourite", () -> "1".equals(cloudFavorite(11)));
        settings.onBackPressed();
        assertEquals(Arrays.asList("Desk lamp"), names(drawer(dashboard, 0)));

        settings = settingsOf(dashboard, "Desk lamp");
        AppHarness.click(settings, R.id.show_in_favorites_chk);
        // Unticking sets its position in the cloud back to 0, and the favourites list then shows
        // no item.
        sync("unmarked favourite", () -> "0".equals(cloudFavorite(11)));
        settings.onBackPressed();
        assertEquals(Arrays.asList(), names(drawer(dashboard, 0)));
    }

    @Test
    public void countingTheFavouritesLeavesAnotherThreadsWalkThroughThemRunning() {
        // A location is built directly, with no account or sign-in.
        com.alvafen.domain.Location location = new com.alvafen.domain.Location(org.robolectric.RuntimeEnvironment.getApplication());
        location.getFavorites().add(new com.alvafen.domain.Favorite(2, 12));
        location.getFavorites().add(new com.alvafen.domain.Favorite(1, 11));
        java.util.Iterator<com.alvafen.domain.Favorite> walk = location.getFavorites().iterator();
        // Added as orders 2 then 1, the favourites are walked by order, so item 11 comes first.
        assertEquals(11, walk.next().getOperableItemId());
        // the dashboard counts them on its thread while a removal walks them on another
        assertEquals(2, location.getFavorites().size());
        // The walk continues after size() without failing.
        assertEquals(12, walk.next().getOperableItemId());
    }

    @Test
    public void sortingTheFavouritesPushesTheirNewOrder() throws Exception {
        DashboardActivity_ dashboard = signIn(true, true);
        // Favourite positions 1, 2 and 3 from signIn give this initial order.
        assertEquals(Arrays.asList("Desk lamp", "Floor lamp", "Living room"), names(dashboard));
        MenuItem sort = ((Toolbar) dashboard.findViewById(R.id.custom_toolbar)).getMenu().findItem(R.id.menu_sort);
        assertTrue(sort.isVisible());

        ((Toolbar) dashboard.findViewById(R.id.custom_toolbar)).getMenu().performIdentifierAction(R.id.menu_sort, 0);
        AppHarness.idle();
        assertEquals(dashboard.getString(R.string.menu_sort_confirm), sort.getTitle().toString());
        // The overlay that keeps a sorted row's controls still lies over the whole row.
        View row = row(dashboard, "Desk lamp");
        // The overlay must match the row's height to cover it fully.
        assertEquals(row.getHeight(), row.findViewById(R.id.over_view).getHeight());
        // The user drags the group to the top: the drag callback moves the row so.
        RecyclerView list = dashboard.findViewById(R.id.list_device_view);
        ((eu.davidea.flexibleadapter.FlexibleAdapter<?>) list.getAdapter()).moveItem(2, 0);
        ((Toolbar) dashboard.findViewById(R.id.custom_toolbar)).getMenu().performIdentifierAction(R.id.menu_sort, 0);
        AppHarness.idle();

        assertEquals(dashboard.getString(R.string.menu_sort), sort.getTitle().toString());
        sync("favourite order", () -> "1".equals(cloudFavorite(21)) && "2".equals(cloudFavorite(11)) && "3".equals(cloudFavorite(12)));
        assertEquals(Arrays.asList("Living room", "Desk lamp", "Floor lamp"), names(drawer(dashboard, 0)));
    }

    @Test
    public void pullsAnotherInstallsChanges() throws Exception {
        DashboardActivity_ dashboard = signIn(false, true);
        push(change("device", 501, device(14, "Hall lamp", 0)));
        // The new device appears with the others in the order Hall, Floor, Desk.
        sync("Hall lamp", () -> names(dashboard).equals(Arrays.asList("Hall lamp", "Floor lamp", "Desk lamp")));
        // it puts the desk lamp into the scene, then changes the lamp's level there
        push(sceneMember("add", 100));
        sync("scene member", () -> "[Desk lamp 100]".equals(sceneLevels()));
        push(sceneMember("update", 200));
        sync("member's level", () -> "[Desk lamp 200]".equals(sceneLevels()));
    }

    private static String sceneMember(String action, int level) {
        // The scene itself is updated; the member's own action is the add or update passed in.
        return "{\"action\":\"update\",\"type_of_object\":\"scene\",\"location_avid\":501,\"data\":{\"avid\":31,\"name\":\"Evening\",\"members\":[{\"type\":\"device\",\"avid\":11,\"action\":\""
                + action + "\",\"state\":[{\"feature\":\"dim\",\"payload\":[" + level + "]}]}]}}";
    }

    /** The scene's members with their levels, as the app keeps them. */
    private static String sceneLevels() {
        List<String> levels = new ArrayList<>();
        // The only scene of the current location is Evening, so index 0 is read.
        for (com.alvafen.domain.SceneMember member : AviOnSession_.getInstance_(AviOnApplication.getInstance()).getCurrentLocation().getScenes().get(0).getMembers()) {
            levels.add(member.getOperableItem().getName() + " " + member.getState().get("DIMMING"));
        }
        return levels.toString();
    }

    @Test
    public void showsTheNoConnectionOverlayUntilABridgeIsReached() throws Exception {
        DashboardActivity_ dashboard = signIn(false, false);
        // With no bridge reached, the no-connection fragment is shown at once.
        assertNotNull(dashboard.getFragmentManager().findFragmentByTag("NO_CONNECTION_DIALOG_FRAGMENT"));
        // Still no bridge after 30 s: the overlay tells why; on OK it asks again for location services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(shownTexts(info.getWindow().getDecorView()).contains(dashboard.getString(R.string.no_connection_title)));
        // button1 is the dialog's positive, OK button.
        info.findViewById(android.R.id.button1).performClick();
        AppHarness.idle();

        assertTrue(AppHarness.bridge("00:11:22:33:44:11"));
        // Reaching a bridge removes the no-connection fragment.
        assertNull(dashboard.getFragmentManager().findFragmentByTag("NO_CONNECTION_DIALOG_FRAGMENT"));
    }
}
