package com.alvafen.app.device.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.Bridge.BridgeController;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.device.details.OperableItemSettingsActivity_;
import com.alvafen.app.device.test.SendTestMessageActivity_;
import com.alvafen.persistence.ProductsManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.cloud.CloudStandIn;

/**
 * Adding devices, the location permission and the test-message tool, each from the app's start: a
 * user signs in (AppHarness), the scan hears a bridge and the app's simulating gateway connects.
 * Where a device must answer and that gateway does not (a free id on ping, the claim, a message's
 * reply), the test answers as the device would, through a recording proxy around the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceToolsJobsTest {

    /**
     * Used by account() and each sign-in or sign-up, and sent again in the session request that
     * reads back a new user's data.
     */
    private static final String PASSWORD = "lights123";
    /**
     * The unclaimed device's UUID: deviceHeard announces it, and claimedId checks that the
     * recorded claim ends with its string form.
     */
    private static final UUID NEW_DEVICE = new UUID(1, 2);

    /**
     * Loaded once for the whole class with the products file; single tests then add roles and data
     * to it.
     */
    private static CloudStandIn cloud;
    /**
     * Counts accounts made in this JVM so each test's email differs against the one cloud loaded
     * for the class.
     */
    private static int accounts;

    /** Each call that reached the gateway: its name and values. */
    private final List<String> sent = new ArrayList<>();
    /**
     * Set by account() and reused by the sign-in or sign-up and by the session request of the
     * sign-up test.
     */
    private String email;
    /**
     * Stays null when signsUp, because the app's own sign-up then makes the account, so cloud
     * reads go through a session request instead.
     */
    private String token;
    /** Whether a claimed device joins the mesh and says so. */
    private boolean deviceJoins = true;
    /** Whether the user signs up on the phone rather than into an account the cloud holds. */
    private boolean signsUp;

    /**
     * Runs once before any test, so every test sees the same loaded products.
     */
    @BeforeClass
    public static void cloud() throws Exception {
        cloud = AppHarness.cloud();
        cloud.loadProducts(Paths.get(DeviceToolsJobsTest.class.getResource("/standin/jobs12-products.json").toURI()));
    }

    /**
     * Runs after every test, pass or fail.
     */
    @After
    public void reset() throws Exception {
        AppHarness.reset();
        // A fresh install has no product fetch behind it yet.
        ProductsManager.reset();
    }

    /** A new account holding location 501 (unless the user signs up), on a phone whose Bluetooth is on. */
    private void account() throws Exception {
        email = "ana" + (++accounts) + "@example.org";
        // For a sign-up test no account exists in the cloud yet; AppHarness.signUp in
        // signInOverBridge makes it.
        token = signsUp ? null : AppHarness.account(email, PASSWORD, 501);
        Application app = RuntimeEnvironment.getApplication();
        // The shadow package manager reports a system feature only once it is set; this makes
        // Bluetooth LE present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The adapter is on before sign-in; signInOverBridge later reads the callbacks registered
        // on its scanner.
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** Signs in (or up) from the start; the scan hears a bridge, the gateway connects and its calls are recorded. */
    private DashboardActivity_ signInOverBridge() throws Exception {
        // Granted before sign-in, so the explanation dialog checked in the permission test does
        // not come up here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The dashboard settles (AppHarness.idle() fails on tasks that never end) on the location the cloud gave.
        if (signsUp) {
            AppHarness.signUp(email, PASSWORD);
        } else {
            AppHarness.signIn(email, PASSWORD);
        }
        // Every callback the app registered with the shadow scanner hears one bridge advertisement
        // at RSSI -50; with none registered nothing connects and the assertion below fails.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -50, 0));
        }
        // Polls up to 100 rounds, idling the harness and sleeping 20 ms each time, so connection
        // work on other threads gets up to about two seconds of sleep to finish.
        for (int i = 0; i < 100 && !AviOnApplication.getInstance().getBLEService().isMeshActive(); i++) {
            AppHarness.idle();
            Thread.sleep(20);
        }
        assertTrue("bridge connected", AviOnApplication.getInstance().getBLEService().isMeshActive());
        // Done only once the mesh is active, since the gateway is read from the connected bridge's
        // field.
        recordGateway();
        // Returns the first DashboardActivity_ among the screens the harness tracks.
        for (Activity screen : AppHarness.screens) {
            if (screen instanceof DashboardActivity_) {
                return (DashboardActivity_) screen;
            }
        }
        throw new AssertionError("no dashboard in " + AppHarness.screens);
    }

    /**
     * Wraps the connected gateway: each call is recorded and passed on; the device answers a ping
     * of a free id with no reply (FAIL), joins the mesh on a claim, and answers a test message.
     */
    private void recordGateway() throws Exception {
        // Reads the private chain BluetoothLeService.bridgeController, then
        // BridgeController.bleBridge, by reflection.
        Object bridge = field(BridgeController.class, "bleBridge").get(
                field(BluetoothLeService.class, "bridgeController").get(AviOnApplication.getInstance().getBLEService()));
        Field meshGateway = field(BLEBridge.class, "mMeshGateway");
        // The real gateway, kept so calls the proxy does not answer itself go on to it.
        final Object gateway = meshGateway.get(bridge);
        // The proxy implements only BluetoothLeServiceGateway, so the field must accept that
        // interface.
        meshGateway.set(bridge, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BluetoothLeServiceGateway.class},
                (proxy, method, args) -> {
                    // Recorded before any branch, so answered calls land in sent too;
                    // Arrays.deepToString renders a nested byte array as, for example, [1, 22, 0,
                    // 1, 1].
                    sent.add(method.getName() + " " + (args == null ? "" : Arrays.deepToString(args)));
                    // Every ping gets FAIL with no response and never reaches the real gateway;
                    // claimedId then expects the claimed id to have been pinged.
                    if (method.getName().equals("ping")) {
                        ((MessageResponseCallback<?>) args[1]).onMessageEnd(null, MessageResponseCode.FAIL);
                        return null;
                    }
                    // Only raw messages with a callback get the made-up reply; with a null third
                    // argument the call goes on to the real gateway, as the zero-fifth-byte case
                    // checks.
                    if (method.getName().equals("sendRawMessage") && args[2] != null) {
                        byte[] request = (byte[]) args[1];
                        MessageResponse reply = new MessageResponse() {
                        };
                        // The reply echoes the request's first two bytes, then three fixed bytes,
                        // so a request starting 01 16 is answered with a body listed as 01 16 00
                        // 0C 1E.
                        reply.setBody(new byte[] {request[0], request[1], 0, 0x0C, 0x1E});
                        ((MessageResponseCallback<MessageResponse>) args[2]).onMessageEnd(reply, MessageResponseCode.SUCCESS);
                        return null;
                    }
                    try {
                        // Any exception the gateway throws is rethrown below unwrapped from
                        // InvocationTargetException.
                        return method.invoke(gateway, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    } finally {
                        // In finally, so ON_CLAIMED is broadcast after the real claim call returns
                        // or throws; with deviceJoins false no confirmation ever comes, which lets
                        // the timeout case run.
                        if (method.getName().equals("claim") && deviceJoins) {
                            Bundle claimed = new Bundle();
                            // args[0] is the claimed id, the same number claimedId parses from the
                            // recorded call.
                            claimed.putInt("DEVICE_ID", (Integer) args[0]);
                            BluetoothLeServiceAction.ON_CLAIMED.send(claimed);
                        }
                    }
                }));
    }

    /**
     * Declared fields only: a field declared on a superclass throws NoSuchFieldException here.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The drawer's Devices entry, then the toolbar's add: the scan screen. */
    private static Activity openAddDevice(DashboardActivity_ dashboard) {
        shadowOf((ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(1);
        AppHarness.idle();
        tapMenuItem(dashboard, R.id.menu_add);
        // The harness's next started screen must be the scan screen.
        Activity screen = AppHarness.next();
        assertEquals(AddNewDeviceActivity_.class, screen.getClass());
        return screen;
    }

    /** The toolbar's item, found shown and enabled, tapped. */
    private static void tapMenuItem(Activity activity, int id) {
        // Builds the options menu as the framework would, create then prepare, so items the
        // activity hides or disables while preparing are seen that way.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        // The message shows the item, or null, when it is missing, hidden or disabled.
        assertTrue(String.valueOf(item), item != null && item.isVisible() && item.isEnabled());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        AppHarness.idle();
    }

    /** Lays the view out as the screen shows it, and lets the rows bind. */
    private static void laidOut(View view) {
        AppHarness.idle();
        // Exactly 1080 by 1920 pixels, so the list gets a fixed size to lay its rows into.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        // A second idle, measure and layout takes in rows the adapter bound after the first pass.
        AppHarness.idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** What the mesh hears from an unclaimed device of product 1/100 near the phone. */
    private static void deviceHeard() {
        // Keys of the discovery broadcast; the MAC given here is what the cloud must hold after a
        // claim.
        Bundle found = new Bundle();
        found.putParcelable("DEVICE_UUID", new ParcelUuid(NEW_DEVICE));
        found.putInt("VENDOR", 1);
        found.putInt("PRODUCT_ID", 100);
        found.putString("MAC_ADDRESS", "00:11:22:33:44:66");
        BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.send(found);
        AppHarness.idle();
    }

    /** Signs in, opens the scan screen, picks the device the mesh hears and taps Add; returns the screen. */
    private Activity pickAndAdd() throws Exception {
        account();
        Activity screen = openAddDevice(signInOverBridge());
        // Opening the scan screen must already have switched discovery on before the device is
        // announced.
        assertTrue(sent.toString(), sent.contains("discover [true]"));
        deviceHeard();

        ListView list = screen.findViewById(android.R.id.list);
        laidOut(list);
        assertEquals("Dimmable bulb", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        // Retry stays hidden once a device is listed.
        assertTrue(!screen.findViewById(R.id.retry).isShown());
        // Selects the heard row, then taps Add; the claim flow starts here, with its ping answered
        // FAIL by the proxy.
        shadowOf(list).performItemClick(0);
        AppHarness.idle();
        tapMenuItem(screen, R.id.menu_add);
        return screen;
    }

    /** The id the device was claimed under; a ping found it free. */
    private int claimedId() {
        // When no claim was recorded, the whole of sent becomes the message, so the failure shows
        // what was sent.
        String claim = sent.stream().filter(call -> call.startsWith("claim ")).findFirst().orElse(sent.toString());
        assertTrue(claim, claim.endsWith(", " + NEW_DEVICE + "]"));
        // Keeps only the first number, e.g. "claim [7, 00000000-0000-0001-0000-000000000002]"
        // gives 7; the UUID shown is NEW_DEVICE's string form.
        int aviId = Integer.parseInt(claim.replaceAll("claim \\[(\\d+),.*", "$1"));
        // The same id must have been pinged before it was claimed.
        assertTrue(sent.toString(), sent.stream().anyMatch(call -> call.startsWith("ping [" + aviId + ", ")));
        return aviId;
    }

    @Test
    public void deviceFoundByTheScanIsClaimedIntoTheLocation() throws Exception {
        Activity screen = pickAndAdd();
        int aviId = claimedId();
        Activity settings = AppHarness.next();
        assertEquals(OperableItemSettingsActivity_.class, settings.getClass());
        assertEquals("Dimmable bulb", ((TextView) settings.findViewById(R.id.item_title)).getText().toString());
        // The scan screen finishes once the settings screen opens.
        assertTrue(screen.isFinishing());
        // Read with the account's token, the cloud's changes must include the claimed avid and the
        // device's MAC.
        String held = AppHarness.http("GET", "/changes?updated_at=0", token, null);
        assertTrue(held, held.contains("\"avid\":" + aviId) && held.contains("00:11:22:33:44:66"));
    }

    @Test
    public void newUserAddsAFirstDeviceIntoTheLocationTheCloudGaveIt() throws Exception {
        // No account is made in the cloud beforehand, so token stays null.
        signsUp = true;
        pickAndAdd();
        int aviId = claimedId();
        assertEquals(OperableItemSettingsActivity_.class, AppHarness.next().getClass());
        // With no token, the held data is read through a /sessions sign-in with the same email and
        // password, and its reply is searched for the device.
        String held = AppHarness.http("POST", "/sessions", null, "{\"email\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}");
        assertTrue(held, held.contains("\"avid\":" + aviId) && held.contains("00:11:22:33:44:66"));
    }

    @Test
    public void claimTheDeviceNeverConfirmsIsUndone() throws Exception {
        // The proxy then never broadcasts ON_CLAIMED, so the claim can only end by timeout.
        deviceJoins = false;
        Activity screen = pickAndAdd();
        int aviId = claimedId();
        // Broadcast directly, so the test does not wait for the service's own timeout.
        BluetoothLeServiceAction.ON_TIMEOUT.send();
        AppHarness.idle();
        assertEquals(screen.getString(R.string.claim_timeout), ShadowToast.getTextOfLatestToast());
        // The scan screen stays open and no settings screen starts.
        assertTrue(!screen.isFinishing() && AppHarness.next() == null);
        String held = AppHarness.http("GET", "/changes?updated_at=0", token, null);
        // The undone claim leaves no device with that avid in the cloud.
        assertTrue(held, !held.contains("\"avid\":" + aviId));
    }

    @Test
    public void scanFindingNoDeviceShowsTheRetryMessage() throws Exception {
        account();
        Activity screen = openAddDevice(signInOverBridge());
        // The finding indicator shows while discovery runs.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.finding).getVisibility());
        // Moves the main looper's clock 11 seconds forward and runs the delayed tasks due by then,
        // so the scan's end comes without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppHarness.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.finding).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.retry).getVisibility());
        // The last gateway call switched discovery off.
        assertEquals("discover [false]", sent.get(sent.size() - 1));

        // A tap on Retry, through the window as a finger gives it, scans again.
        int[] at = new int[2];
        screen.findViewById(R.id.retry).getLocationInWindow(at);
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // Down and up one pixel inside Retry's top-left corner, dispatched from the decor view
            // so hit-testing has to find the button.
            screen.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, at[0] + 1, at[1] + 1, 0));
        }
        AppHarness.idle();
        assertEquals("discover [true]", sent.get(sent.size() - 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.finding).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.retry).getVisibility());
    }

    @Test
    public void messageTypedOnTheHexKeyboardIsSentAndItsReplyListed() throws Exception {
        account();
        // Role set in the cloud before the app signs in.
        cloud.setRole(email, "test");
        // Pushes device 11 into location 501 before sign-in, so it is among the data the app
        // loads.
        AppHarness.http("POST", "/changes", token, "{\"updated_at\":0,\"changes\":[{\"action\":\"create\",\"type_of_object\":"
                + "\"device\",\"location_avid\":501,\"data\":{\"avid\":11,\"name\":\"Desk lamp\",\"product_code\":100,"
                + "\"vendor_code\":1,\"mac_address\":\"00:11:22:33:44:11\",\"versions\":[\"1.0\"],\"state\":[]}}]}");
        DashboardActivity_ dashboard = signInOverBridge();
        // Drawer position 1, the Devices entry.
        shadowOf((ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(1);
        AppHarness.idle();
        // Laid out so the device rows exist as children before the taps below.
        laidOut(dashboard.findViewById(R.id.devices_fragment));
        // The row's menu icon opens quick actions, whose edit button leads to the device's
        // settings screen.
        AppHarness.click(dashboard, R.id.menu_icon);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.quick_actions_menu).getVisibility());
        Activity settings = AppHarness.click(dashboard, R.id.edit_button);
        assertEquals(OperableItemSettingsActivity_.class, settings.getClass());
        tapMenuItem(settings, R.id.menu_send_message);
        Activity screen = AppHarness.next();
        assertEquals(SendTestMessageActivity_.class, screen.getClass());

        // The hex keyboard types into the focused field.
        screen.findViewById(R.id.messageToSend).requestFocus();
        KeyboardView keyboard = screen.findViewById(R.id.keyboardView);
        // The listener getter is not public, so it is read by reflection; keys then feeds presses
        // straight to the screen's listener.
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) listener.invoke(keyboard);
        type(keys, "0116000101");
        // Hex pairs become bytes: 0116000101 goes to device 11 as [1, 22, 0, 1, 1], with a
        // callback as the third argument.
        assertTrue(sent.toString(), sent.get(sent.size() - 1).startsWith("sendRawMessage [11, [1, 22, 0, 1, 1], "));
        ListView list = screen.findViewById(android.R.id.list);
        // Two rows: the request and the proxy's reply.
        assertEquals(2, list.getAdapter().getCount());
        TextView reply = list.getAdapter().getView(1, null, list).findViewById(R.id.message_raw);
        assertTrue(reply.getText().toString(), reply.getText().toString().startsWith("01 16 00 0C 1E")
                && reply.getText().toString().contains("-> RESPONSE"));

        // A zero fifth byte asks for no reply: only the request is listed.
        keys.onKey(-5, new int[] {-5});
        // Typed after key -5 is pressed once, and sent the same way.
        type(keys, "0116000100");
        // Null callback, so the proxy passed this one to the real gateway and no reply row is
        // added.
        assertEquals("sendRawMessage [11, [1, 22, 0, 1, 0], null]", sent.get(sent.size() - 1));
        assertEquals(3, list.getAdapter().getCount());
    }

    /** Keys pressed on the hex keyboard, then its Send. */
    private static void type(KeyboardView.OnKeyboardActionListener keys, String hex) {
        // The -3 key goes last: (char) -3 is 65533, and the (short) cast turns it back into -3;
        // each digit is sent as its character code, e.g. '0' as 48.
        for (char key : (hex + (char) -3).toCharArray()) {
            keys.onKey((short) key, new int[] {(short) key});
        }
        AppHarness.idle();
    }

    @Test
    public void signedInWithoutLocationPermissionTheAppAsksBeforeItScans() throws Exception {
        account();
        AppHarness.signIn(email, PASSWORD);
        // With the permission not granted, sign-in shows the explanation dialog first.
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permission_msg_explanation_location),
                ((TextView) explanation.findViewById(R.id.alertMessage)).getText().toString());

        // OK: the system asks; the scan waits for the answer.
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No scan callback is registered yet: the scan waits for the permission answer.
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        // The next started screen is the one that asked the system for the permission.
        Activity request = AppHarness.next();
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(asked.requestedPermissions));

        // Granted on the shadow application before the result is delivered, so a later permission
        // check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The bridge stops and restarts its scan in background tasks: idle() waits until they are done.
        AppHarness.idle();
        // Exactly one callback is registered: the scan started once.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
