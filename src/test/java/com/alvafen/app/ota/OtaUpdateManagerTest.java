/*
 * Drives the image transfer of OtaUpdateManager against a bootloader built on Robolectric's shadow
 * GATT. The shipped default keys are parsed, and a device is connected. Its bootloader service is
 * made discoverable, with a data transfer characteristic and a transfer control characteristic.
 * The test then plays the bootloader by hand: it acknowledges each chunk write and runs the looper
 * until the manager writes transfer complete. A listener records the progress percentages and
 * states reported along the way.
 */
package com.alvafen.app.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.alvafen.R;
import com.calterex.btsmart.BtSmartService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The image transfer of a firmware update, against a bootloader on Robolectric's GATT. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtaUpdateManagerTest {

    /**
     * Values the listener receives, in arrival order, checked at the end.
     */
    private final List<Integer> progress = new ArrayList<>();
    private final List<State.OtaState> states = new ArrayList<>();

    @After
    public void tearDown() {
        // The manager is a static instance from getInstance, so it is destroyed after each test.
        OtaUpdateManager.getInstance().destroy(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theImageGoesInChunksWithTheDevicesKeysMergedAndEndsWithTransferComplete() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OtaUpdateManager.initialize(context);
        OtaUpdateManager manager = OtaUpdateManager.getInstance();
        // Build id 0 gives the four default keys, whose offsets place the address at 2 and the
        // crystal trim at 8 in the image.
        manager.setCskeyList(new CsKeyXmlParser().parse(context.getResources().openRawResource(R.raw.cskey_db), 0));

        BluetoothDevice device = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55");
        manager.connect(device, listener);
        // The GATT that connect opened on this device is the first and only one recorded by its
        // shadow.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService bootloader = new BluetoothGattService(BtSmartService.BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // d028 is added first, so getCharacteristics().get(0) below is data transfer and get(1) is
        // transfer control (d029).
        bootloader.addCharacteristic(characteristic("d028"));
        bootloader.addCharacteristic(characteristic("d029"));
        shadowOf(gatt).addDiscoverableService(bootloader);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Runs the posted connection and discovery callbacks so the manager knows the bootloader
        // service before image data is set.
        ShadowLooper.idleMainLooper();

        // The keys must fit in the image.
        assertFalse(manager.setImageData(new byte[5], "06:05:04:03:02:01", 0x1234, null, null));

        byte[] image = new byte[50];
        Arrays.fill(image, (byte) 0x55);
        assertTrue(manager.setImageData(image, "06:05:04:03:02:01", 0x1234, null, null));
        // Sends only the first chunk; each later chunk needs an acknowledgement of the one before.
        manager.sendNextImageChunk();

        // The address is sent last byte first, at its offset (2), then the crystal trim (8).
        byte[] first = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(20, first.length);
        // Traced with a 50-byte image: bytes 0-1 keep 0x55, and "06:05:04:03:02:01" is written
        // reversed as 1..6 at offsets 2-7. Trim 0x1234 goes low byte first as 0x34, 0x12 at
        // offsets 8-9, and byte 10 is 0x55 again.
        assertArrayEquals(new byte[]{0x55, 0x55, 1, 2, 3, 4, 5, 6, 0x34, 0x12, 0x55}, Arrays.copyOf(first, 11));

        // The bootloader acknowledges each write; the next chunk follows 50 ms later.
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        BluetoothGattCharacteristic dataTransfer = bootloader.getCharacteristics().get(0);
        // Caps the acknowledgements at ten so a transfer that never completes fails the assertion
        // below instead of looping forever.
        for (int i = 0; i < 10 && !Arrays.equals(new byte[]{4}, shadowOf(gatt).getLatestWrittenBytes()); i++) {
            callback.onCharacteristicWrite(gatt, dataTransfer, BluetoothGatt.GATT_SUCCESS);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Then the transfer control is set to complete (4), and acknowledged.
        assertArrayEquals(new byte[]{4}, shadowOf(gatt).getLatestWrittenBytes());
        callback.onCharacteristicWrite(gatt, bootloader.getCharacteristics().get(1), BluetoothGatt.GATT_SUCCESS);
        ShadowLooper.idleMainLooper();

        // 50 bytes in 20-byte chunks give 20/50=40, 40/50=80 and 50/50=100 percent, and then 100
        // is reported once more.
        assertEquals(Arrays.asList(40, 80, 100, 100), progress);
        assertEquals(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE, states.get(states.size() - 1));
    }

    private static BluetoothGattCharacteristic characteristic(String shortId) {
        // Expands a 16-bit short id into the fixed base UUID, writable and notifiable, as the
        // bootloader's characteristics are.
        return new BluetoothGattCharacteristic(UUID.fromString("0000" + shortId + "-d102-11e1-9b23-00025b00a5a5"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /**
     * Only progress percentages and states are recorded; every other callback is ignored.
     */
    private final IOtaMessageListener listener = new IOtaMessageListener() {
        public void onOtaProgressUpdate(int percent, int sent, int total) { progress.add(percent); }
        public void onOtaStateUpdate(State.OtaState otaState) { states.add(otaState); }
        public void onConnectionStateUpdate(int msgId) { }
        public void onBondStateUpdate(int msgId) { }
        public void onCsrOtaVersionUpdate(String version) { }
        public void onIdentityRootUpdate(String root) { }
        public void onEncryptionRootUpdate(String root) { }
        public void onBtAddressUpdate(String btaddress) { }
        public void onOtaMessageUpdate(int msg) { }
        public void onCrystalTrimUpdate(int msg) { }
        public void onCsBlockData(byte[] buffer) { }
        public void onOtaTransferControlStatus(short status) { }
        public void onSoftwareVersionUpdate(String version) { }
        public void onBootloaderVersionUpdate(String version) { }
        public void onApplicationVersionUpdate(String version) { }
        public void onOtauStarted() { }
        public void onOtauEnabled(boolean enabled) { }
    };
}
