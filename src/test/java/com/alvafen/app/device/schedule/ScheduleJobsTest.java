package com.alvafen.app.device.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.device.DashboardActivity_;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudStandIn;

/**
 * The schedule, scene and countdown jobs, each from the app's start: a user whose location
 * (with its coordinate, so sunrise and sunset are known) holds two lamps and a scene signs in, and
 * the bridge connects. Commands are read where they reach the app's selected gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    private static int users;

    /**
     * Set by signIn from the new account; cloudChanges sends it with each feed request.
     */
    private String token;
    /** The location's schedules migration, as the app marks it once done. */
    private String migrated = ",\"schedules_v2_migrated_with\":\"1.8.2\"";
    /** The lamps' side of the gateway's calls; by default the gateway answers. */
    private AppHarness.Device lamps = (method, args) -> false;
    /**
     * The last DashboardActivity_ found among the harness's screens after sign-in; quickAction,
     * openDrawer and the migration tests all work on it.
     */
    private Activity dashboard;
    /** Each call on the app's selected gateway (GenymotionServiceGateway): its name and arguments. */
    private final List<String> sent = new ArrayList<String>();

    @BeforeClass
    public static void cloud() throws Exception {
        CloudStandIn cloud = AppHarness.cloud();
        Path catalogue = Files.createTempFile("products", ".json");
        Files.write(catalogue, ("{\"products\":[{\"vendor_code\":1,\"vendor_name\":\"Alvafen\",\"product_code\":100,"
                + "\"name\":\"Lamp\",\"features\":[\"ON_OFF\",\"DIM\",\"SCHEDULING\",\"SCENES\",\"GROUPING\",\"CLOCK\"],"
                + "\"firmwares\":[],\"micro_controllers\":1,\"thumbnail\":\"\"}]}").getBytes(StandardCharsets.UTF_8));
        cloud.loadProducts(catalogue);
    }

    @AfterClass
    public static void leaveTheJvmAsFound() {
        // The harness sets this for the whole JVM; later classes not using it expect Robolectric's default.
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * The account as another install made it (with these more changes), signed in from the start;
     * the phone has BLE and location.
     */
    private void signIn(String moreChanges) throws Exception {
        AviOnApplication app = AviOnApplication.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        String email = "i10." + ++users + "@example.org";
        token = AppHarness.account(email, "lights123", 501);
        // A single POST builds the whole location. The location has timezone 0 and the coordinate
        // 40.4, -3.7, plus the migrated marker, which is empty when a test clears it. Then come
        // devices 11 and 12, scenes 31 and 32, and finally moreChanges. Because moreChanges is
        // appended after the scene, it must start with a comma when it is not empty, as NIGHTS
        // does.
        AppHarness.http("POST", "/changes", token, "{\"updated_at\":0,\"changes\":[" + change("location", "{\"avid\":501,\"name\":\"Home\","
                + "\"passphrase\":\"mesh-501\",\"timezone\":0,\"dst\":0,\"latitude\":40.4,\"longitude\":-3.7"
                + migrated + "}") + "," + device(11, "Desk")
                + "," + device(12, "Porch") + "," + change("scene", "{\"avid\":31,\"name\":\"Evening\",\"members\":[]}")
                + "," + change("scene", "{\"avid\":32,\"name\":\"Morning\",\"members\":[]}") + moreChanges + "]}");
        AppHarness.signIn(email, "lights123");
        // Keeps the last DashboardActivity_ among the open screens; if none is open, dashboard
        // stays null on this fresh test instance.
        for (Activity screen : AppHarness.screens) {
            if (screen instanceof DashboardActivity_) {
                dashboard = screen;
            }
        }
        // Runs after sign-in, so the bridge connects to a signed-in app whose location is already
        // loaded.
        connectBridge();
    }

    @After
    public void reset() {
        // The service is stopped only when one exists; its sync would otherwise keep running after
        // AppHarness.reset.
        if (AviOnApplication.getInstance().getChangesService() != null) {
            AviOnApplication.getInstance().getChangesService().stopSyncAndAbort();
        }
        AppHarness.reset();
    }

    /**
     * Wraps raw JSON data in a create change for location 501; data is put in as is, so it must
     * already be valid JSON.
     */
    private static String change(String type, String data) {
        return "{\"action\":\"create\",\"type_of_object\":\"" + type + "\",\"location_avid\":501,\"data\":" + data + "}";
    }

    /**
     * The MAC address ends in the avid, so 11 gives 00:11:22:33:44:11, the address connectBridge
     * reports in its scan result; both devices use product 100 of vendor 1 from the catalogue.
     */
    private static String device(int avid, String name) {
        return change("device", "{\"avid\":" + avid + ",\"name\":\"" + name + "\",\"product_code\":100,\"vendor_code\":1,"
                + "\"mac_address\":\"00:11:22:33:44:" + avid + "\",\"versions\":[\"1.0\"],\"state\":[]}");
    }

    /** The bridge advertises, the app's scan finds it and its selected gateway connects; its calls are recorded. */
    private void connectBridge() throws Exception {
        AviOnApplication app = AviOnApplication.getInstance();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled before the service resumes, so the resumed service finds
        // Bluetooth on.
        adapter.enable();
        app.getBLEService().resume();
        // The idle lets the resumed service register its scan callbacks before they are read
        // below.
        AppHarness.idle();
        // From here on, every call on the selected gateway is logged into sent, and lamps decides
        // whether the gateway answers.
        AppHarness.recordGateway(sent, lamps);
        // Every registered scan callback gets one result for Desk's address (avid 11) at -50 dBm,
        // so Desk is the device the app connects through.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:11"), null, -50, 0));
        }
        // Polls at most 300 times, idling and sleeping 10 ms each time, so about three seconds
        // pass before the assertion below fails with "bridge connected".
        for (int i = 0; i < 300 && !app.getBLEService().isMeshActive(); i++) {
            AppHarness.idle();
            Thread.sleep(10);
        }
        assertTrue("bridge connected", app.getBLEService().isMeshActive());
    }

    /** The screen's texts once laid out as on a phone, in layout order. */
    private static List<String> texts(Activity screen) {
        // Measures the decor view at exactly 1080 by 8000 pixels and lays it out before walking
        // it, so adapter-backed lists have their rows as children when the texts are read.
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 8000);
        return texts(decor);
    }

    /**
     * Walks the tree depth first, parent before children: a TextView adds its own text, then each
     * child's texts follow in child order. Buttons and edit texts count here because they extend
     * TextView.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The shown row of the list holding this text. */
    private static View row(Activity screen, int listId, String text) {
        // Called only for its layout of the whole screen, so the list's rows exist before the
        // search; the texts it returns are dropped.
        texts(screen);
        ViewGroup list = screen.findViewById(listId);
        // Returns the first row whose texts contain the exact string. If none does, the
        // AssertionError lists every text in the list so the failure shows what was on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /**
     * Depth first, this returns the first EditText found at or below the view, or null if there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Answers the dialog shown last: types the text (if any) and presses its positive button. */
    private static void answerDialog(String text) {
        // Works on the newest dialog Robolectric recorded. That dialog must be an AlertDialog, and
        // when text is not null it must hold an EditText.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            editText(dialog.getWindow().getDecorView()).setText(text);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the positive button's work finish before the caller checks its effects.
        AppHarness.idle();
    }

    /** The quick action (schedule, countdown, ...) of a device's row on the dashboard's list; the screen opened. */
    private Activity quickAction(String device, int action) {
        // The row's quick action buttons are clicked only after its menu icon has been clicked and
        // the harness has idled.
        View row = row(dashboard, R.id.list_device_view, device);
        row.findViewById(R.id.menu_icon).performClick();
        AppHarness.idle();
        row.findViewById(action).performClick();
        AppHarness.idle();
        // The activity the action started is taken from the harness's queue of screens.
        return AppHarness.next();
    }

    /**
     * Positions in the drawer's list, passed as is to performItemClick.
     */
    private static final int DEVICES = 1;
    private static final int SCENES = 3;
    private static final int SCHEDULES = 4;

    /** The drawer's entry (devices, schedules, ...): its list shows in the dashboard. */
    private void openDrawer(int entry) {
        // Robolectric's ListView shadow performs the item click at that position.
        shadowOf((ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(entry);
        AppHarness.idle();
    }

    /** On a new schedule's screen: names it, picks the first and sixth day of the week, sunrise to sunset; saves. */
    private static void fillAndSave(Activity editor, String name) {
        // The new schedule's screen opens with a naming dialog, so the name is answered before any
        // field is touched.
        answerDialog(name);
        ViewGroup days = editor.findViewById(R.id.days);
        // This guards the order of the day children, so child 0 is SUN and child 5 is FRI, the
        // pair later seen in the cloud as ["SUN","FRI"].
        assertEquals("[SUN, MON, TUE, WED, THU, FRI, SAT]", texts(days).toString());
        days.getChildAt(0).performClick();
        days.getChildAt(5).performClick();
        // The day preset gives the sunrise-to-sunset range, which shows up as "sunrise to sunset"
        // in the sent schedule and in the cloud's range.
        editor.findViewById(R.id.day_preset).performClick();
        editor.findViewById(R.id.save_button).performClick();
        AppHarness.idle();
    }

    private String cloudChanges() throws Exception {
        // The account's full feed since time 0, returned as raw JSON text; the tests check it by
        // substring or regex.
        return AppHarness.http("GET", "/changes?updated_at=0", token, null);
    }

    @Test
    public void aScheduleMadeForALampIsSentToItAndListed() throws Exception {
        signIn("");
        // Opens Porch's schedules screen from its row's quick action on the dashboard.
        Activity schedules = quickAction("Porch", R.id.schedule_button);
        shadowOf(schedules).clickMenuItem(R.id.menu_add);
        AppHarness.idle();
        Activity editor = AppHarness.next();
        // Cleared after the screens open, so only the commands caused by saving are checked.
        sent.clear();
        fillAndSave(editor, "Evenings");

        assertTrue(editor.isFinishing());
        // The month's sunrise and sunset go first, for the lamp to work the times out.
        assertTrue(sent.toString(), sent.get(0).startsWith("insertSunriseSunset [[1: 07:36-17:13, 2: 07:09-17:50,"));
        // The second command sends the schedule to Porch only, the lamp whose quick action was
        // used.
        assertTrue(sent.toString(), sent.get(1).startsWith("insertSchedule [{Evenings: sunrise to sunset=[Porch]}"));
        assertTrue(texts(schedules).contains("Evenings"));
        // In the cloud, the first schedule of this fresh account gets schedule_id 1, with SUN and
        // FRI as the days and sunrise and sunset as the ends of the range.
        assertTrue(cloudChanges().contains("\"schedules\":[{\"action\":\"create\",\"schedule\":{\"name\":\"Evenings\",\"days\":[\"SUN\",\"FRI\"],"
                + "\"range\":{\"sunrise\":\"start\",\"sunset\":\"end\"},\"schedule_id\":1"));
    }

    @Test
    public void aScheduleIsEditedThenDeleted() throws Exception {
        signIn("");
        openDrawer(SCHEDULES);
        // Clicking the empty list's placeholder opens a new schedule's screen.
        Activity editor = AppHarness.click(dashboard, R.id.empty);
        fillAndSave(editor, "Mornings");
        // Tapping the saved row opens it again in the editor.
        row(dashboard, R.id.list_schedule_view, "Mornings").performClick();
        AppHarness.idle();
        editor = AppHarness.next();
        shadowOf(editor).clickMenuItem(R.id.menu_edit_name);
        answerDialog("Nights");
        // The random preset: clock times, from 5 to 10 pm for one to four hours.
        editor.findViewById(R.id.random).performClick();
        editor.findViewById(R.id.save_button).performClick();
        AppHarness.idle();
        List<String> shown = texts(row(dashboard, R.id.list_schedule_view, "Nights"));
        // shown.get(2) is the row's third text, the time range, shown in 12-hour form.
        assertTrue(shown.toString(), shown.get(2).matches("From (0[5-9]|10):00 pm to \\d\\d:00 [ap]m"));
        // In the cloud the same start is in 24-hour form, so 5 to 10 pm appears as 17 to 22; the
        // days are still SUN and FRI from the first save.
        assertTrue(cloudChanges().matches("(?s).*\"name\":\"Nights\",\"days\":\\[\"SUN\",\"FRI\"\\],\"range\":\\{[^}]*\"start\":\"(1[7-9]|2[0-2]):00\".*"));

        row(dashboard, R.id.list_schedule_view, "Nights").performClick();
        AppHarness.idle();
        editor = AppHarness.next();
        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        AppHarness.idle();
        assertTrue(editor.isFinishing());
        assertFalse(texts(dashboard).contains("Nights"));
        // After the delete, the location's schedules and countdowns lists are both empty in the
        // feed.
        assertTrue(cloudChanges().contains("\"schedules\":[],\"countdowns\":[]"));
    }

    @Test
    public void aListedScheduleIsPickedForALamp() throws Exception {
        signIn("");
        openDrawer(SCHEDULES);
        // Creates Mornings from the schedules list, with no device, before going back to the
        // devices list.
        fillAndSave(AppHarness.click(dashboard, R.id.empty), "Mornings");
        openDrawer(DEVICES);
        Activity schedules = quickAction("Porch", R.id.schedule_button);
        sent.clear();
        // The row's item_selected control picks Mornings for Porch without opening the editor.
        row(schedules, R.id.list_schedule_view, "Mornings").findViewById(R.id.item_selected).performClick();
        AppHarness.idle();
        // Laid out in the phone's window, the picked row shows whole; the action bar offers Cancel.
        View decor = schedules.getWindow().getDecorView();
        // Lays the screen out at the display's real size rather than the 1080 by 8000 used by
        // texts, so the check reflects what a phone shows.
        android.util.DisplayMetrics window = schedules.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(window.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, window.widthPixels, window.heightPixels);
        View picked = ((ViewGroup) schedules.findViewById(R.id.list_schedule_view)).getChildAt(0);
        int[] at = new int[2];
        picked.getLocationInWindow(at);
        // The row's top in the window plus its height must not pass the window's bottom; the
        // message shows both numbers.
        assertTrue(at[1] + " + " + picked.getHeight(), at[1] + picked.getHeight() <= window.heightPixels);
        assertEquals("Cancel", ((TextView) schedules.findViewById(R.id.menu_close)).getText().toString());
        AppHarness.click(schedules, R.id.menu_save);

        assertTrue(schedules.isFinishing());
        // The last gateway call sends Mornings to Porch.
        assertTrue(sent.toString(), sent.get(sent.size() - 1).startsWith("insertSchedule [{Mornings: sunrise to sunset=[Porch]}"));
        // Porch is picked out by its avid-12 MAC ending in :12, and it now lists schedule 1.
        assertTrue(cloudChanges().contains("\"name\":\"Porch\",\"product_code\":100,\"vendor_code\":1,\"mac_address\":\"00:11:22:33:44:12\","
                + "\"versions\":[\"1.0\"],\"state\":[],\"location_avid\":501,\"schedules\":[1]"));
    }

    /** Porch holds the schedule Nights, sunset to sunrise, as the app pushes it (no times for the sun's ends). */
    private static final String NIGHTS = "," + change("schedule", "{\"name\":\"Nights\",\"days\":[\"SAT\"],\"range\":{\"sunrise\":"
            + "\"end\",\"sunset\":\"start\"},\"schedule_id\":1}") + ",{\"action\":\"update\",\"type_of_object\":\"device\","
            + "\"location_avid\":501,\"data\":{\"avid\":12,\"schedules\":[1]}}";

    /** The schedules list's check-up sends each schedule of the app again to the lamps holding it. */
    @Test
    public void theScheduleCheckUpSendsTheAppsSchedulesToTheLamps() throws Exception {
        // NIGHTS adds the schedule and Porch's reference to it as part of the sign-in changes.
        signIn(NIGHTS);
        openDrawer(SCHEDULES);
        sent.clear();
        // The check-up asks for confirmation, which is answered with the positive button and no
        // text.
        AppHarness.click(dashboard, R.id.schedules_repair);
        answerDialog(null);
        // Exactly two calls are made: the schedule first, then the sun times, the reverse of the
        // order used when a schedule is created.
        assertEquals(sent.toString(), 2, sent.size());
        assertTrue(sent.toString(), sent.get(0).startsWith("insertSchedule [{Nights: sunset to sunrise=[Porch]}"));
        assertTrue(sent.toString(), sent.get(1).startsWith("insertSunriseSunset [[1: 07:36-17:13, 2: 07:09-17:50,"));
    }

    /**
     * Schedules made before the app's schedules migration: once the bridge connects, the app sends them to the lamps
     * again under its overlay, then marks the location migrated in the cloud.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSchedulesOfALocationNotYetMigratedAreSentToTheLampsAgain() throws Exception {
        // Clearing the marker before signIn leaves the location unmigrated, so the migration runs
        // once the bridge connects.
        migrated = "";
        List<MessageResponseCallback> acknowledgements = new ArrayList<>();
        // For insertSchedule, the lamps keep the callback (argument 1) and return true, unlike the
        // default false, so the gateway does not answer and the test decides when the migration
        // ends.
        lamps = (method, args) -> method.equals("insertSchedule") && acknowledgements.add((MessageResponseCallback) args[1]);
        signIn(NIGHTS);
        // The migration's insertSchedule has already been sent during signIn's bridge connection.
        assertTrue(sent.toString(), sent.get(sent.size() - 1).startsWith("insertSchedule [{Nights: sunset to sunrise=[Porch]}"));
        // The overlay is the dialog of the fragment the dashboard added under this tag.
        Dialog overlay = ((DialogFragment) dashboard.getFragmentManager().findFragmentByTag("OVERLAY_DIALOG_FRAGMENT_ID")).getDialog();
        // Saves a PNG of the overlay's window; the test runs in native graphics mode.
        AppHarness.savePng(overlay.getWindow(), "schedules-migration");
        int[] at = new int[2];
        // The title, message and saving views must each be shown and must end within 470 pixels of
        // the window's top.
        for (int id : new int[] {R.id.center_title, R.id.center_message, R.id.saving}) {
            overlay.findViewById(id).getLocationInWindow(at);
            assertTrue(overlay.findViewById(id).isShown() && at[1] + overlay.findViewById(id).getHeight() <= 470);
        }
        assertEquals("Migrating schedules…", ((TextView) overlay.findViewById(R.id.center_title)).getText().toString());

        // A success acknowledgement ends the migration: the overlay closes and the marker 1.8.2 is
        // saved right after the longitude.
        acknowledgements.get(0).onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        AppHarness.idle();
        assertFalse(overlay.isShowing());
        assertTrue(cloudChanges().contains("\"longitude\":-3.7,\"schedules_v2_migrated_with\":\"1.8.2\""));
    }

    /**
     * The lamps refuse the migration while the app is in the background: its overlay still goes, the location stays
     * to be migrated, and the app migrates again under a new overlay once the user is back.
     */
    @Test
    public void aSchedulesMigrationTheLampsRefuseIsTriedAgainOnReturn() throws Exception {
        migrated = "";
        List<MessageResponseCallback> acknowledgements = new ArrayList<>();
        lamps = (method, args) -> method.equals("insertSchedule") && acknowledgements.add((MessageResponseCallback) args[1]);
        signIn(NIGHTS);
        Dialog overlay = ((DialogFragment) dashboard.getFragmentManager().findFragmentByTag("OVERLAY_DIALOG_FRAGMENT_ID")).getDialog();
        android.app.Instrumentation android = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pause and stop put the dashboard in the background before the lamps answer.
        android.callActivityOnPause(dashboard);
        android.callActivityOnStop(dashboard);

        // The stored callback receives FAIL while the app is in the background.
        acknowledgements.get(0).onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        AppHarness.idle();
        assertFalse(overlay.isShowing());
        assertFalse(cloudChanges().contains("schedules_v2_migrated_with"));

        // Restart, start and resume follow the activity lifecycle order for coming back to the
        // foreground.
        android.callActivityOnRestart(dashboard);
        android.callActivityOnStart(dashboard);
        android.callActivityOnResume(dashboard);
        AppHarness.idle();
        // A second insertSchedule callback shows that exactly one retry was sent on return.
        assertEquals(2, acknowledgements.size());
        assertTrue(((DialogFragment) dashboard.getFragmentManager().findFragmentByTag("OVERLAY_DIALOG_FRAGMENT_ID")).getDialog().isShowing());
        acknowledgements.get(1).onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        AppHarness.idle();
        assertTrue(cloudChanges().contains("\"schedules_v2_migrated_with\":\"1.8.2\""));
    }

    @Test
    public void aCountdownRunsDownWithItsNotificationAndIsCancelled() throws Exception {
        signIn("");
        Activity countdown = quickAction("Porch", R.id.countdown_button);
        sent.clear();
        ((antistatic.spinnerwheel.WheelVerticalView) countdown.findViewById(R.id.minute)).setCurrentItem(1);
        // The On choice appears as On in the first countdown command.
        countdown.findViewById(R.id.on).performClick();
        countdown.findViewById(R.id.start_stop).performClick();
        AppHarness.idle();
        TextView minutes = countdown.findViewById(R.id.time);
        assertEquals("00m59s", minutes.getText().toString());
        // Advancing the main looper by 5 s takes the display from 59 to 54 seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals("00m54s", minutes.getText().toString());
        NotificationManager notifications = (NotificationManager) countdown.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Countdown active", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

        countdown.findViewById(R.id.start_stop).performClick();
        AppHarness.idle();
        // Each press of start_stop sends one countdown command for avid 12: the first with On, the
        // second with Off.
        assertEquals(Arrays.asList("countdown [12, 0, 1, On]", "countdown [12, 0, 0, Off]"), sent);
        // Stopping the countdown also removes its notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aSceneIsPickedAsATransitionsStartAndTheTransitionTimeEdited() throws Exception {
        signIn("");
        openDrawer(SCENES);
        // Opens the Morning scene's settings from its row's edit quick action.
        Activity settings = quickAction("Morning", R.id.edit_button);
        Activity transition = AppHarness.click(settings, R.id.transition_block);
        AppHarness.click(transition, R.id.enable_check);
        ((antistatic.spinnerwheel.WheelVerticalView) transition.findViewById(R.id.minute)).setCurrentItem(2);
        Activity scenes = AppHarness.click(transition, R.id.from_scene_selection);
        row(scenes, R.id.list_scenes_view, "Evening").performClick();
        AppHarness.idle();
        // Picking a scene closes the scene list and shows the scene on the transition screen.
        assertTrue(scenes.isFinishing());
        assertEquals("Evening", ((TextView) transition.findViewById(R.id.selected_scene)).getText().toString());
        AppHarness.click(transition, R.id.menu_save);

        assertTrue(transition.isFinishing());
        // target_scene_avid 31 is Evening, the scene picked as the transition's start.
        assertTrue(cloudChanges().contains("\"name\":\"Morning\",\"members\":[],\"location_avid\":501,\"state\":[],\"schedules\":[],"
                + "\"transition\":{\"duration\":120,\"start_mode\":\"scene\",\"active\":true,\"target_scene_avid\":31}"));
    }
}
