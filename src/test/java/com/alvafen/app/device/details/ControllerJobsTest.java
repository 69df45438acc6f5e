package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.device.list.CloneConfigurationActivity_;
import com.alvafen.domain.Controller;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The controllers' jobs, each from the app's start: a signed-in user's location holds lamps and one controller of each kind. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ControllerJobsTest {

    /**
     * Runs once per class, so every test uses the same products file.
     */
    @BeforeClass
    public static void cloud() throws Exception {
        AppHarness.cloud().loadProducts(Paths.get(ControllerJobsTest.class.getResource("/standin/jobs11-products.json").toURI()));
    }

    @After
    public void reset() {
        // Runs after every test, pass or fail.
        AppHarness.reset();
    }

    /**
     * One create change for location 501; data is inserted as given and must already be JSON.
     */
    private static String unit(String type, String data) {
        return "{\"action\":\"create\",\"type_of_object\":\"" + type + "\",\"location_avid\":501,\"data\":" + data + "}";
    }

    /**
     * JSON for a device or controller; more is appended raw, so it must begin with a comma or be
     * empty. The MAC ends in the avid, e.g. 41 gives 00:11:22:33:44:41.
     */
    private static String hardware(int avid, String name, int vendor, int product, String more) {
        return "{\"avid\":" + avid + ",\"name\":\"" + name + "\",\"vendor_code\":" + vendor + ",\"product_code\":" + product
                + ",\"mac_address\":\"00:11:22:33:44:" + avid + "\",\"versions\":[\"1.0\"]" + more + "}";
    }

    /**
     * Set by each signIn and read by cloudController and the removal check.
     */
    private static String token;

    /** Signs in to the dashboard of a location holding two lamps, a group, a scene and a controller of each kind. */
    private static DashboardActivity_ signIn(String email) throws IOException {
        // Without installer rights.
        return signIn(email, false);
    }

    private static DashboardActivity_ signIn(String email, boolean installer) throws IOException {
        // Each test passes its own email, so accounts do not collide in the one cloud loaded for
        // the class.
        token = AppHarness.account(email, "lights123", 501);
        if (installer) {
            // Marks the user as installer in the cloud before the data push and sign-in; only the
            // cloning test asks for this.
            AppHarness.cloud().setInstaller(email);
        }
        // One /changes push with updated_at 0 creates every unit. Switch (41) targets Desk (11),
        // Stairs (46) has no target, Motion (42), Eco (43) and Backlight (44) carry the
        // configurations the tests read back, and Scenes (45) has scene 31 on index 1.
        AppHarness.http("POST", "/changes", token, "{\"updated_at\":0,\"changes\":["
                + unit("device", hardware(11, "Desk", 1, 100, ",\"state\":[]")) + ","
                + unit("device", hardware(12, "Porch", 1, 100, ",\"state\":[]")) + ","
                + unit("group", "{\"avid\":21,\"name\":\"Hall\",\"devices\":[11,12]}") + ","
                + unit("scene", "{\"avid\":31,\"name\":\"Evening\",\"members\":[]}") + ","
                + unit("controller", hardware(41, "Switch", 1, 200, ",\"target_avid\":11")) + ","
                + unit("controller", hardware(46, "Stairs", 1, 200, "")) + ","
                + unit("controller", hardware(42, "Motion", 21, 1, ",\"configuration\":{\"sensitivity\":2,\"motion_level\":80,\"time_delay_1\":30}")) + ","
                + unit("controller", hardware(43, "Eco", 24, 2, ",\"target_avid\":11,\"configuration\":{\"active\":true,\"motion_sensitivity\":40}")) + ","
                + unit("controller", hardware(44, "Backlight", 22, 3, ",\"target_avid\":12,\"configuration\":{\"color\":255,\"intensity\":50,\"active\":true}")) + ","
                + unit("controller", hardware(45, "Scenes", 1, 28, ",\"targets\":[{\"type\":\"scene\",\"avid\":31,\"index\":1}]"))
                + "]}");
        // Bluetooth is set up through the harness before sign-in; connectBridge does the rest.
        AppHarness.bluetooth();
        AppHarness.signIn(email, "lights123");
        // The dashboard screen the harness holds after sign-in.
        return AppHarness.screen(DashboardActivity_.class);
    }

    /** Each command that reached the selected gateway: its name and arguments. */
    private final List<String> sent = new ArrayList<String>();

    /** The bridge advertises, the app's scan finds it and the selected gateway connects; its commands are recorded. */
    private void connectBridge() throws Exception {
        AviOnApplication app = AviOnApplication.getInstance();
        // LE support and both location permissions are set before the service resumes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // resume() and an idle come before the scanner's callbacks are read.
        app.getBLEService().resume();
        AppHarness.idle();
        // Every registered callback hears a bridge at 00:11:22:33:44:11 with RSSI -50.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:11"), null, -50, 0));
        }
        // Up to 300 rounds of idle plus a 10 ms sleep, about three seconds of sleep at most,
        // before the assertion.
        for (int i = 0; i < 300 && !app.getBLEService().isMeshActive(); i++) {
            AppHarness.idle();
            Thread.sleep(10);
        }
        assertTrue("bridge connected", app.getBLEService().isMeshActive());
        // Reads private fields through field(), which searches up each class chain.
        Object bridge = field(field(app.getBLEService(), "bridgeController"), "bleBridge");
        Field gatewayField = BLEBridge.class.getDeclaredField("mMeshGateway");
        gatewayField.setAccessible(true);
        final Object gateway = gatewayField.get(bridge);
        // The field now holds the proxy; the real gateway is kept in gateway for forwarding.
        gatewayField.set(bridge, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BluetoothLeServiceGateway.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("associate") || method.getName().equals("disassociate")) {
                        // args[0] is the controller, args[1] the callback, args[2] the slot; a
                        // controller without an operable item is recorded with target 0, as in
                        // disassociate 45 to 0 slot 1.
                        Controller controller = (Controller) args[0];
                        sent.add(method.getName() + " " + controller.getAviId() + " to " + (controller.getOperableItem() == null ? 0
                                : controller.getOperableItem().getAviId()) + " slot " + args[2]);
                        // a controller acknowledges its association as the mesh gateway's ACK commands do
                        ((MessageResponseCallback) args[1]).onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
                                MessageResponseCode.SUCCESS);
                        // Returns without calling the real gateway, so associate and disassociate
                        // never reach the mesh.
                        return null;
                    } else {
                        // Arrays.toString uses each argument's toString; commands() later strips
                        // names of the default Object form.
                        sent.add(method.getName() + " " + (args == null ? "" : Arrays.toString(args)));
                    }
                    try {
                        return method.invoke(gateway, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the gateway's own exception instead of the reflective wrapper.
                        throw e.getCause();
                    }
                }));
    }

    /** The commands of these names that reached the gateway, with their numbers (a controller by its id). */
    private List<String> commands(String... names) {
        // Keeps the order of sent; a command matching two of the names is added twice.
        List<String> commands = new ArrayList<>();
        for (String command : sent) {
            for (String name : names) {
                if (command.startsWith(name)) {
                    // Drops "name$n@hex" object texts with any following comma and space, plus
                    // brackets and commas, e.g. "sensorSensitivity [42, 3, a.B$1@1f2e]" becomes
                    // "sensorSensitivity 42 3".
                    commands.add(command.replaceAll("[A-Za-z.]+(\\$[0-9]+)*@[0-9a-f]+,? ?|[\\[\\],]", "").trim());
                }
            }
        }
        return commands;
    }

    /** The controller as the cloud stand-in holds it, once the app's pushes are in. */
    private static JsonObject cloudController(int avid) throws IOException {
        // Idles first so the app's pending pushes reach the cloud before it is read.
        AppHarness.idle();
        JsonObject changes = new JsonParser().parse(AppHarness.http("GET", "/changes?updated_at=0", token, null)).getAsJsonObject();
        // Searches only the first change's location.controllers, where each entry wraps its data
        // under controller.
        for (JsonElement controller : changes.getAsJsonArray("changes").get(0).getAsJsonObject().getAsJsonObject("location")
                .getAsJsonArray("controllers")) {
            JsonObject data = controller.getAsJsonObject().getAsJsonObject("controller");
            if (data.get("avid").getAsInt() == avid) {
                return data;
            }
        }
        // Fails the test when the avid is not there.
        throw new AssertionError("no controller " + avid + " in the cloud");
    }

    private static JsonObject select(JsonObject object, String... keys) {
        // Only the given keys, in the given order, so the Gson string compares stably whatever
        // other keys the cloud stores.
        JsonObject selected = new JsonObject();
        for (String key : keys) {
            selected.add(key, object.get(key));
        }
        return selected;
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks from the runtime class up to Object; the first class declaring the name wins.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
                // declared higher up
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /** Opens the drawer's Controllers entry and taps the row of this name; returns the screen opened. */
    private static Activity openController(DashboardActivity_ dashboard, String name) {
        RecyclerView list = controllers(dashboard);
        // Searches only rows laid out as children; a row scrolled off screen is not found and the
        // method fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.item_device_label);
            // Rows without that label view are skipped.
            if (label != null && name.equals(label.getText().toString())) {
                list.getChildAt(i).performClick();
                AppHarness.idle();
                // The screen the tap started.
                return AppHarness.next();
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static RecyclerView controllers(DashboardActivity_ dashboard) {
        // Drawer position 5, the Controllers entry; the class's 1200dp-tall screen leaves room for
        // more rows to be laid out.
        shadowOf((ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(5);
        AppHarness.idle();
        return dashboard.findViewById(R.id.list_controller_view);
    }

    /** Android's part when a screen started for a result finishes: the result goes back to the screen that asked. */
    private static Activity result(Activity asking, Activity answering) {
        AppHarness.idle();
        // The answering screen must have finished before its result is taken.
        assertTrue(answering + " finished", answering.isFinishing());
        // Robolectric does not pass results between screens by itself: this takes the intent the
        // asking screen started for a result and hands it back with the answerer's result code and
        // data.
        shadowOf(asking).receiveResult(shadowOf(asking).getNextStartedActivityForResult().intent,
                shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
        AppHarness.idle();
        return asking;
    }

    /** A tap on the wheel's lower row: it moves one item on. */
    private static void tapBelow(View wheel) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Centre of the width, one pixel above the bottom edge: the wheel's lower row.
            MotionEvent event = MotionEvent.obtain(0, 0, action, wheel.getWidth() / 2f, wheel.getHeight() - 1, 0);
            wheel.dispatchTouchEvent(event);
            // Each event is recycled once dispatched.
            event.recycle();
        }
        AppHarness.idle();
    }

    /** Texts shown under the view, in layout order. */
    private static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so its children are not listed.
        if (view.getVisibility() == View.VISIBLE) {
            // Subclasses of TextView, such as buttons, count too.
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            // Depth first, children in index order.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<String> shown(Activity screen, int id) {
        return shown(screen.findViewById(id));
    }

    @Test
    public void eachKindOfControllerOpensOnItsOwnScreenShowingItsState() throws Exception {
        DashboardActivity_ dashboard = signIn("kinds@example.org");
        connectBridge();

        // Switch opens the generic details screen, showing its target Desk.
        Activity generic = openController(dashboard, "Switch");
        assertEquals(ControllersDetailsActivity_.class, generic.getClass());
        assertTrue(shown(generic, R.id.associate_component).contains("Desk"));
        Activity motion = openController(dashboard, "Motion");
        assertEquals(McWongControllerDetailsActivity_.class, motion.getClass());
        // Motion's stored configuration shows motion_level 80 as 80%, time_delay_1 30 as 00:00:30
        // and sensitivity 2 as the medium label.
        assertTrue(shown(motion, R.id.motion_level_cell).contains("80%"));
        assertTrue(shown(motion, R.id.time_delay_1_cell).contains("00:00:30"));
        assertTrue(shown(motion, R.id.sensitivity_cell).contains(motion.getString(R.string.sensitivity_medium)));
        Activity eco = openController(dashboard, "Eco");
        assertEquals(EcoControllerDetailsActivity_.class, eco.getClass());
        // Eco's motion_sensitivity 40 shows as 40%.
        assertTrue(shown(eco, R.id.motion_cell).contains("40%"));
        Activity backlight = openController(dashboard, "Backlight");
        assertEquals(CreeBacklightControllerDetailsActivity_.class, backlight.getClass());
        // Backlight's active true leaves the backlight switch checked.
        assertTrue(((CustomCellView) backlight.findViewById(R.id.enable_backlight_cell)).getToggleSwitch().isChecked());
        Activity scenes = openController(dashboard, "Scenes");
        assertEquals(SceneControllerDetailsActivity_.class, scenes.getClass());
        // Scene 31 on index 1 shows in the first button's cell.
        assertTrue(shown(scenes, R.id.associated_device_cell_1).contains("Evening"));
    }

    @Test
    public void aLampIsAssociatedToASensorAndItsLevelSensitivityAndTimeDelayAreSet() throws Exception {
        DashboardActivity_ dashboard = signIn("sensor@example.org");
        connectBridge();
        Activity sensor = openController(dashboard, "Motion");

        Activity picker = AppHarness.click(sensor, R.id.associated_device_cell);
        assertEquals(SensorAssociationActivity_.class, picker.getClass());
        ViewPager devices = picker.findViewById(R.id.associate_item_devices);
        // One page on from the current one; the cell then shows Porch.
        devices.setCurrentItem(devices.getCurrentItem() + 1);
        AppHarness.idle();
        // The picker was started for a result; result() delivers it back to the sensor screen.
        result(sensor, AppHarness.click(picker, R.id.menu_save));
        assertTrue(shown(sensor, R.id.associated_device_cell).contains("Porch"));

        Activity level = AppHarness.click(sensor, R.id.motion_level_cell);
        AppHarness.click(level, R.id.motion_25);
        AppHarness.click(level, R.id.menu_save);
        Activity sensitivity = AppHarness.click(sensor, R.id.sensitivity_cell);
        AppHarness.click(sensitivity, R.id.sensitivity_high);
        AppHarness.click(sensitivity, R.id.menu_save);
        Activity delay = AppHarness.click(sensor, R.id.time_delay_1_cell);
        // Two taps on the minute wheel turn 00:00:30 into 00:02:30, saved as 2 × 60 + 30 = 150
        // seconds.
        tapBelow(delay.findViewById(R.id.minute));
        tapBelow(delay.findViewById(R.id.minute));
        AppHarness.click(delay, R.id.menu_save);

        // Order as sent: the association, two sensorDimming calls, the sensitivity, then the timer
        // whose last numbers 2 and 30 are the minutes and seconds.
        assertEquals(Arrays.asList("associate 42 to 12 slot 0", "sensorDimming 42 1 64", "sensorDimming 42 0 64", "sensorSensitivity 42 3", "sensorTimer 42 0 0 2 30"),
                commands("associate", "sensor"));
        List<String> cells = shown(sensor.getWindow().getDecorView());
        assertTrue(cells.toString(), cells.containsAll(Arrays.asList("25%", "00:02:30", sensor.getString(R.string.sensitivity_high))));
        JsonObject held = cloudController(42);
        assertEquals(12, held.get("target_avid").getAsInt());
        // Sensitivity 3 in the cloud matches the high label shown on screen.
        assertEquals("{\"sensitivity\":3,\"motion_level\":25,\"time_delay_1\":150}",
                new Gson().toJson(select(held.getAsJsonObject("configuration"), "sensitivity", "motion_level", "time_delay_1")));
    }

    @Test
    public void aSensorsMotionEventSetsTheLampsLevel() throws Exception {
        DashboardActivity_ dashboard = signIn("motion@example.org");
        connectBridge();
        Activity sensor = openController(dashboard, "Eco");

        Activity event = AppHarness.click(sensor, R.id.motion_event_setting);
        assertEquals(MotionEventSettingsActivity_.class, event.getClass());
        SeekBar level = event.findViewById(R.id.item_dimming);
        // Each right-arrow press moves the bar one step, and each step is sent at once, as dim 11
        // 1, 2 and 3.
        for (int i = 0; i < 3; i++) {
            level.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        AppHarness.idle();
        // Dragged to the end, the lamp is sent 255.
        LightingJobs.drag(level, level.getMax());
        AppHarness.click(event, R.id.menu_save);

        // the lamp follows the level as it is set, to the light's full 255; the sensor keeps it for its motion event
        assertEquals(Arrays.asList("dim 11 1", "dim 11 2", "dim 11 3", "dim 11 255", "sensorDimming 43 0 255", "sensorCCT 43 0 0"),
                commands("dim", "sensor"));
        assertEquals(255, cloudController(43).getAsJsonObject("configuration").get("event_1_dim").getAsInt());
        // the saving overlay, shown while the sensor answers, goes once it has answered
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        AppHarness.idle();
        // No overlay fragment is left after three seconds of looper time.
        assertNull(sensor.getFragmentManager().findFragmentByTag(OverlayDialog.OVERLAY_DIALOG_FRAGMENT_ID));
    }

    @Test
    public void aSceneControllersButtonIsSetToALampAndAnotherIsCleared() throws Exception {
        DashboardActivity_ dashboard = signIn("buttons@example.org");
        connectBridge();
        Activity controller = openController(dashboard, "Scenes");

        Activity picker = AppHarness.click(controller, R.id.associated_device_cell_2);
        ViewPager devices = picker.findViewById(R.id.associate_item_devices);
        // One page on picks Porch for button 2.
        devices.setCurrentItem(devices.getCurrentItem() + 1);
        AppHarness.idle();
        result(controller, AppHarness.click(picker, R.id.menu_save));
        // The cell lists the name, the kind and the button number.
        assertEquals(Arrays.asList("Porch", "DEVICE", "2"), shown(controller, R.id.associated_device_cell_2));

        picker = AppHarness.click(controller, R.id.associated_device_cell_1);
        assertTrue(shown(picker, R.id.associate_component).contains("Evening"));
        // Unlink ends the picker with a result that clears button 1.
        result(controller, AppHarness.click(picker, R.id.text_unlink));

        assertFalse(shown(controller, R.id.associated_device_cell_1).contains("Evening"));
        // The cleared button has no operable item, so disassociate is recorded with target 0.
        assertEquals(Arrays.asList("associate 45 to 12 slot 2", "disassociate 45 to 0 slot 1"), commands("associate", "disassociate"));
        // The cloud keeps only button 2's target.
        assertEquals("[{\"index\":2,\"type\":\"device\",\"avid\":12}]", cloudController(45).get("targets").toString());
    }

    @Test
    public void aBacklightControllersColourIsPickedFromThePalette() throws Exception {
        DashboardActivity_ dashboard = signIn("backlight@example.org");
        connectBridge();
        Activity backlight = openController(dashboard, "Backlight");

        Activity palette = AppHarness.click(backlight, R.id.color_selected_cell);
        assertEquals(PaletteActivity_.class, palette.getClass());
        GridView grid = palette.findViewById(R.id.grid_colors);
        // The third cell, position 2.
        grid.getChildAt(2).performClick();
        AppHarness.idle();
        // cells built again once scrolled away and back show the border on the picked one alone
        grid.setSelection(grid.getCount() - 1);
        AppHarness.idle();
        grid.setSelection(0);
        AppHarness.idle();
        List<Integer> bordered = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.bg_border).getVisibility() == View.VISIBLE) {
                // Adapter position of the bordered child: the first visible position plus the
                // child index.
                bordered.add(grid.getFirstVisiblePosition() + i);
            }
        }
        assertEquals(Arrays.asList(2), bordered);
        AppHarness.click(palette, R.id.menu_save);

        // Position 2 is shown and saved as 3, so the index is one-based.
        assertTrue(shown(backlight, R.id.color_selected_cell).contains("3"));
        JsonObject configuration = cloudController(44).getAsJsonObject("configuration");
        assertEquals(3, configuration.get("color_index").getAsInt());
        // the colour goes to the device as 24-bit RGB
        assertEquals(Arrays.asList("creeBacklightDimming 44 " + (configuration.get("color").getAsInt() & 0xFFFFFF) + " 0"),
                commands("creeBacklight"));
    }

    @Test
    public void anInstallerClonesAControllersConfigurationOntoAnother() throws Exception {
        DashboardActivity_ dashboard = signIn("installer@example.org", true);
        connectBridge();
        Activity source = openController(dashboard, "Switch");

        // The clone item is visible for an installer.
        assertTrue(shadowOf(source).getOptionsMenu().findItem(R.id.menu_clone).isVisible());
        shadowOf(source).clickMenuItem(R.id.menu_clone);
        AppHarness.idle();
        Activity clone = AppHarness.next();
        assertEquals(CloneConfigurationActivity_.class, clone.getClass());
        RecyclerView targets = clone.findViewById(R.id.items_list_view);
        // Every visible text in the target list: Stairs and one empty text.
        assertEquals(Arrays.asList("Stairs", ""), shown(targets));
        // Checks the Stairs row.
        targets.getChildAt(0).findViewById(R.id.item_check).performClick();
        AppHarness.idle();
        AppHarness.click(clone, R.id.menu_save);

        assertTrue(clone.isFinishing());
        // Stairs gets the Switch's target, Desk (11), in slot 0.
        assertEquals(Arrays.asList("associate 46 to 11 slot 0"), commands("associate"));
        assertEquals(11, cloudController(46).get("target_avid").getAsInt());
    }

    @Test
    public void aControllerIsRenamedAndItsInfoShowsItsFirmware() throws Exception {
        DashboardActivity_ dashboard = signIn("rename@example.org");
        connectBridge();
        Activity controller = openController(dashboard, "Switch");
        AppHarness.click(controller, R.id.edit_name);
        // The rename dialog's custom panel holds the text field as its first child.
        android.app.AlertDialog name = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) ((ViewGroup) name.findViewById(R.id.customPanel)).getChildAt(0)).setText("Front door");
        name.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.click(controller, R.id.menu_save);
        // The saved name reaches the cloud.
        assertEquals("Front door", cloudController(41).get("name").getAsString());

        shadowOf(controller).clickMenuItem(R.id.menu_info);
        AppHarness.idle();
        android.app.DialogFragment info = (android.app.DialogFragment) controller.getFragmentManager().findFragmentByTag("INFO_DIALOG_FRAGMENT_ID");
        // The info dialog lists the address 00:11:22:33:44:41 with its six bytes in reverse order,
        // then the firmware and two buttons.
        assertEquals(Arrays.asList("Front door", "44:41:22:33:00:11", "Firmware", "1.2.0", "Refresh", "Dismiss"),
                shown(info.getDialog().getWindow().getDecorView()));
    }

    @Test
    public void aControllerIsRemoved() throws Exception {
        DashboardActivity_ dashboard = signIn("remove@example.org");
        connectBridge();
        Activity controller = openController(dashboard, "Stairs");
        // Remove opens the overlay, whose unclaim button sends unclaim.
        shadowOf(controller).clickMenuItem(R.id.menu_remove);
        AppHarness.idle();
        ((android.app.DialogFragment) controller.getFragmentManager().findFragmentByTag("OVERLAY_DIALOG_FRAGMENT_ID"))
                .getDialog().findViewById(R.id.unclaim).performClick();
        AppHarness.idle();
        // The controller leaves the mesh and says so, as a device does.
        android.os.Bundle removed = new android.os.Bundle();
        // Broadcast by the test, since the proxy only records and forwards unclaim.
        removed.putInt("DEVICE_ID", 46);
        com.alvafen.app.ble.BluetoothLeServiceAction.ON_UNCLAIMED.send(removed);
        AppHarness.idle();
        assertTrue(sent.toString(), sent.contains("unclaim [46]") && controller.isFinishing());
        // Stairs no longer appears in the cloud's changes.
        assertFalse(AppHarness.http("GET", "/changes?updated_at=0", token, null).contains("Stairs"));
    }

    @Test
    public void anEcoSensorsMotionSensitivityIsTriedInTestModeAndItsPhotocellSet() throws Exception {
        DashboardActivity_ dashboard = signIn("eco@example.org");
        connectBridge();
        Activity eco = openController(dashboard, "Eco");
        Activity motion = AppHarness.click(eco, R.id.motion_cell);
        ((CustomCellView) motion.findViewById(R.id.test_mode_cell)).getToggleSwitch().performClick();
        // With test mode on, the chosen level is sent straight away.
        AppHarness.click(motion, R.id.motion_25);
        AppHarness.click(motion, R.id.menu_save);
        Activity photocell = AppHarness.click(eco, R.id.photocell_cell);
        // The photocell screen uses the same level buttons; 50 is sent as
        // sensorPhotocellSensitivity 128.
        AppHarness.click(photocell, R.id.motion_50);
        AppHarness.click(photocell, R.id.menu_save);

        // In test mode each level goes to the sensor at once, unacknowledged; saved and closed, the sensor is back on its own.
        assertEquals(Arrays.asList("sensorMode 43 TEST_MODE", "sensorSensitivity 43 3", "sensorSensitivity 43 2 null", "sensorMode 43 AUTO",
                "sensorSensitivity 43 2", "sensorMode 43 AUTO", "sensorPhotocellSensitivity 43 128"), commands("sensor"));
        // Saved as 25 and 50 in the cloud.
        assertEquals("{\"motion_sensitivity\":25,\"lux_sensitivity\":50}",
                new Gson().toJson(select(cloudController(43).getAsJsonObject("configuration"), "motion_sensitivity", "lux_sensitivity")));
    }

    @Test
    public void anEcoSensorsStandbyDurationIsSetThenTheSensorSwitchedOff() throws Exception {
        DashboardActivity_ dashboard = signIn("standby@example.org");
        connectBridge();
        Activity eco = openController(dashboard, "Eco");
        Activity standby = AppHarness.click(eco, R.id.standby_setting);
        // The duration cell takes taps once the screen shows its duration, half a second after it opens.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        Activity duration = AppHarness.click(standby, R.id.duration_cell);
        // One tap moves the minute wheel on by one; the cloud then holds event_2_duration 60.
        tapBelow(duration.findViewById(R.id.minute));
        AppHarness.click(duration, R.id.menu_save);
        // Back from standby to the Eco screen before its active switch is turned off.
        standby.onBackPressed();
        ((CustomCellView) eco.findViewById(R.id.active_cell)).getToggleSwitch().performClick();
        AppHarness.click(eco, R.id.menu_save);

        List<String> sensor = commands("sensorTimer", "sensorMode");
        // Other timer or mode commands may also appear; only these two must.
        assertTrue(sensor.toString(), sensor.containsAll(Arrays.asList("sensorTimer 43 1 0 1 0", "sensorMode 43 DISABLE_OFF")));
        assertEquals("{\"event_2_duration\":60,\"active\":false}",
                new Gson().toJson(select(cloudController(43).getAsJsonObject("configuration"), "event_2_duration", "active")));
    }

    @Test
    public void aBacklightIsSwitchedOffAndItsToneOn() throws Exception {
        DashboardActivity_ dashboard = signIn("tone@example.org");
        connectBridge();
        Activity backlight = openController(dashboard, "Backlight");
        ((CustomCellView) backlight.findViewById(R.id.enable_backlight_cell)).getToggleSwitch().performClick();
        ((CustomCellView) backlight.findViewById(R.id.tone_enable_cell)).getToggleSwitch().performClick();
        AppHarness.click(backlight, R.id.menu_save);

        // Backlight off is sent as dimming to 0, and the tone as true.
        assertEquals(Arrays.asList("creeBacklightDimming 44 0 0", "creeBacklightTone 44 true"), commands("creeBacklight"));
        assertEquals("{\"active\":false,\"tone\":true}",
                new Gson().toJson(select(cloudController(44).getAsJsonObject("configuration"), "active", "tone")));
    }
}
