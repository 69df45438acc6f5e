package com.alvafen.app.device.details;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.group.MembersFragment;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.SceneMember;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.cloud.CloudStandIn;

/**
 * The start of the lighting jobs: an account whose location holds a colour lamp, a fan, a
 * hue-and-white bulb and a group (pushed to the cloud stand-in as another install of the app pushes them), signed in from
 * the app's start; a bridge advertises over Robolectric's Bluetooth shadows and the selected
 * gateway (GenymotionServiceGateway) connects. Commands are read where they reach that gateway,
 * through a proxy that answers, as the device would, the callbacks the simulator leaves unanswered.
 */
public abstract class LightingJobs {

    static final int LAMP = 32897;
    static final int FAN = 32898;
    static final int BULB = 32899;
    static final int GROUP = 256;
    static final int SHELF = 32900;
    static final int PORCH = 32901;
    private static int accounts;

    protected static CloudStandIn cloud;
    protected String token;
    protected DashboardActivity_ dashboard;
    private boolean dashboardCovered;
    /** Each command that reached the selected gateway: its name and arguments. */
    protected final List<String> sent = new ArrayList<String>();
    /** Answers in the device's stead, by command name: they get the arguments and return the result. */
    protected final Map<String, Answer> answers = new HashMap<String, Answer>();

    interface Answer {
        Object answer(Object[] args) throws Exception;
    }

    @BeforeClass
    public static void cloud() throws Exception {
        cloud = AppHarness.cloud();
        cloud.loadProducts(Paths.get(LightingJobs.class.getResource("products.json").toURI()));
    }

    @AfterClass
    public static void leaveTheJvmAsFound() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @After
    public void reset() {
        // The bound changes service syncs on its own timer, which would outlive this test.
        if (AviOnApplication.getInstance().getChangesService() != null) {
            AviOnApplication.getInstance().getChangesService().stopSyncAndAbort();
        }
        AppHarness.reset();
    }

    /** Signs in from the start to the dashboard, with the bridge reached and the gateway recorded. */
    protected DashboardActivity_ signIn() throws Exception {
        return signIn("");
    }

    /** Likewise, with more changes (",{...}") pushed to the account first. */
    protected DashboardActivity_ signIn(String moreChanges) throws Exception {
        String email = "i9.ana" + ++accounts + "@example.org";
        token = AppHarness.account(email, "lights123", 501);
        AppHarness.http("POST", "/changes", token, "{\"updated_at\":0,\"changes\":["
                + device(LAMP, "Lamp", 210, 55) + "," + device(FAN, "Fan", 220, 56) + "," + device(BULB, "Bulb", 230, 57) + ","
                + "{\"action\":\"create\",\"type_of_object\":\"group\",\"location_avid\":501,\"data\":{\"avid\":" + GROUP
                + ",\"name\":\"Living\",\"devices\":[" + LAMP + "]}}" + moreChanges + "]}");
        AviOnApplication app = AviOnApplication.getInstance();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        AppHarness.signIn(email, "lights123");
        for (Activity screen : AppHarness.screens) {
            if (screen instanceof DashboardActivity_) {
                dashboard = (DashboardActivity_) screen;
            }
        }
        assertNotNull(AppHarness.screens.toString(), dashboard);
        // The bridge advertises: the app's scan finds it and the selected gateway connects.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -50, 0));
        }
        AppHarness.idle();
        assertTrue("bridge connected", app.getBLEService().isMeshActive());
        // Each call on the selected gateway is read as it passes on to it; ANSWERS answer in the device's stead.
        AppHarness.recordGateway(sent, (method, args) -> {
            if (!answers.containsKey(method)) {
                return false;
            }
            answers.get(method).answer(args);
            return true;
        });
        return dashboard;
    }

    private static String device(int avid, String name, int product, int mac) {
        return "{\"action\":\"create\",\"type_of_object\":\"device\",\"location_avid\":501,\"data\":{\"avid\":" + avid
                + ",\"name\":\"" + name + "\",\"product_code\":" + product + ",\"vendor_code\":1,\"mac_address\":\"00:11:22:33:44:"
                + mac + "\"}}";
    }

    /** Opens the drawer's entry (1 devices, 2 groups, 3 scenes) and returns the list's row showing the name, scrolled to. */
    protected View row(int drawerEntry, String name) {
        if (dashboardCovered) {
            // Back on the dashboard, as Android brings it forward again.
            android.app.Instrumentation android = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
            android.callActivityOnRestart(dashboard);
            android.callActivityOnStart(dashboard);
            android.callActivityOnResume(dashboard);
            dashboardCovered = false;
            AppHarness.idle();
        }
        shadowOf((ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(drawerEntry);
        AppHarness.idle();
        RecyclerView list = dashboard.findViewById(R.id.list_device_view);
        List<String> shown = new ArrayList<String>();
        // The rows come once the session's items are loaded in the background.
        for (int pass = 0; pass < 50; pass++) {
            shown.clear();
            for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                // Once the list settles, each row shows (its text, its quick actions) the item it is bound to.
                list.scrollToPosition(position);
                AppHarness.idle();
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView label = list.getChildAt(i).findViewById(R.id.item_device_label);
                    shown.add(label.getText().toString());
                    if (name.equals(label.getText().toString())) {
                        return list.getChildAt(i);
                    }
                }
            }
            AppHarness.idle();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        throw new AssertionError(name + " not in " + shown);
    }

    /** Opens the row's quick actions (a long press) and presses one; returns the screen it opens. */
    protected Activity quickAction(int drawerEntry, String name, int action) {
        View row = row(drawerEntry, name);
        row.performLongClick();
        AppHarness.idle();
        row.findViewById(action).performClick();
        AppHarness.idle();
        Activity next = AppHarness.next();
        if (next != null) {
            // The screen opened covers the dashboard: Android pauses and stops it.
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(dashboard);
            dashboardCovered = true;
        }
        return next == null ? dashboard : next;
    }

    protected OperableItem item(int aviId) {
        for (OperableItem item : AviOnSession_.getInstance_(AviOnApplication.getInstance()).getOperableItems()) {
            if (item.getAviId() == aviId) {
                return item;
            }
        }
        throw new AssertionError("no item " + aviId);
    }

    /** A drag of the seek bar to the value, as the user's finger makes it. */
    protected static void drag(android.widget.SeekBar bar, int value) {
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
        AppHarness.idle();
    }

    /** Types into the shown dialog's text box and presses its positive button. */
    protected static void answerDialog(String text) {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.widget.EditText input = firstEditText(shown.get(i).getWindow().getDecorView());
            if (shown.get(i).isShowing() && input != null) {
                input.setText(text);
                ((android.app.AlertDialog) shown.get(i)).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                AppHarness.idle();
                return;
            }
        }
        StringBuilder texts = new StringBuilder();
        for (android.app.Dialog dialog : shown) {
            texts.append(dialog.isShowing()).append(texts(dialog.getWindow().getDecorView()));
        }
        throw new AssertionError("no dialog asks for a text: " + texts);
    }

    /** The texts shown under the view, each in brackets. */
    protected static String texts(View view) {
        String texts = view instanceof TextView ? "[" + ((TextView) view).getText() + "]" : "";
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            texts += texts(((android.view.ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    private static android.widget.EditText firstEditText(View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The last command that reached the gateway. */
    protected String last() {
        return sent.isEmpty() ? "(none)" : sent.get(sent.size() - 1);
    }

    protected void acknowledgeGroupChanges() {
        // The lights acknowledge their group change, and the mesh reports the group updated, as a device does.
        Answer acknowledge = args -> {
            ((MessageResponseCallback) args[2]).onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
                    MessageResponseCode.SUCCESS);
            android.os.Bundle updated = new android.os.Bundle();
            updated.putInt("GROUP_ID", (Integer) args[0]);
            com.alvafen.app.ble.BluetoothLeServiceAction.ON_GROUP_UPDATED.send(updated);
            return null;
        };
        answers.put("addDevicesToGroup", acknowledge);
        answers.put("removeDevicesFromGroup", acknowledge);
    }

    /** Long-presses the item's cell on one pager and drops it on the other, as a finger does. */
    protected void drag(Activity screen, String name, int fromPager, int toPager) throws Exception {
        ViewPager from = screen.findViewById(fromPager);
        layout(screen);
        GridView grid = null;
        int position = -1;
        for (GridView candidate : grids(from, new java.util.ArrayList<GridView>())) {
            for (int i = 0; i < candidate.getCount(); i++) {
                if (name.equals(((com.alvafen.app.group.GridMemberItem) candidate.getAdapter().getItem(i)).getTitle())) {
                    grid = candidate;
                    position = i;
                }
            }
        }
        assertTrue(name + " not on the pager", grid != null);
        // The finger scrolls the grid to the cell first.
        grid.setSelection(position);
        layout(screen);
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, grid.getItemIdAtPosition(position));
        ClipData data = ClipData.newIntent("", new Intent().putExtra(MembersFragment.BROADCAST_DRAG_UNIT,
                ((com.alvafen.app.group.GridMemberItem) grid.getAdapter().getItem(position)).getItemLocator()));
        View to = screen.findViewById(toPager);
        Object listenerInfo = field(View.class, "mListenerInfo").get(to);
        View.OnDragListener listener = (View.OnDragListener) field(listenerInfo.getClass(), "mOnDragListener").get(listenerInfo);
        listener.onDrag(to, dragEvent(DragEvent.ACTION_DROP, data));
        listener.onDrag(to, dragEvent(DragEvent.ACTION_DRAG_ENDED, data));
        AppHarness.idle();
    }

    protected static DragEvent dragEvent(int action, ClipData data) throws Exception {
        Method obtain = null;
        for (Method method : DragEvent.class.getDeclaredMethods()) {
            if (method.getName().equals("obtain") && (obtain == null || method.getParameterCount() > obtain.getParameterCount())) {
                obtain = method;
            }
        }
        Object[] args = new Object[obtain.getParameterCount()];
        Class<?>[] types = obtain.getParameterTypes();
        boolean actionSet = false;
        for (int i = 0; i < args.length; i++) {
            if (types[i] == int.class) {
                args[i] = actionSet ? 0 : action;
                actionSet = true;
            } else if (types[i] == float.class) {
                args[i] = 0f;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == ClipData.class) {
                args[i] = data;
            } else if (types[i] == ClipDescription.class) {
                args[i] = data.getDescription();
            }
        }
        obtain.setAccessible(true);
        return (DragEvent) obtain.invoke(null, args);
    }

    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static void layout(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    protected static java.util.List<GridView> grids(View view, java.util.List<GridView> found) {
        if (view instanceof GridView) {
            found.add((GridView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            grids(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** On the chooser of groups or scenes shown: the new one's name typed, then its add button; returns the members screen. */
    protected Activity named(String name) {
        android.app.Dialog chooser = ((android.app.DialogFragment) dashboard.getFragmentManager().findFragmentByTag("MembersRunner")).getDialog();
        ((android.widget.EditText) chooser.findViewById(R.id.item_new_name)).setText(name);
        return AppHarness.click(dashboard, chooser.findViewById(R.id.edit_button));
    }

    /** A light on scene-capable firmware holding the schedules, as another install of the app pushes it. */
    protected static String light(int avid, String name, int mac, int... schedules) {
        return ",{\"action\":\"create\",\"type_of_object\":\"device\",\"location_avid\":501,\"data\":{\"avid\":" + avid
                + ",\"name\":\"" + name + "\",\"product_code\":210,\"vendor_code\":1,\"mac_address\":\"00:11:22:33:44:"
                + mac + "\",\"versions\":[\"2.1.0\"],\"schedules\":" + Arrays.toString(schedules) + "}}";
    }

    protected static Object acknowledge(List<String> scenes, String scene, Object callback) {
        scenes.add(scene);
        ((MessageResponseCallback) callback).onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
                MessageResponseCode.SUCCESS);
        return null;
    }

    /** Each member's light and level, in name order. */
    protected static String levels(List<SceneMember> members) {
        List<String> levels = new ArrayList<String>();
        for (SceneMember member : members) {
            levels.add(member.getOperableItem().getName() + " " + member.getState().get("DIMMING"));
        }
        Collections.sort(levels);
        return levels.toString();
    }

    /** A scene member of the light at the level, as the cloud keeps it. */
    protected static String member(int avid, int level) {
        return "\"payload\":[" + level + "]},{\"feature\":\"rgb\",\"payload\":[0,255,255,0]}],\"type\":\"device\",\"avid\":" + avid;
    }

    /** Waits (bounded) until the cloud holds each of the parts. */
    protected void cloudHolds(String... parts) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        String changes;
        while (!Arrays.stream(parts).allMatch((changes = AppHarness.http("GET", "/changes?updated_at=0", token, null))::contains)) {
            assertTrue(changes, System.currentTimeMillis() < end);
            Thread.sleep(200);
            AppHarness.idle();
        }
    }
}
