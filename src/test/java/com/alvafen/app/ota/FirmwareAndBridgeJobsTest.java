package com.alvafen.app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.gateway.csr.command.parser.RabStatusResponseParser;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.RabStatusMessageResponse;
import com.alvafen.app.ble.response.Wifi;
import com.alvafen.app.ble.response.WifiScanMessageResponse;
import com.alvafen.app.common.rab.RabConfigurationActivity_;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.device.details.RabSettingsActivity_;
import com.alvafen.app.ota.custom.CustomOTAUActivity_;
import com.alvafen.domain.Rab;
import com.alvafen.event.EventManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.cloud.CloudStandIn;

/**
 * Firmware updates and the internet bridge's set-up, from the app's start: a signed-in user whose
 * location (seeded in the cloud stand-in as changes) holds a two-microcontroller lamp and a bridge.
 * The test stands in for the devices: a proxy around the app's simulating gateway records each
 * command and answers what the bridge would, and the lamp's own GATT link answers its update.
 * The standard (microcontroller 0, CSR OTA) update path is not run here: only its rules are tested.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareAndBridgeJobsTest {

    private static final int LAMP = 41;
    private static final int BRIDGE = 42;

    /** Each command that reached the gateway: its name and arguments. */
    private final List<String> sent = new ArrayList<>();

    private static CloudStandIn cloud;

    @BeforeClass
    public static void cloud() throws Exception {
        cloud = AppHarness.cloud();
        cloud.loadProducts(Paths.get(
                FirmwareAndBridgeJobsTest.class.getResource("/standin/jobs12b-products.json").toURI()));
    }

    @After
    public void reset() {
        AppHarness.reset();
        com.alvafen.persistence.ProductsManager.reset();
    }

    private static int accounts;
    /** The signed-in user's token at the cloud stand-in. */
    private static String token;

    /** Signs in from the start a user whose location holds the lamp and the bridge; returns the dashboard. */
    private static DashboardActivity_ signIn() throws Exception {
        String email = "bo" + (++accounts) + "@example.org";
        token = AppHarness.account(email, "lights123", 501);
        AppHarness.http("POST", "/changes", token, "{\"updated_at\":0,\"changes\":["
                + "{\"action\":\"create\",\"type_of_object\":\"device\",\"location_avid\":501,\"data\":{\"avid\":" + LAMP
                + ",\"name\":\"Desk\",\"product_code\":300,\"vendor_code\":1,\"mac_address\":\"001122334441\","
                + "\"versions\":[\"1.0.0\",\"1.0.0\"],\"state\":[]}},"
                + "{\"action\":\"create\",\"type_of_object\":\"rab\",\"location_avid\":501,\"data\":{\"avid\":" + BRIDGE
                + ",\"name\":\"Bridge\",\"product_code\":400,\"vendor_code\":1,\"mac_address\":\"001122334442\","
                + "\"versions\":[\"1.0.0\"]}}]}");
        AviOnApplication app = AviOnApplication.getInstance();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothAdapter.getDefaultAdapter().enable();
        AppHarness.signIn(email, "lights123");
        waitFor("the BLE service", () -> app.getBLEService() != null);
        // The lamp advertises; the app's scan finds it and the selected gateway connects.
        app.getBLEService().resume();
        AppHarness.idle();
        advertise();
        // A phone's animator duration scale (Robolectric's 0 ends the wizard's looping animation at once, forever).
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 1f);
        // Frames come as the clock moves, as on a phone, rather than at once.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        for (Activity screen : AppHarness.screens) {
            if (screen instanceof DashboardActivity_) {
                return (DashboardActivity_) screen;
            }
        }
        throw new AssertionError("no dashboard in " + AppHarness.opened);
    }

    /** The lamp advertises; the app's scan finds it and the selected gateway connects to the mesh. */
    private static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:41"), null, -50, 0));
        }
        waitFor("the mesh", () -> AviOnApplication.getInstance().getBLEService().isMeshActive());
    }

    /** Lets the clock run (up to a minute) until the condition holds. */
    private static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            AppHarness.idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Opens the drawer's row on the dashboard. */
    private static void drawer(DashboardActivity_ dashboard, int row) {
        shadowOf((ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(row);
        AppHarness.idle();
    }

    /** The row at this adapter position of the dashboard's list with this id, laid out. */
    private static View row(DashboardActivity_ dashboard, int listId, int position) {
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.devices_fragment).findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the row at this adapter position of the dashboard's shown list; returns the screen opened. */
    private static Activity clickRow(DashboardActivity_ dashboard, int position) {
        row(dashboard, R.id.list_controller_view, position).performClick();
        AppHarness.idle();
        return AppHarness.next();
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** What the bridge pushes later over the mesh, as the mesh gateway's push parser posts it. */
    private static void pushLater(com.alvafen.event.Event event) {
        new Handler(Looper.getMainLooper()).post(() -> new EventManager().post(event));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void bridgeWifiIsSetUpFromAScannedNetworkAndItsSettingsRead() throws Exception {
        DashboardActivity_ dashboard = signIn();
        String address = java.net.InetAddress.getLoopbackAddress().getHostAddress();
        AppHarness.recordGateway(sent, (command, args) -> {
            switch (command) {
                case "scanWifi":
                    ((MessageResponseCallback<AcknowledgeMessageResponse>) args[1]).onMessageEnd(
                            new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
                    pushLater(new WifiScanMessageResponse(Arrays.asList(new Wifi(1, "Attic", 20, Rab.AuthenticationMethod.WPA2.ordinal()),
                            new Wifi(2, "Kitchen", 70, Rab.AuthenticationMethod.WPA2.ordinal())), true).createEvent(BRIDGE));
                    return true;
                case "readIP":
                    ((MessageResponseCallback<RabIPMessageResponse>) args[1]).onMessageEnd(new RabIPMessageResponse(address),
                            MessageResponseCode.SUCCESS);
                    return true;
                case "configureRab":
                    pushLater(new RabStatusMessageResponse(RabStatusResponseParser.BLERabStatus.ONLINE).createEvent(BRIDGE));
                    return true;
                default:
                    return false;
            }
        });
        drawer(dashboard, 5);
        // The bridges' header, then the bridge: an unconfigured bridge opens its Wi-Fi set-up.
        Activity setUp = clickRow(dashboard, 1);
        assertEquals(RabConfigurationActivity_.class, setUp.getClass());
        TextView description = setUp.findViewById(R.id.rab_configuration_description);
        ListView networks = setUp.findViewById(R.id.wifi_list);
        setUp.findViewById(R.id.wizard_positive_button).performClick();
        waitFor("the networks", () -> networks.getAdapter().getCount() == 2);
        // The strongest network first; the user picks it and gives its password.
        assertEquals("Kitchen", networks.getAdapter().getItem(0));
        shadowOf(networks).performItemClick(0);
        setUp.findViewById(R.id.wizard_positive_button).performClick();
        waitFor("the password", () -> setUp.findViewById(R.id.wifi_password).getVisibility() == View.VISIBLE);
        AppHarness.type(setUp, R.id.wifi_password, "kitchen-pass");
        setUp.findViewById(R.id.wizard_positive_button).performClick();
        String ready = setUp.getString(R.string.rab_step4_message, "Bridge");
        waitFor("the bridge online", () -> ready.equals(description.getText().toString()));
        assertTrue(sent.toString(), sent.contains("configureRab [" + BRIDGE + ", Kitchen, 2, kitchen-pass, "
                + Rab.AuthenticationMethod.WPA2.ordinal() + "]"));
        // The cloud holds the bridge's network.
        waitFor("the network in the cloud", () -> {
            try {
                return AppHarness.http("GET", "/changes?updated_at=0", token, null).contains("\"ssid\":\"Kitchen\"");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        setUp.findViewById(R.id.wizard_positive_button).performClick();
        assertTrue(setUp.isFinishing());

        // Opened again, the bridge's settings show its network, and its information the address it reports.
        Activity settings = clickRow(dashboard, 1);
        assertEquals(RabSettingsActivity_.class, settings.getClass());
        TextView network = settings.findViewById(R.id.rab_network);
        waitFor("the bridge's network", () -> settings.getString(R.string.connected_to, "Kitchen").equals(network.getText().toString()));
        shadowOf(settings).clickMenuItem(R.id.menu_info);
        waitFor("the information", () -> settings.getFragmentManager().findFragmentByTag("INFO_DIALOG_FRAGMENT_ID") != null);
        android.app.DialogFragment info = (android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("INFO_DIALOG_FRAGMENT_ID");
        assertEquals(address, ((TextView) info.getDialog().findViewById(R.id.rab_ip_value)).getText().toString());
    }

    private static final UUID OTA_SERVICE = UUID.fromString("999203de-2879-417c-bc0d-12470f0cb681");
    private static final UUID COMMAND = UUID.fromString("bd3b092d-d5a3-4eeb-82fe-fde4371465fe");
    private static final UUID DATA = UUID.fromString("9a524ceb-9f0f-4375-afea-43af63cce07a");
    private static final UUID NOTIFICATION = UUID.fromString("d94a1e5d-d362-4532-a06a-cde33ba5e38a");

    /**
     * The lamp's second microcontroller on its own GATT link, in its update mode: it answers each
     * command written to it on its notification characteristic and keeps the data written to flash.
     */
    private static final class UpdatingLamp extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notification;
        final ByteArrayOutputStream flashed = new ByteArrayOutputStream();
        final List<Integer> commands = new ArrayList<>();

        UpdatingLamp(BluetoothGatt gatt) {
            app = shadowOf(gatt).getGattCallback();
            BluetoothGattService service = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            service.addCharacteristic(new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            notification = new BluetoothGattCharacteristic(NOTIFICATION, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            service.addCharacteristic(notification);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).setGattCallback(this);
            shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
            byte[] value = written.getValue();
            if (DATA.equals(written.getUuid())) {
                flashed.write(value, 0, value.length);
                answer(gatt, 3, 0);
            } else if (value.length == 2) {
                commands.add((int) value[0]);
                if (value[0] == 1) {
                    // Information: running its application, version 1.0.0, packets of up to 20 bytes.
                    answer(gatt, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 20);
                } else {
                    answer(gatt, value[0], 0);
                }
            }
            // A flash address (6 bytes) is taken without an answer.
        }

        private void answer(BluetoothGatt gatt, int... bytes) {
            byte[] value = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                value[i] = (byte) bytes[i];
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                notification.setValue(value);
                app.onCharacteristicChanged(gatt, notification);
            });
        }
    }

    @Test
    public void deviceFirmwareIsUpdatedWithTheServersImageToTheEnd() throws Exception {
        String image = "lamp sensor firmware 1.1.0, block one\nlamp sensor firmware 1.1.0, block two\n";
        cloud.addFirmware(1, 300, "1.1.0", 1, image.getBytes("UTF-8"));
        DashboardActivity_ dashboard = signIn();
        AppHarness.recordGateway(sent, (command, args) -> false);
        drawer(dashboard, 1);
        // The lamp's row shows the update once the server's image is downloaded; the user taps it.
        waitFor("the update icon", () -> {
            View icon = row(dashboard, R.id.list_device_view, 0).findViewById(R.id.firmware_on_off_image);
            return icon.getVisibility() == View.VISIBLE && icon.isEnabled();
        });
        row(dashboard, R.id.list_device_view, 0).findViewById(R.id.firmware_on_off_image).performClick();
        AppHarness.idle();
        Activity update = AppHarness.next();
        assertEquals(CustomOTAUActivity_.class, update.getClass());
        assertEquals("Update", ((TextView) update.findViewById(R.id.ota_button_right)).getText().toString());
        AppHarness.click(update, R.id.ota_button_right);
        assertTrue(sent.toString(), sent.stream().anyMatch(command -> command.startsWith("configureOTAMode [" + LAMP + ", true, ")));
        waitFor("the lamp's own link", () -> {
            try {
                return field(field(update, "viewModel"), "bluetoothGatt") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        UpdatingLamp lamp = new UpdatingLamp((BluetoothGatt) field(field(update, "viewModel"), "bluetoothGatt"));
        TextView title = update.findViewById(R.id.ota_process_title);
        waitFor("the update's end", () -> update.getString(R.string.ota_smc_step4).equals(title.getText().toString()));
        assertEquals(update.getString(R.string.ota_step3_progress, 100),
                ((TextView) update.findViewById(R.id.ota_progress)).getText().toString());
        assertEquals(image.replace("\n", ""), lamp.flashed.toString("UTF-8"));
        // The lamp reboots into the mesh; the app reads its versions and shows the end.
        advertise();
        waitFor("the completion", () -> update.getString(R.string.ota_completed_title).equals(title.getText().toString()));
        assertEquals("The new firmware is on the device.", ((TextView) update.findViewById(R.id.ota_text1)).getText().toString());
    }
}
