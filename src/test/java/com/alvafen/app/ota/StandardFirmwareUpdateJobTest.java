package com.alvafen.app.ota;

import static org.junit.Assert.assertArrayEquals;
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
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.device.DashboardActivity_;
import com.calterex.btsmart.BtSmartService.BtSmartUuid;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudStandIn;

/**
 * The standard firmware update (microcontroller 0, the CSR OTA protocol), from the app's start: a
 * signed-in user's lamp gets the image the cloud stand-in names. The test stands in for the lamp on
 * the update's own GATT links: running its application, it hands over its CS block (build id and
 * keys) and restarts in its bootloader; there it takes the image in chunks under transfer control.
 */
@RunWith(RobolectricTestRunner.class)
public class StandardFirmwareUpdateJobTest {

    private static final int LAMP = 51;
    private static final String MAC = "00:11:22:33:44:51";

    private static CloudStandIn cloud;

    /** The image the cloud stand-in serves for the lamp. */
    private static final byte[] IMAGE = new byte[64];

    @BeforeClass
    public static void cloud() throws Exception {
        cloud = AppHarness.cloud();
        cloud.loadProducts(Paths.get(
                StandardFirmwareUpdateJobTest.class.getResource("/standin/jobs12c-products.json").toURI()));
        for (int i = 0; i < IMAGE.length; i++) {
            IMAGE[i] = (byte) i;
        }
        cloud.addFirmware(1, 310, "1.1.0", 0, IMAGE);
    }

    @After
    public void reset() {
        AppHarness.reset();
        com.alvafen.persistence.ProductsManager.reset();
    }

    private static UUID otau(String shortId) {
        return UUID.fromString("0000" + shortId + "-d102-11e1-9b23-00025b00a5a5");
    }

    private static final UUID VERSION = otau("d026");
    private static final UUID CURRENT_APP = otau("d027");
    private static final UUID DATA_TRANSFER = otau("d028");
    private static final UUID TRANSFER_CONTROL = otau("d029");

    /**
     * The lamp on its update links. Each request is answered a little later, as a device does; a
     * CS block read is acknowledged, then its bytes are notified on the data transfer characteristic.
     */
    private static final class Lamp extends BluetoothGattCallback {
        /** Build id 1, address, crystal trim, identity root, encryption root, as cskey_db.xml lays them out. */
        final byte[] csBlock = new byte[42];
        final ByteArrayOutputStream flashed = new ByteArrayOutputStream();
        final List<String> controls = new ArrayList<>();
        boolean bootloader;
        /** The bytes flashed when the link drops, on the next chunk, before acknowledging it; -1: never. */
        int dropAt = -1;
        private BluetoothGattCallback app;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic dataTransfer;

        Lamp() {
            for (int i = 0; i < csBlock.length; i++) {
                csBlock[i] = (byte) (0xA0 + i);
            }
            csBlock[0] = 1;
            csBlock[1] = 0;
        }

        /** The app's new link reaches the lamp in its present mode. */
        void connected(BluetoothGatt link) {
            gatt = link;
            app = shadowOf(link).getGattCallback();
            int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
            BluetoothGattService service = new BluetoothGattService(bootloader ? BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid()
                    : BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic currentApp = new BluetoothGattCharacteristic(CURRENT_APP, readWrite, 0);
            currentApp.setValue(new byte[] {1});
            service.addCharacteristic(currentApp);
            dataTransfer = new BluetoothGattCharacteristic(DATA_TRANSFER, readWrite | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            service.addCharacteristic(dataTransfer);
            if (bootloader) {
                BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(VERSION, readWrite, 0);
                version.setValue(new byte[] {5});
                service.addCharacteristic(version);
                service.addCharacteristic(new BluetoothGattCharacteristic(TRANSFER_CONTROL, readWrite, 0));
            } else {
                service.addCharacteristic(new BluetoothGattCharacteristic(BtSmartUuid.OTAU_APPLICATION_READCSBLOCK.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            }
            shadowOf(link).addDiscoverableService(service);
            shadowOf(link).setGattCallback(this);
            shadowOf(link).notifyConnection(link.getDevice().getAddress());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            // A link the app closes reports nothing more to it, as on a phone.
            if (link == gatt && newState == BluetoothProfile.STATE_CONNECTED) {
                app.onConnectionStateChange(link, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            app.onServicesDiscovered(link, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt link, BluetoothGattCharacteristic read, int status) {
            later(() -> app.onCharacteristicRead(link, read, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic written, int status) {
            byte[] value = written.getValue().clone();
            UUID uuid = written.getUuid();
            if (DATA_TRANSFER.equals(uuid) && flashed.size() == dropAt) {
                // The link drops (status 8, a timeout); the lamp restarts in its application, its image unchanged.
                dropAt = -1;
                bootloader = false;
                flashed.reset();
                later(() -> app.onConnectionStateChange(link, 8, BluetoothProfile.STATE_DISCONNECTED));
                return;
            }
            later(() -> {
                app.onCharacteristicWrite(link, written, status);
                if (BtSmartUuid.OTAU_APPLICATION_READCSBLOCK.getUuid().equals(uuid)) {
                    int offset = (value[0] & 0xff) | (value[1] & 0xff) << 8;
                    later(() -> {
                        dataTransfer.setValue(Arrays.copyOfRange(csBlock, offset, offset + value[2]));
                        app.onCharacteristicChanged(link, dataTransfer);
                    });
                }
            });
            if (CURRENT_APP.equals(uuid) && !bootloader) {
                // Application 0: the lamp restarts in its bootloader.
                bootloader = value[0] == 0;
            } else if (DATA_TRANSFER.equals(uuid) && bootloader) {
                flashed.write(value, 0, value.length);
            } else if (TRANSFER_CONTROL.equals(uuid) || CURRENT_APP.equals(uuid)) {
                controls.add(uuid.equals(CURRENT_APP) ? "application " + value[0] : "transfer " + value[0]);
            }
        }

        private static void later(Runnable answer) {
            new Handler(Looper.getMainLooper()).postDelayed(answer, 20);
        }
    }

    /** The lamp advertises (to the app's scans as they run) until its gateway reaches the mesh. */
    private static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        waitFor("the mesh", () -> {
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(MAC), null, -50, 0));
            }
            return AviOnApplication.getInstance().getBLEService().isMeshActive();
        }, null);
    }

    /** Lets the clock run (up to a minute) until the condition holds; the lamp takes each new update link. */
    private static void waitFor(String what, BooleanSupplier condition, Lamp lamp) {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            AppHarness.idle();
            if (lamp != null && OtaUpdateManager.getInstance() != null) {
                BluetoothGatt link = (BluetoothGatt) field(OtaUpdateManager.getInstance(), "gatt");
                if (link != null && link != lamp.gatt) {
                    lamp.connected(link);
                }
            }
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The lamp's row in the dashboard's device list, laid out. */
    private static View row(DashboardActivity_ dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.devices_fragment).findViewById(R.id.list_device_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * Signs the user in from the app's start with the lamp in their location, lets the lamp's bridge reach
     * the mesh and taps the lamp's update once its image is downloaded: the update screen.
     */
    private static Activity open(String email, int location, List<String> sent) throws Exception {
        String token = AppHarness.account(email, "lights123", location);
        AppHarness.http("POST", "/changes", token, "{\"updated_at\":0,\"changes\":["
                + "{\"action\":\"create\",\"type_of_object\":\"device\",\"location_avid\":" + location + ",\"data\":{\"avid\":" + LAMP
                + ",\"name\":\"Hall\",\"product_code\":310,\"vendor_code\":1,\"mac_address\":\"001122334451\","
                + "\"versions\":[\"1.0.0\"],\"state\":[]}}]}");
        AviOnApplication app = AviOnApplication.getInstance();
        AppHarness.bluetooth();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHarness.signIn(email, "lights123");
        waitFor("the BLE service", () -> app.getBLEService() != null, null);
        app.getBLEService().resume();
        AppHarness.idle();
        advertise();
        // A phone's animator duration scale (Robolectric's 0 ends the steps' looping animations at once, forever).
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 1f);
        // Frames come as the clock moves, as on a phone, rather than at once.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // The commands reaching the app's mesh gateway are recorded; the lamp takes a date set without a callback silently.
        AppHarness.recordGateway(sent, (method, args) -> method.equals("setDate") && args[2] == null);
        DashboardActivity_ dashboard = AppHarness.screen(DashboardActivity_.class);
        shadowOf((ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(1);
        AppHarness.idle();
        // The lamp's row shows the update once the server's image is downloaded; the user taps it.
        waitFor("the update icon", () -> {
            View icon = row(dashboard).findViewById(R.id.firmware_on_off_image);
            return icon.getVisibility() == View.VISIBLE && icon.isEnabled();
        }, null);
        row(dashboard).findViewById(R.id.firmware_on_off_image).performClick();
        AppHarness.idle();
        Activity update = AppHarness.next();
        assertEquals(OTAUActivity_.class, update.getClass());
        return update;
    }

    /**
     * The update runs to the transfer's end: the image reached the lamp's bootloader with the lamp's own
     * CS keys merged in at their offsets; the lamp restarts into the mesh, the app finds it there and
     * shows the end.
     */
    private static void transferEnds(Activity update, Lamp lamp) {
        TextView title = update.findViewById(R.id.ota_process_title);
        waitFor("the transfer's end", () -> update.getString(R.string.ota_step4_title).equals(title.getText().toString()), lamp);
        byte[] expected = IMAGE.clone();
        System.arraycopy(lamp.csBlock, 2, expected, 2, 40);
        assertArrayEquals(expected, lamp.flashed.toByteArray());
        waitFor("the mesh resumed", () -> !AviOnApplication.getInstance().isInOTAUMode(), lamp);
        advertise();
        waitFor("the completion", () -> update.getString(R.string.ota_completed_title).equals(title.getText().toString()), lamp);
    }

    @Test
    public void lampFirmwareIsUpdatedWithTheServersImageOverItsOwnLink() throws Exception {
        List<String> sent = new ArrayList<>();
        Activity update = open("cy@example.org", 501, sent);
        Lamp lamp = new Lamp();
        update.findViewById(R.id.ota_button_right).performClick();
        TextView title = update.findViewById(R.id.ota_process_title);
        transferEnds(update, lamp);
        assertTrue(sent.toString(), sent.contains("ota [" + LAMP + "]"));
        assertEquals(Arrays.asList("application 1", "transfer 2", "transfer 4"), lamp.controls);
        assertEquals(update.getString(R.string.ota_step3_progress, 100),
                ((TextView) update.findViewById(R.id.ota_progress)).getText().toString());
        // The update's connection timeouts are over: the end stays shown.
        for (int second = 0; second < 120; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AppHarness.idle();
        }
        assertEquals(update.getString(R.string.ota_completed_title), title.getText().toString());
        // Back in the mesh, the lamp answered a ping and was given the date.
        assertTrue(sent.toString(), sent.stream().anyMatch(command -> command.startsWith("ping [" + LAMP + ", ")));
        assertTrue(sent.toString(), sent.stream().anyMatch(command -> command.startsWith("setDate [" + LAMP + ", ")));
    }

    /** The lamp's link drops on the third chunk: the screen shows the lost connection, and Retry updates the lamp. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLinkLostDuringTheTransferFailsTheUpdateAndRetryRunsItToTheEnd() throws Exception {
        Activity update = open("di@example.org", 502, new ArrayList<>());
        Lamp lamp = new Lamp();
        lamp.dropAt = 40;
        update.findViewById(R.id.ota_button_right).performClick();
        TextView title = update.findViewById(R.id.ota_process_title);
        waitFor("the failure", () -> update.getString(R.string.ota_step3_fail).equals(title.getText().toString()), lamp);
        assertEquals(update.getString(R.string.ota_step3_fail2), ((TextView) update.findViewById(R.id.ota_text1)).getText().toString());
        AppHarness.savePng(update, "ota-link-lost");
        // The title, the steps, the lost connection, Retry and Cancel are shown whole within the window.
        int height = update.getWindow().getDecorView().getHeight();
        for (int id : new int[] {R.id.title, R.id.ota_step4, R.id.ota_text1, R.id.ota_button_left, R.id.ota_button_right}) {
            View view = update.findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            assertTrue(update.getResources().getResourceEntryName(id),
                    view.isShown() && view.getHeight() > 0 && at[1] + view.getHeight() <= height);
        }
        update.findViewById(R.id.ota_button_right).performClick();
        AppHarness.idle();
        advertise();
        // The lamp was left updating: the app asks the user to restart it, who does and goes on.
        waitFor("the restart overlay", () -> update.getFragmentManager().findFragmentByTag("OVERLAY_DIALOG_FRAGMENT_ID") != null, null);
        ((android.app.DialogFragment) update.getFragmentManager().findFragmentByTag("OVERLAY_DIALOG_FRAGMENT_ID"))
                .getDialog().findViewById(R.id.close).performClick();
        transferEnds(update, lamp);
    }
}
