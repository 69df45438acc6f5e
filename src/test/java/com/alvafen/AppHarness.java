package com.alvafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvafen.app.SplashActivity_;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import standin.cloud.CloudStandIn;

/**
 * Shared start for job tests, run as a phone runs the app (Robolectric builds the manifest's
 * Application before each test). In a {@code @RunWith(RobolectricTestRunner.class)} class:
 * <pre>
 *   &#64;BeforeClass public static void cloud() throws IOException { AppHarness.cloud(); }  // before the Application
 *   &#64;After public void reset() { AppHarness.reset(); }    // next test starts as a fresh install
 *   Activity screen = AppHarness.start();                      // SplashActivity_ to the screen it opens
 *   screen = AppHarness.signUp("ana@example.org", "lights123"); // sign-up through LoginRegisterActivity_
 *   AppHarness.account("bo@example.org", "lights123", 501);      // an account whose location 501 the cloud holds,
 *   AppHarness.bluetooth();                                     // before the start: Bluetooth on, location allowed
 *   screen = AppHarness.signIn("bo@example.org", "lights123");  // signed in through LoginRegisterActivity_: dashboard
 *   AppHarness.bridge("00:11:22:33:44:55");                     // a bridge advertises; true once the mesh is reached
 *   DashboardActivity_ dashboard = AppHarness.screen(DashboardActivity_.class); // the one under the tour
 *   screen = AppHarness.click(screen, R.id.some_button);        // the screen shown afterwards
 *   AppHarness.savePng(screen, "dashboard");                    // target/dashboard.png (needs GraphicsMode NATIVE)
 * </pre>
 * AndroidAnnotations' {@code @Background} tasks run on real threads; {@link #idle()} runs the main
 * looper until they and the looper are done. As on a phone, a screen that finished is closed (paused,
 * stopped, destroyed) once the next one shows, and start() closes the screens still shown.
 * {@code -Dgenymotion.device=true} selects the app's simulating gateway unless the caller set that
 * property first; bound services are created for real
 * ({@code robolectric.bindRealServices}). A phone whose Bluetooth is on ({@link #bluetooth()}) scans
 * for a bridge; {@link #bridge(String)} makes one advertise, and the gateway connects: the mesh is reached.
 */
public final class AppHarness {

    private static final long TIMEOUT_MILLIS = 90000;
    /** How far idle() moves the clock for posts the app delays. */
    private static final long DELAY_MILLIS = 1000;

    /** The activities opened since the last start(), in order. */
    public static final List<Class<?>> opened = new ArrayList<>();
    /** The activities built since the last start(), in order (the dashboard under the tour, ...). */
    public static final List<Activity> screens = new ArrayList<>();

    /** The built screens not yet closed. */
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    private static CloudStandIn standIn;
    private static TrackingExecutor executor;

    private AppHarness() {
    }

    /** The cloud stand-in the app talks to, started once; call it from {@code @BeforeClass}. */
    public static CloudStandIn cloud() throws IOException {
        if (standIn == null) {
            standIn = CloudStandIn.start();
        }
        System.setProperty("alvafen.server.url", standIn.getUrl());
        System.setProperty("alvafen.radar.url", standIn.getUrl());
        if (System.getProperty("genymotion.device") == null) {
            System.setProperty("genymotion.device", "true");
        }
        // bindService creates the service and hands its binder over, as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
        trackBackgroundTasks();
        resetSingletons();
        return standIn;
    }

    /**
     * Stops the background tasks and the changes service's sync timer, undoes the stand-in's
     * verification settings and forgets the app's singletons: the next start is a fresh install.
     */
    public static void reset() {
        com.alvafen.app.AviOnApplication app = com.alvafen.app.AviOnApplication.getInstance();
        if (app != null && app.getChangesService() != null) {
            app.getChangesService().stopSync();
        }
        standIn.setEmailVerification(System.getProperty("standin.email.verification", "no"));
        standIn.setPhoneVerification(System.getProperty("standin.phone.verification", "no"));
        executor.shutdownNow();
        shown.clear();
        trackBackgroundTasks();
        resetSingletons();
    }

    /**
     * Closes the screens shown, launches SplashActivity_ on a phone that has its Android id, and returns the screen
     * it leads to once everything settles.
     */
    public static Activity start() {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5a1e0c3d9b7f2468");
        opened.clear();
        screens.clear();
        for (ActivityController<? extends Activity> controller : shown) {
            controller.pause().stop().destroy();
        }
        shown.clear();
        ActivityController<SplashActivity_> controller = Robolectric.buildActivity(SplashActivity_.class).setup();
        shown.add(controller);
        Activity splash = controller.get();
        idle();
        Activity next = next();
        return next == null ? splash : next;
    }

    /** Signs a new user up from the start (a fresh install) on the sign-in screen, and returns the screen reached. */
    public static Activity signUp(String email, String password) {
        Activity login = start();
        click(login, R.id.sign_up_link);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        type(login, R.id.first_name, "Test");
        type(login, R.id.last_name, "User");
        ((android.widget.Checkable) login.findViewById(R.id.terms_and_condition_switch)).setChecked(true);
        return click(login, R.id.sign_up_link);
    }

    /**
     * Creates an account in the stand-in and puts location AVID ("Home", with a mesh passphrase) in place of the
     * first location the cloud gave it, as another install of the app would have (the app itself never creates a
     * location); returns its token.
     */
    public static String account(String email, String password, int avid) throws IOException {
        String created = http("POST", "/users", null, "{\"email\":\"" + email + "\",\"password\":\"" + password
                + "\",\"first_name\":\"Test\",\"last_name\":\"User\"}");
        String token = created.replaceAll("(?s).*\"auth_token\":\"([^\"]+)\".*", "$1");
        String given = created.replaceAll("(?s).*\"current_location\":(\\d+).*", "$1");
        http("POST", "/changes", token, "{\"updated_at\":0,\"changes\":[{\"action\":\"delete\",\"type_of_object\":"
                + "\"location\",\"location_avid\":" + given + "},{\"action\":\"create\",\"type_of_object\":"
                + "\"location\",\"location_avid\":" + avid + ",\"data\":{\"avid\":" + avid + ",\"name\":\"Home\","
                + "\"passphrase\":\"mesh-" + avid + "\",\"timezone\":0,\"dst\":0}}]}");
        return token;
    }

    /** A request to the stand-in as another client would send it; returns the answer's body. */
    public static String http(String method, String path, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(standIn.getUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() >= 300) {
            throw new IOException(method + " " + path + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs an existing user in from the start screen (a fresh install), and returns the screen reached. */
    public static Activity signIn(String email, String password) {
        Activity login = start();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        return click(login, R.id.sign_in_button);
    }

    /** The phone has Bluetooth LE, switched on, and the user allowed location; call before start(). */
    public static void bluetooth() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** A bridge of this MAC address advertises to the app's running scans; true once the mesh is reached. */
    public static boolean bridge(String mac) {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        for (android.bluetooth.le.ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new android.bluetooth.le.ScanResult(adapter.getRemoteDevice(mac), null, -50, 0));
        }
        idle();
        return com.alvafen.app.AviOnApplication.getInstance().isMeshActive();
    }

    /** A device's side of a gateway call: true when it answered in the gateway's stead, false to pass the call on. */
    public interface Device {
        boolean answer(String method, Object[] args) throws Exception;
    }

    /**
     * Wraps the gateway of the connected bridge: each call is added to SENT as "name [args]", then answered by
     * DEVICE or passed on to the gateway.
     */
    public static void recordGateway(List<String> sent, Device device) throws Exception {
        Object bridge = field(field(com.alvafen.app.AviOnApplication.getInstance().getBLEService(), "bridgeController"), "bleBridge");
        Field gatewayField = com.alvafen.app.ble.Bridge.BLEBridge.class.getDeclaredField("mMeshGateway");
        gatewayField.setAccessible(true);
        Object gateway = gatewayField.get(bridge);
        gatewayField.set(bridge, java.lang.reflect.Proxy.newProxyInstance(AppHarness.class.getClassLoader(),
                new Class<?>[] {com.alvafen.app.ble.BluetoothLeServiceGateway.class}, (proxy, method, args) -> {
                    sent.add(method.getName() + " " + (args == null ? "" : java.util.Arrays.toString(args)));
                    if (device.answer(method.getName(), args)) {
                        return null;
                    }
                    try {
                        return method.invoke(gateway, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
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

    /** The last screen of this type built since the last start(). */
    public static <T extends Activity> T screen(Class<T> type) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (type.isInstance(screens.get(i))) {
                return type.cast(screens.get(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " among " + opened);
    }

    /** Types into the EditText with this id (or the first one inside it). */
    public static void type(Activity activity, int id, String text) {
        editText(activity.findViewById(id)).setText(text);
    }

    /** Clicks the view with this id; returns the activity started as a result, or this one. */
    public static Activity click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on " + activity);
        }
        return click(activity, view);
    }

    /** Clicks the view (a list row's, ...); returns the activity started as a result, or this one. */
    public static Activity click(Activity activity, View view) {
        view.performClick();
        idle();
        Activity next = next();
        return next == null ? activity : next;
    }

    /** Builds the activity most recently started (by an activity or the application), or null. */
    public static Activity next() {
        Intent intent = null;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = started;
        }
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        // As on a phone, a screen the manifest does not declare does not open.
        if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) == null) {
            throw new AssertionError("no activity declared for " + intent);
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            opened.add(type);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            screens.add(activity);
            closeFinished();
            shown.add(controller);
            idle();
            Activity further = next();
            return further == null ? activity : further;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** As Android does once the next screen shows: a screen that finished is paused, stopped and destroyed. */
    private static void closeFinished() {
        for (java.util.Iterator<ActivityController<? extends Activity>> it = shown.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                it.remove();
                controller.pause().stop().destroy();
            }
        }
    }

    /** Runs the main looper and waits for the background tasks until neither has work left. */
    public static void idle() {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        long advanced = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (executor.isQuiet() && shadowOf(Looper.getMainLooper()).isIdle()) {
                // Short delayed posts (a save 100 ms later, ...) run too; repeating polls stop the advance.
                java.time.Duration wait = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
                long delay = wait.toMillis() - android.os.SystemClock.uptimeMillis();
                if (delay <= 0 || delay > DELAY_MILLIS || (advanced += delay) > DELAY_MILLIS) {
                    return;
                }
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(delay));
                continue;
            }
            if (System.currentTimeMillis() > deadline) {
                StringBuilder stacks = new StringBuilder();
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    if (thread.getKey().getName().startsWith("background")) {
                        stacks.append('\n').append(thread.getKey().getName());
                        for (StackTraceElement line : thread.getValue()) {
                            stacks.append("\n  at ").append(line);
                        }
                    }
                }
                throw new AssertionError("background tasks still running after " + TIMEOUT_MILLIS + " ms: "
                        + executor.tasks.values() + stacks);
            }
            executor.awaitOne(20);
        }
    }

    /** Draws the activity's window into target/NAME.png and returns the file. */
    public static File savePng(Activity activity, String name) throws IOException {
        return savePng(activity.getWindow(), name);
    }

    /** Draws the window (a screen's, a dialog's) into target/NAME.png and returns the file. */
    public static File savePng(android.view.Window window, String name) throws IOException {
        View decor = window.getDecorView();
        // Lays the window out now: the looper's frame that would do it may not have come yet.
        android.util.DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Holds each @Background task back until the returned gate is opened, as a phone's busy threads do. */
    public static java.util.concurrent.CountDownLatch holdBackground() {
        executor.gate = new java.util.concurrent.CountDownLatch(1);
        return executor.gate;
    }

    private static void trackBackgroundTasks() {
        executor = new TrackingExecutor();
        BackgroundExecutor.setExecutor(executor);
    }

    /**
     * Clears the changes each item awaits, each AndroidAnnotations singleton ({@code instance_} of the _ classes), the signed-in User, and
     * the libraries' shared instances (event bus, local broadcasts, permission requests): the screens an
     * earlier test left hear nothing of the next one.
     */
    private static void resetSingletons() {
        File root = new File("target/classes");
        resetSingletons(root, new File(root, "com/alvafen"));
        // The changes each item awaits are forgotten in place: a new listener would replace its map under a running thread.
        com.alvafen.app.changes.ChangesListener.getInstance().clear();
        String[][] singletons = {{"com.alvafen.domain.User", "SINGLETON"}, {"de.greenrobot.event.EventBus", "defaultInstance"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"}, {"com.karumi.dexter.Dexter", "instance"}};
        for (String[] singleton : singletons) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void resetSingletons(File root, File directory) {
        File[] files = directory.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String path = file.getPath().substring(root.getPath().length() + 1);
            if (file.isDirectory()) {
                resetSingletons(root, file);
            } else if (path.endsWith("_.class")) {
                try {
                    Class<?> type = Class.forName(path.replace(".class", "").replace(File.separatorChar, '.'), false,
                            AppHarness.class.getClassLoader());
                    Field instance = type.getDeclaredField("instance_");
                    if (Modifier.isStatic(instance.getModifiers())) {
                        instance.setAccessible(true);
                        instance.set(null, null);
                    }
                } catch (NoSuchFieldException | ClassNotFoundException | NoClassDefFoundError ignored) {
                    // not a singleton bean
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The executor of @Background tasks: remembers each task until it is done or cancelled. */
    private static final class TrackingExecutor extends ScheduledThreadPoolExecutor {
        private final Map<Future<?>, String> tasks = new ConcurrentHashMap<>();

        TrackingExecutor() {
            super(4, runnable -> new Thread(runnable, "background"));
        }

        @Override
        protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {
            tasks.put(task, runnable.getClass().getName());
            return task;
        }

        @Override
        protected synchronized void afterExecute(Runnable runnable, Throwable thrown) {
            notifyAll();
        }

        volatile java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(0);

        @Override
        protected void beforeExecute(Thread thread, Runnable runnable) {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        boolean isQuiet() {
            tasks.keySet().removeIf(Future::isDone);
            return tasks.isEmpty();
        }

        synchronized void awaitOne(long millis) {
            try {
                wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
