package com.alvafen.app.device.details;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.group.MembersActivity_;
import com.alvafen.app.group.MembersFragment;
import com.alvafen.domain.Group;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group's members from the app's start: the group's quick actions open them; members are dragged in and out. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersJobsTest extends LightingJobs {

    /** The group's members screen, as the group row's quick actions open it. */
    private Activity membersScreen() {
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
        Activity screen = quickAction(2, "Living", R.id.group_button);
        assertTrue(screen.toString(), screen instanceof MembersActivity_);
        return screen;
    }

    /** Long-presses the item's cell on one pager and drops it on the other, as a finger does. */
    private void drag(Activity screen, String name, int fromPager, int toPager) throws Exception {
        ViewPager from = screen.findViewById(fromPager);
        layout(screen);
        GridView grid = null;
        int position = -1;
        for (GridView candidate : grids(from, new java.util.ArrayList<GridView>())) {
            for (int i = 0; i < candidate.getChildCount(); i++) {
                if (texts(candidate.getChildAt(i)).contains(name)) {
                    grid = candidate;
                    position = i;
                }
            }
        }
        assertTrue(name + " not on the pager", grid != null);
        View cell = grid.getChildAt(position);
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

    /** After a drop, the group's grid shows these members and the other grid the rest. */
    private static void shown(Activity screen, String members, String others) {
        layout(screen);
        String in = texts(screen.findViewById(R.id.groupPager)).replace("[]", "");
        String out = texts(screen.findViewById(R.id.notGroupPager)).replace("[]", "");
        assertTrue(in + " / " + out, in.equals(members) && out.equals(others));
    }

    /**
     * Waits (bounded) until the app's group holds these members and the cloud holds them too: on a loaded
     * machine the cloud's answer to an earlier push may still arrive after a later change, until the
     * later push is answered.
     */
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
}
