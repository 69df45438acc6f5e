package com.alvafen.app.device.details;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.BluetoothLeService_;
import com.alvafen.app.changes.ChangesService_;
import com.alvafen.app.countdown.CountdownService_;
import com.alvafen.domain.OperableItem;
import com.alvafen.rest.CreateSession;
import com.alvafen.rest.CreateUser;
import com.alvafen.rest.RestAPI_;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.cloud.CloudStandIn;

/**
 * A minimal start until the shared harness lands: an account with a location, a colour lamp, a fan
 * and a group, made as another install of the app makes them (changes pushed to the cloud
 * stand-in); the app signs in as its login screen does, its services run, a bridge advertises over
 * Robolectric's Bluetooth shadows and the selected gateway (GenymotionServiceGateway, as
 * genymotion.device=true says) connects. Commands are read where they reach that gateway.
 */
public abstract class LightingJobs {

    static final int LAMP = 32897;
    static final int FAN = 32898;
    static final int GROUP = 256;

    protected CloudStandIn cloud;
    protected AviOnApplication app;
    /** Each command that reached the selected gateway: its name and arguments. */
    protected final List<String> sent = new ArrayList<String>();

    @Before
    public void startApp() throws Exception {
        cloud = CloudStandIn.start();
        cloud.loadProducts(Paths.get(LightingJobs.class.getResource("products.json").toURI()));
        System.setProperty("alvafen.server.url", cloud.getUrl());
        System.setProperty("alvafen.radar.url", cloud.getUrl());
        System.setProperty("genymotion.device", "true");
        app = AviOnApplication.getInstance();
        // The session bean is a static singleton: it still holds the Application of an earlier test.
        Field application = com.alvafen.app.AviOnSession.class.getDeclaredField("application");
        application.setAccessible(true);
        application.set(AviOnSession_.getInstance_(app), app);
        seedAccount();

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        Robolectric.buildService(BluetoothLeService_.class).create();
        app.setChangesService(Robolectric.buildService(ChangesService_.class).create().get());
        CountdownService_ countdown = Robolectric.buildService(CountdownService_.class).create().get();
        app.setCountdownService(countdown);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CountdownService_.class),
                new ComponentName(app, CountdownService_.class), countdown.onBind(null));
        app.startServices();

        CreateSession session = new CreateSession();
        session.setEmail("ana@example.org");
        session.setPassword("lights123");
        app.getChangesService().updateModel(new RestAPI_(app).createSession(session), "ana@example.org");
        for (int i = 0; i < 500 && AviOnSession_.getInstance_(app).getOperableItems().size() < 2; i++) {
            idle(10);
        }
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** The account, its location and what it holds, pushed as another install would push them. */
    private void seedAccount() throws Exception {
        CreateUser user = new CreateUser();
        user.setEmail("ana@example.org");
        user.setPassword("lights123");
        user.setFirstName("Ana");
        user.setLastName("Diaz");
        String token = new RestAPI_(app).createUser(user).getCredentials().getAuthToken();
        String changes = "{\"updated_at\":0,\"changes\":["
                + "{\"action\":\"create\",\"type_of_object\":\"location\",\"data\":{\"avid\":7,\"name\":\"Home\",\"passphrase\":\"mesh-pass\",\"latitude\":40.4,\"longitude\":-3.7}},"
                + "{\"action\":\"create\",\"type_of_object\":\"device\",\"location_avid\":7,\"data\":{\"avid\":" + LAMP + ",\"name\":\"Lamp\",\"product_code\":210,\"vendor_code\":1,\"mac_address\":\"00:11:22:33:44:55\"}},"
                + "{\"action\":\"create\",\"type_of_object\":\"device\",\"location_avid\":7,\"data\":{\"avid\":" + FAN + ",\"name\":\"Fan\",\"product_code\":220,\"vendor_code\":1,\"mac_address\":\"00:11:22:33:44:56\"}},"
                + "{\"action\":\"create\",\"type_of_object\":\"group\",\"location_avid\":7,\"data\":{\"avid\":256,\"name\":\"Living\",\"devices\":[" + LAMP + "]}}"
                + "]}";
        HttpURLConnection push = (HttpURLConnection) new URL(cloud.getUrl() + "/changes").openConnection();
        push.setRequestMethod("POST");
        push.setDoOutput(true);
        push.setRequestProperty("Authorization", "Token " + token);
        push.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = push.getOutputStream()) {
            out.write(changes.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(push.getResponseCode() == 200);
    }

    /** The bridge advertises; the app's scan finds it and the selected gateway connects. */
    protected void connectBridge() throws Exception {
        app.getBLEService().resume();
        idle(200);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -50, 0));
        }
        for (int i = 0; i < 300 && !app.getBLEService().isMeshActive(); i++) {
            idle(10);
        }
        assertTrue("bridge connected", app.getBLEService().isMeshActive());
        recordGateway();
    }

    /** Reads each call on the selected gateway as it passes on to it. */
    private void recordGateway() throws Exception {
        Object bridgeController = field(app.getBLEService(), "bridgeController");
        Object bridge = field(bridgeController, "bleBridge");
        Field gatewayField = com.alvafen.app.ble.Bridge.BLEBridge.class.getDeclaredField("mMeshGateway");
        gatewayField.setAccessible(true);
        final Object gateway = gatewayField.get(bridge);
        gatewayField.set(bridge, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BluetoothLeServiceGateway.class},
                (proxy, method, args) -> {
                    sent.add(method.getName() + " " + (args == null ? "" : Arrays.toString(args)));
                    try {
                        return method.invoke(gateway, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    protected OperableItem item(int aviId) {
        for (OperableItem item : AviOnSession_.getInstance_(app).getOperableItems()) {
            if (item.getAviId() == aviId) {
                return item;
            }
        }
        throw new AssertionError("no item " + aviId);
    }

    protected static void idle(int millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
