package com.alvafen.app.device.add;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeService_;
import com.alvafen.app.changes.ChangesService_;
import com.alvafen.app.countdown.CountdownService_;
import com.alvafen.app.device.test.SendTestMessageActivity_;
import com.alvafen.domain.User;
import com.alvafen.rest.CreateUser;
import com.alvafen.rest.RestAPI_;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;

/** Adding devices and the test-message tool, started with the intents the app's own screens build. */
@RunWith(RobolectricTestRunner.class)
public class DeviceToolsJobsTest {

    @BeforeClass
    public static void cloud() throws Exception {
        AppHarness.cloud().loadProducts(java.nio.file.Paths.get(
                DeviceToolsJobsTest.class.getResource("/standin/jobs12-products.json").toURI()));
    }

    @After
    public void reset() {
        AppHarness.reset();
        // A fresh install has no product fetch behind it yet.
        com.alvafen.persistence.ProductsManager.reset();
    }

    private static int accounts;

    /**
     * A user signed up as the app's sign-up does (the account service's answer handed to the changes
     * service), and the app's services bound as Android binds them.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChangesService_ changes = Robolectric.setupService(ChangesService_.class);
        changes.onStartCommand(null, 0, 1);
        CreateUser user = new CreateUser();
        String email = "ana" + (++accounts) + "@example.org";
        user.setEmail(email);
        user.setPassword("lights123");
        user.setFirstName("Ana");
        user.setLastName("Diaz");
        changes.updateModel(new RestAPI_(app).createUser(user), email);
        for (Class<?> service : new Class<?>[] {CountdownService_.class, BluetoothLeService_.class}) {
            @SuppressWarnings("unchecked")
            Service created = Robolectric.buildService((Class<Service>) service).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                    new ComponentName(app, service), created.onBind(null));
        }
        long end = System.currentTimeMillis() + 90000;
        while (!User.isAuthenticated() && System.currentTimeMillis() < end) {
            AppHarness.idle();
            Thread.sleep(50);
        }
        AviOnApplication.getInstance().startServices();
        AppHarness.idle();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHarness.idle();
        return activity;
    }

    @Test
    public void scanFindingNoDeviceShowsTheRetryMessage() throws Exception {
        Activity screen = open(AddNewDeviceActivity_.class,
                AddNewDeviceActivity_.intent(RuntimeEnvironment.getApplication()).get());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.finding).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppHarness.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.finding).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.retry).getVisibility());
    }

    @Test
    public void deviceFoundByTheScanIsListed() throws Exception {
        Activity screen = open(AddNewDeviceActivity_.class,
                AddNewDeviceActivity_.intent(RuntimeEnvironment.getApplication()).get());
        // What the mesh gateway broadcasts for an unclaimed device it hears.
        android.os.Bundle found = new android.os.Bundle();
        found.putParcelable("DEVICE_UUID", new android.os.ParcelUuid(new java.util.UUID(1, 2)));
        found.putInt("VENDOR", 1);
        found.putInt("PRODUCT_ID", 100);
        found.putString("MAC_ADDRESS", "00:11:22:33:44:55");
        com.alvafen.app.ble.BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.send(found);
        AppHarness.idle();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Dimmable bulb", ((com.alvafen.domain.Item) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void messageTypedOnTheHexKeyboardIsListed() throws Exception {
        Activity screen = open(SendTestMessageActivity_.class,
                SendTestMessageActivity_.intent(RuntimeEnvironment.getApplication()).deviceId(11).get());
        EditText message = screen.findViewById(R.id.messageToSend);
        message.requestFocus();
        KeyboardView keyboard = screen.findViewById(R.id.keyboardView);
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) listener.invoke(keyboard);
        for (char key : "0102030401".toCharArray()) {
            keys.onKey(key, new int[] {key});
        }
        assertEquals("0102030401", message.getText().toString());
        keys.onKey(-3, new int[] {-3});
        AppHarness.idle();
        ListView list = screen.findViewById(android.R.id.list);
        // The request and, with no mesh reachable, its failed reply.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void scanScreenAsksForTheLocationPermission() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        open(AddNewDeviceActivity_.class, AddNewDeviceActivity_.intent(RuntimeEnvironment.getApplication()).get());
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permission_msg_explanation_location),
                ((android.widget.TextView) explanation.findViewById(R.id.alertMessage)).getText().toString());
    }
}
