package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.group.MembersActivity_;
import com.alvafen.app.group.MembersFragment;
import com.alvafen.domain.Group;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Members of groups and scenes from the app's start: the quick actions open them; members are dragged in and out. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersJobsTest extends LightingJobs {

    /** The group's members screen, as the group row's quick actions open it. */
    private Activity membersScreen() {
        acknowledgeGroupChanges();
        Activity screen = quickAction(2, "Living", R.id.group_button);
        assertTrue(screen.toString(), screen instanceof MembersActivity_);
        return screen;
    }

    private void acknowledgeGroupChanges() {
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
    private void drag(Activity screen, String name, int fromPager, int toPager) throws Exception {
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

    private static DragEvent dragEvent(int action, ClipData data) throws Exception {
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

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void layout(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    private static java.util.List<GridView> grids(View view, java.util.List<GridView> found) {
        if (view instanceof GridView) {
            found.add((GridView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            grids(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void memberIsAddedThenAnotherRemoved() throws Exception {
        signIn();
        Activity screen = membersScreen();
        drag(screen, "Fan", R.id.notGroupPager, R.id.groupPager);
        shown(screen, "[Lamp][Fan]", "[Bulb]");
        AppHarness.click(screen, R.id.menu_save);
        assertTrue(sent.toString(), sent.contains("addDevicesToGroup [" + GROUP + ", [Fan], " + sent.get(0).replaceAll(".*, ", "")));
        assertTrue(screen.isFinishing());
        settled("[Lamp, Fan]", "\"devices\":[" + LAMP + "," + FAN + "]");

        sent.clear();
        screen = membersScreen();
        drag(screen, "Lamp", R.id.groupPager, R.id.notGroupPager);
        shown(screen, "[Fan]", "[Bulb][Lamp]");
        AppHarness.click(screen, R.id.menu_save);
        assertTrue(sent.toString(), sent.get(1).startsWith("removeDevicesFromGroup [" + GROUP + ", [Lamp], "));
        settled("[Fan]", "\"devices\":[" + FAN + "]");
    }

    @Test
    public void groupIsCreatedFromTheGroupsList() throws Exception {
        signIn();
        acknowledgeGroupChanges();
        row(2, "Living");
        shadowOf(dashboard).clickMenuItem(R.id.menu_add);
        AppHarness.idle();
        Activity screen = named("Kitchen");
        drag(screen, "Fan", R.id.notGroupPager, R.id.groupPager);
        shadowOf(screen).clickMenuItem(R.id.menu_next);
        AppHarness.idle();
        assertTrue(sent.toString(), sent.get(0).startsWith("addDevicesToGroup [" + (GROUP + 1) + ", [Fan], "));
        assertTrue(AppHarness.next() instanceof OperableItemSettingsActivity_);
        cloudHolds("{\"devices\":[" + FAN + "],\"name\":\"Kitchen\"");
    }

    /** On the chooser of groups or scenes shown: the new one's name typed, then its add button; returns the members screen. */
    private Activity named(String name) {
        android.app.Dialog chooser = ((android.app.DialogFragment) dashboard.getFragmentManager().findFragmentByTag("MembersRunner")).getDialog();
        ((android.widget.EditText) chooser.findViewById(R.id.item_new_name)).setText(name);
        return AppHarness.click(dashboard, chooser.findViewById(R.id.edit_button));
    }

    @Test
    public void sceneIsCreatedFromTheScenesList() throws Exception {
        signIn(light(PORCH, "Porch light", 59));
        List<String> scenes = new ArrayList<String>();
        answers.put("insertScene", args -> acknowledge(scenes, args[0] + " " + levels(((Scene) args[0]).getMembers()), args[1]));
        shadowOf((android.widget.ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(3);
        AppHarness.idle();
        AppHarness.click(dashboard, R.id.empty);
        Activity screen = named("Party");
        drag(screen, "Porch light", R.id.notGroupPager, R.id.groupPager);
        shadowOf(screen).clickMenuItem(R.id.menu_next);
        AppHarness.idle();
        assertEquals("[Party [Porch light 0]]", scenes.toString());
        assertTrue(AppHarness.next() instanceof OperableItemSettingsActivity_);
        cloudHolds("\"name\":\"Party\"", member(PORCH, 0));
    }

    /** After a drop, the group's grid shows these members and the other grid the rest. */
    private static void shown(Activity screen, String members, String others) {
        layout(screen);
        String in = texts(screen.findViewById(R.id.groupPager)).replace("[]", "");
        String out = texts(screen.findViewById(R.id.notGroupPager)).replace("[]", "");
        assertTrue(in + " / " + out, in.equals(members) && out.equals(others));
    }

    /** Waits (bounded) until the app's group and the cloud hold these members, which the app pushes in the background. */
    private void settled(String members, String cloudMembers) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!members.equals(((Group) item(GROUP)).getDevices().toString())
                || !AppHarness.http("GET", "/changes?updated_at=0", token, null).contains(cloudMembers)) {
            assertTrue("members not " + members + ": " + ((Group) item(GROUP)).getDevices(), System.currentTimeMillis() < end);
            Thread.sleep(200);
            AppHarness.idle();
        }
    }

    @Test
    public void aLightInAsManyGroupsAsItTakesIsNotAdded() throws Exception {
        StringBuilder groups = new StringBuilder();
        for (int avid = GROUP + 1; avid <= GROUP + 4; avid++) {
            groups.append(",{\"action\":\"create\",\"type_of_object\":\"group\",\"location_avid\":501,\"data\":{\"avid\":")
                    .append(avid).append(",\"name\":\"Room ").append(avid).append("\",\"devices\":[").append(BULB).append("]}}");
        }
        signIn(groups.toString());
        Activity screen = membersScreen();
        drag(screen, "Bulb", R.id.notGroupPager, R.id.groupPager);
        String shown = texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("[" + screen.getString(R.string.max_group_title) + "]")
                && shown.contains("[" + screen.getString(R.string.max_group_message) + ", Room 257, Room 258, Room 259, Room 260]"));
        layout(screen);
        assertTrue(texts(screen.findViewById(R.id.notGroupPager)).contains("[Bulb]"));
    }

    /** A light's scene action makes a scene, another light dragged in; it is recalled, a member's level edited, and deleted. */
    @Test
    public void sceneIsCreatedRecalledEditedAndDeleted() throws Exception {
        // Shelf strip keeps a schedule, which the members screen copies along with the lights.
        signIn(",{\"action\":\"create\",\"type_of_object\":\"schedule\",\"location_avid\":501,"
                + "\"data\":{\"name\":\"Nights\",\"days\":[\"SAT\"],\"range\":{\"sunrise\":\"end\",\"sunset\":\"start\"},\"schedule_id\":1}}"
                + light(SHELF, "Shelf strip", 58, 1) + light(PORCH, "Porch light", 59));
        assertEquals("[Nights: sunset to sunrise]", item(SHELF).getSchedules().toString());
        drag((SeekBar) row(1, "Shelf strip").findViewById(R.id.item_dimming), 60);
        drag((SeekBar) row(1, "Porch light").findViewById(R.id.item_dimming), 190);
        // The lights take and drop the scene's members, as devices acknowledge them.
        List<String> scenes = new ArrayList<String>();
        answers.put("insertScene", args -> acknowledge(scenes, args[0] + " " + levels(((Scene) args[0]).getMembers()), args[1]));
        answers.put("deleteScene", args -> acknowledge(scenes, "deleted " + levels((List<SceneMember>) args[1]), args[2]));
        quickAction(1, "Shelf strip", R.id.scene_button);
        Activity screen = named("Late supper");
        drag(screen, "Porch light", R.id.notGroupPager, R.id.groupPager);
        shadowOf(screen).clickMenuItem(R.id.menu_next);
        AppHarness.idle();
        assertEquals("[Late supper [Porch light 190, Shelf strip 60]]", scenes.toString());
        assertTrue(AppHarness.next() instanceof OperableItemSettingsActivity_);
        cloudHolds("\"name\":\"Late supper\"", member(SHELF, 60), member(PORCH, 190));

        row(3, "Late supper").performClick();
        AppHarness.idle();
        assertEquals("writeScene [Late supper, SCENE_START]", last());

        Activity members = AppHarness.click(quickAction(3, "Late supper", R.id.edit_button), R.id.scene_block);
        Activity porch = tap(members, "Porch light", R.id.groupPager);
        drag((SeekBar) porch.findViewById(R.id.item_dimming), 120);
        porch.onBackPressed();
        AppHarness.click(members, R.id.menu_save);
        assertEquals("Late supper [Porch light 120]", scenes.get(1));
        cloudHolds(member(SHELF, 60), member(PORCH, 120));

        Activity settings = quickAction(3, "Late supper", R.id.edit_button);
        shadowOf(settings).clickMenuItem(R.id.menu_remove);
        AppHarness.idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertEquals("deleted [Porch light 120, Shelf strip 60]", scenes.get(2));
        assertTrue(settings.isFinishing());
        cloudHolds("\"scenes\":[]");
    }

    private static final int SHELF = 32900;
    private static final int PORCH = 32901;

    /** A light on scene-capable firmware holding the schedules, as another install of the app pushes it. */
    private static String light(int avid, String name, int mac, int... schedules) {
        return ",{\"action\":\"create\",\"type_of_object\":\"device\",\"location_avid\":501,\"data\":{\"avid\":" + avid
                + ",\"name\":\"" + name + "\",\"product_code\":210,\"vendor_code\":1,\"mac_address\":\"00:11:22:33:44:"
                + mac + "\",\"versions\":[\"2.1.0\"],\"schedules\":" + Arrays.toString(schedules) + "}}";
    }

    private static Object acknowledge(List<String> scenes, String scene, Object callback) {
        scenes.add(scene);
        ((MessageResponseCallback) callback).onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
                MessageResponseCode.SUCCESS);
        return null;
    }

    /** Each member's light and level, in name order. */
    private static String levels(List<SceneMember> members) {
        List<String> levels = new ArrayList<String>();
        for (SceneMember member : members) {
            levels.add(member.getOperableItem().getName() + " " + member.getState().get("DIMMING"));
        }
        Collections.sort(levels);
        return levels.toString();
    }

    /** A scene member of the light at the level, as the cloud keeps it. */
    private static String member(int avid, int level) {
        return "\"payload\":[" + level + "]},{\"feature\":\"rgb\",\"payload\":[0,255,255,0]}],\"type\":\"device\",\"avid\":" + avid;
    }

    /** Waits (bounded) until the cloud holds each of the parts. */
    private void cloudHolds(String... parts) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        String changes;
        while (!Arrays.stream(parts).allMatch((changes = AppHarness.http("GET", "/changes?updated_at=0", token, null))::contains)) {
            assertTrue(changes, System.currentTimeMillis() < end);
            Thread.sleep(200);
            AppHarness.idle();
        }
    }

    /** Taps the cell on the pager, as a finger does; returns the screen it opens. */
    private static Activity tap(Activity screen, String name, int pager) {
        layout(screen);
        for (GridView grid : grids(screen.findViewById(pager), new ArrayList<GridView>())) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (texts(grid.getChildAt(i)).contains("[" + name + "]")) {
                    grid.performItemClick(grid.getChildAt(i), grid.getFirstVisiblePosition() + i, 0);
                    AppHarness.idle();
                    return AppHarness.next();
                }
            }
        }
        throw new AssertionError(name + " not on the pager");
    }
}
