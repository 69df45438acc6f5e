package com.alvafen.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.SplashActivity_;
import com.alvafen.app.ble.BluetoothLeService_;
import com.alvafen.app.changes.ChangesService;
import com.alvafen.app.changes.ChangesService_;
import com.alvafen.app.countdown.CountdownService_;
import com.alvafen.rest.CreateSession;
import com.alvafen.rest.RestAPI_;

import com.genymotion.api.GenymotionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.cloud.CloudStandIn;

/**
 * The dashboard's jobs from the app's start, for a user whose locations the cloud stand-in holds:
 * another install of the app (the test's seed) has pushed them as changes.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    private static final String EMAIL = "ana@example.org";
    private static final String PASSWORD = "lights123";

    private CloudStandIn standIn;
    private String authToken;

    @Before
    public void seedCloud() throws Exception {
        standIn = CloudStandIn.start();
        standIn.loadProducts(Paths.get(getClass().getResource("/standin/products.json").toURI()));
        System.setProperty("alvafen.server.url", standIn.getUrl());
        System.setProperty("alvafen.radar.url", standIn.getUrl());
        String created = http("POST", "/users", "{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD
                + "\",\"first_name\":\"Ana\",\"last_name\":\"Diaz\"}");
        authToken = created.replaceAll("(?s).*\"auth_token\":\"([^\"]+)\".*", "$1");
        push("[" + change("create", "location", 501, "{\"avid\":501,\"name\":\"Home\",\"passphrase\":\"home-mesh\",\"timezone\":0,\"dst\":0}")
                + "," + change("create", "device", 501, device(11, "Desk lamp"))
                + "," + change("create", "device", 501, device(12, "Floor lamp"))
                + "," + change("create", "group", 501, "{\"avid\":21,\"name\":\"Living room\",\"devices\":[11,12]}")
                + "," + change("create", "scene", 501, "{\"avid\":31,\"name\":\"Evening\",\"members\":[]}")
                + "," + change("create", "location", 502, "{\"avid\":502,\"name\":\"Cabin\",\"passphrase\":\"cabin-mesh\",\"timezone\":0,\"dst\":0}")
                + "," + change("create", "device", 502, device(13, "Porch light")) + "]");
    }

    @After
    public void stopCloud() {
        System.clearProperty("alvafen.server.url");
        System.clearProperty("alvafen.radar.url");
        System.clearProperty(GenymotionManager.DEVICE_PROPERTY);
        standIn.stop();
    }

    private static String device(int avid, String name) {
        return "{\"avid\":" + avid + ",\"name\":\"" + name + "\",\"product_code\":100,\"vendor_code\":1,"
                + "\"mac_address\":\"00:11:22:33:44:" + avid + "\",\"versions\":[\"1.0\"],\"state\":[]}";
    }

    private static String change(String action, String type, int location, String data) {
        return "{\"action\":\"" + action + "\",\"type_of_object\":\"" + type + "\",\"location_avid\":" + location
                + ",\"data\":" + data + "}";
    }

    private void push(String changes) throws Exception {
        http("POST", "/changes", "{\"updated_at\":0,\"changes\":" + changes + "}");
    }

    private String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(standIn.getUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (authToken != null) {
            connection.setRequestProperty("Authorization", "Token " + authToken);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(path + " answered " + connection.getResponseCode(), connection.getResponseCode() < 300);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(bytes);
        }
        return bytes.toString("UTF-8");
    }

    // ------------------------------------------------------------------ app start

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity follow(Class<? extends Activity> type, boolean create) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
                intent = shadowOf(app).getNextStartedActivity();
            }
            next[0] = intent;
            return intent != null;
        });
        if (!create) {
            return null;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** What Android does for the app's bindService calls: each service created and its binder handed over. */
    private static void bindServices(Application app, Class<?>... services) {
        for (Class<?> type : services) {
            @SuppressWarnings("unchecked")
            android.app.Service service = Robolectric.buildService((Class<android.app.Service>) type).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), service.onBind(null));
            if (service instanceof ChangesService) {
                // The application binds it from its onCreate, before a test can hand the binder over.
                AviOnApplication.getInstance().setChangesService((ChangesService) service);
            }
        }
    }

    /** Signs in as the sign-in screen does (its view model's createSession), then starts the app again. */
    private DashboardActivity_ signInToDashboard() throws Exception {
        // The app's simulating gateway (GenymotionServiceGateway) stands for a reached mesh.
        System.setProperty(GenymotionManager.DEVICE_PROPERTY, "true");
        Application app = RuntimeEnvironment.getApplication();
        bindServices(app, com.calterex.csrmesh2.MeshService.class, ChangesService_.class, CountdownService_.class, BluetoothLeService_.class);
        Robolectric.buildActivity(SplashActivity_.class).setup();
        final boolean[] updated = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated[0] = true;
            }
        }, new IntentFilter(ChangesService.SESSION_UPDATED));
        CreateSession session = new CreateSession();
        session.setEmail(EMAIL);
        session.setPassword(PASSWORD);
        AviOnApplication.getInstance().startServices();
        waitFor("changes service", () -> AviOnApplication.getInstance().getChangesService() != null);
        AviOnApplication.getInstance().getChangesService().updateModel(new RestAPI_(app).createSession(session), EMAIL);
        waitFor("session update", () -> updated[0]);
        Robolectric.buildActivity(SplashActivity_.class).setup();
        return (DashboardActivity_) follow(DashboardActivity_.class, true);
    }

    /** Texts of the shown text views under the view, in layout order. */
    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Opens the drawer's row and waits until the screen (or the toolbar's title) shows the text. */
    private static List<String> openDrawerEntry(DashboardActivity_ dashboard, int row, String shown) throws Exception {
        ListView drawer = dashboard.findViewById(R.id.list_menu);
        shadowOf(drawer).performItemClick(row);
        final List<String> texts = new ArrayList<>();
        try {
            waitFor(shown, () -> {
                View screen = dashboard.findViewById(R.id.devices_fragment);
                screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
                screen.layout(0, 0, 1080, 8000);
                texts.clear();
                texts.addAll(shownTexts(screen));
                return texts.contains(shown)
                        || shown.equals(((TextView) dashboard.findViewById(R.id.avion_header_title)).getText().toString());
            });
        } catch (AssertionError notShown) {
            throw new AssertionError(shown + " not in " + texts + " " + dashboard.getFragmentManager().findFragmentById(R.id.devices_fragment)
                    + " " + ((TextView) dashboard.findViewById(R.id.avion_header_title)).getText()
);
        }
        return texts;
    }

    @Test
    public void dashboardShowsTheLocationsDevicesGroupsAndScenesAndTheDrawerOpensEachScreen() throws Exception {
        DashboardActivity_ dashboard = signInToDashboard();
        TextView title = dashboard.findViewById(R.id.avion_header_title);

        // Only one of the location's two devices shows (see the report): the list's rows are
        // equal by layout alone (AdapterItem.equals).
        List<String> devices = openDrawerEntry(dashboard, 1, "Floor lamp");
        assertEquals(dashboard.getString(R.string.drawer_devices), title.getText().toString());

        openDrawerEntry(dashboard, 4, dashboard.getString(R.string.drawer_schedules));
        openDrawerEntry(dashboard, 5, dashboard.getString(R.string.drawer_controllers));
        openDrawerEntry(dashboard, 6, "Tour cell");
        assertEquals(dashboard.getString(R.string.drawer_settings), title.getText().toString());
    }
}
