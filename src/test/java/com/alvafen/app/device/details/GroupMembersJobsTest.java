/*
 * Drives the app under Robolectric from sign-in to check group and scene membership end to end. A
 * row's quick action opens a members screen with two pagers, lights are dragged between them, and
 * the save or next menu sends BLE messages that the tests read back from sent or through stubbed
 * answers. The cloud's changes feed is checked as well, and settled or cloudHolds waits for the
 * work the app pushes in the background. Every test signs in first, because the lists and items
 * come from that session's data.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.SeekBar;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.group.MembersActivity_;
import com.alvafen.domain.Group;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;

import java.util.ArrayList;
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
        // Group changes are acknowledged before the screen opens, so saves made on it can
        // complete.
        acknowledgeGroupChanges();
        Activity screen = quickAction(2, "Living", R.id.group_button);
        // The screen's description is the failure message, so a wrong screen shows which one
        // opened.
        assertTrue(screen.toString(), screen instanceof MembersActivity_);
        return screen;
    }

    @Test
    public void memberIsAddedThenAnotherRemoved() throws Exception {
        signIn();
        Activity screen = membersScreen();
        // Dragging Fan from the other grid into the group's grid adds it locally; nothing is sent
        // until save.
        drag(screen, "Fan", R.id.notGroupPager, R.id.groupPager);
        shown(screen, "[Lamp][Fan]", "[Bulb]");
        AppHarness.click(screen, R.id.menu_save);
        // The last argument of the first recorded message can't be known in advance, so it is
        // copied from that message: sent must hold an addDevicesToGroup for this group with only
        // Fan added.
        assertTrue(sent.toString(), sent.contains("addDevicesToGroup [" + GROUP + ", [Fan], " + sent.get(0).replaceAll(".*, ", "")));
        assertTrue(screen.isFinishing());
        settled("[Lamp, Fan]", "\"devices\":[" + LAMP + "," + FAN + "]");

        // Clearing sent makes the indexes in the second pass count only this save's messages.
        sent.clear();
        screen = membersScreen();
        drag(screen, "Lamp", R.id.groupPager, R.id.notGroupPager);
        shown(screen, "[Fan]", "[Bulb][Lamp]");
        AppHarness.click(screen, R.id.menu_save);
        // The removal is the second message of this save and names only Lamp.
        assertTrue(sent.toString(), sent.get(1).startsWith("removeDevicesFromGroup [" + GROUP + ", [Lamp], "));
        settled("[Fan]", "\"devices\":[" + FAN + "]");
    }

    /** After a drop, the group's grid shows these members and the other grid the rest. */
    private static void shown(Activity screen, String members, String others) {
        layout(screen);
        // Empty cells show as "[]" and are dropped, so only named members are compared, for
        // example "[Lamp][Fan]".
        String in = texts(screen.findViewById(R.id.groupPager)).replace("[]", "");
        String out = texts(screen.findViewById(R.id.notGroupPager)).replace("[]", "");
        assertTrue(in + " / " + out, in.equals(members) && out.equals(others));
    }

    /** Waits (bounded) until the app's group and the cloud hold these members, which the app pushes in the background. */
    private void settled(String members, String cloudMembers) throws Exception {
        // Polls for at most 60 seconds, every 200 ms, running pending app work between checks.
        // Both the local group and the cloud must match, because the app updates the cloud after
        // the local change.
        long end = System.currentTimeMillis() + 60000;
        while (!members.equals(((Group) item(GROUP)).getDevices().toString())
                || !AppHarness.http("GET", "/changes?updated_at=0", token, null).contains(cloudMembers)) {
            // Once the deadline passes, this assert fails and prints the members the group holds
            // at that moment.
            assertTrue("members not " + members + ": " + ((Group) item(GROUP)).getDevices(), System.currentTimeMillis() < end);
            Thread.sleep(200);
            AppHarness.idle();
        }
    }

    @Test
    public void aLightInAsManyGroupsAsItTakesIsNotAdded() throws Exception {
        StringBuilder groups = new StringBuilder();
        // Adds four more groups, with avids GROUP+1 to GROUP+4, that each already hold Bulb. Their
        // names, Room 257 to Room 260, are what the refusal dialog must list.
        for (int avid = GROUP + 1; avid <= GROUP + 4; avid++) {
            groups.append(",{\"action\":\"create\",\"type_of_object\":\"group\",\"location_avid\":501,\"data\":{\"avid\":")
                    .append(avid).append(",\"name\":\"Room ").append(avid).append("\",\"devices\":[").append(BULB).append("]}}");
        }
        signIn(groups.toString());
        Activity screen = membersScreen();
        drag(screen, "Bulb", R.id.notGroupPager, R.id.groupPager);
        // The drop is refused with a dialog whose title and message name every group Bulb is
        // already in.
        String shown = texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("[" + screen.getString(R.string.max_group_title) + "]")
                && shown.contains("[" + screen.getString(R.string.max_group_message) + ", Room 257, Room 258, Room 259, Room 260]"));
        layout(screen);
        // After the refusal, Bulb is still in the grid of lights outside the group.
        assertTrue(texts(screen.findViewById(R.id.notGroupPager)).contains("[Bulb]"));
    }

    /** A light's scene action makes a scene, another light dragged in; it is recalled, a member's level edited, and deleted. */
    @Test
    public void sceneIsCreatedRecalledEditedAndDeleted() throws Exception {
        // Shelf strip keeps a schedule, which the members screen copies along with the lights.
        signIn(",{\"action\":\"create\",\"type_of_object\":\"schedule\",\"location_avid\":501,"
                + "\"data\":{\"name\":\"Nights\",\"days\":[\"SAT\"],\"range\":{\"sunrise\":\"end\",\"sunset\":\"start\"},\"schedule_id\":1}}"
                + light(SHELF, "Shelf strip", 58, 1) + light(PORCH, "Porch light", 59));
        // The schedule's range starts at sunset and ends at sunrise, which is how it is described
        // here.
        assertEquals("[Nights: sunset to sunrise]", item(SHELF).getSchedules().toString());
        // The levels set here, 60 and 190, are what the new scene records for each light.
        drag((SeekBar) row(1, "Shelf strip").findViewById(R.id.item_dimming), 60);
        drag((SeekBar) row(1, "Porch light").findViewById(R.id.item_dimming), 190);
        // The lights take and drop the scene's members, as devices acknowledge them.
        List<String> scenes = new ArrayList<String>();
        // insertScene gets the scene and its callback, and deleteScene gets the member list in its
        // second argument and the callback in its third. Each answer records a line into scenes
        // and acknowledges through that callback.
        answers.put("insertScene", args -> acknowledge(scenes, args[0] + " " + levels(((Scene) args[0]).getMembers()), args[1]));
        answers.put("deleteScene", args -> acknowledge(scenes, "deleted " + levels((List<SceneMember>) args[1]), args[2]));
        quickAction(1, "Shelf strip", R.id.scene_button);
        Activity screen = named("Late supper");
        drag(screen, "Porch light", R.id.notGroupPager, R.id.groupPager);
        shadowOf(screen).clickMenuItem(R.id.menu_next);
        AppHarness.idle();
        // The scene is inserted with both lights at the levels dragged earlier.
        assertEquals("[Late supper [Porch light 190, Shelf strip 60]]", scenes.toString());
        assertTrue(AppHarness.next() instanceof OperableItemSettingsActivity_);
        cloudHolds("\"name\":\"Late supper\"", member(SHELF, 60), member(PORCH, 190));

        // Tapping the scene's row recalls it, which sends SCENE_START.
        row(3, "Late supper").performClick();
        AppHarness.idle();
        assertEquals("writeScene [Late supper, SCENE_START]", last());

        Activity members = AppHarness.click(quickAction(3, "Late supper", R.id.edit_button), R.id.scene_block);
        Activity porch = tap(members, "Porch light", R.id.groupPager);
        // The level is dragged while the app's background threads are busy.
        java.util.concurrent.CountDownLatch busy = AppHarness.holdBackground();
        SeekBar level = porch.findViewById(R.id.item_dimming);
        level.setProgress(120);
        // Setting the progress alone does not fire the listener, so the change is delivered as a
        // user drag.
        shadowOf(level).getOnSeekBarChangeListener().onProgressChanged(level, 120, true);
        busy.countDown();
        AppHarness.idle();
        porch.onBackPressed();
        AppHarness.click(members, R.id.menu_save);
        // Only the edited member goes in the second insert, with its new level 120.
        assertEquals("Late supper [Porch light 120]", scenes.get(1));
        // The cloud keeps Shelf strip at 60 next to the edited Porch light.
        cloudHolds(member(SHELF, 60), member(PORCH, 120));

        Activity settings = quickAction(3, "Late supper", R.id.edit_button);
        shadowOf(settings).clickMenuItem(R.id.menu_remove);
        AppHarness.idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        // The delete carries both members with their current levels.
        assertEquals("deleted [Porch light 120, Shelf strip 60]", scenes.get(2));
        assertTrue(settings.isFinishing());
        cloudHolds("\"scenes\":[]");
    }

    /** Taps the cell on the pager, as a finger does; returns the screen it opens. */
    private static Activity tap(Activity screen, String name, int pager) {
        layout(screen);
        // Every grid within the pager is searched, since members can sit on any of its pages.
        for (GridView grid : grids(screen.findViewById(pager), new ArrayList<GridView>())) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (texts(grid.getChildAt(i)).contains("[" + name + "]")) {
                    // Child indexes count only visible cells, so the first visible position is
                    // added to get the adapter position.
                    grid.performItemClick(grid.getChildAt(i), grid.getFirstVisiblePosition() + i, 0);
                    AppHarness.idle();
                    // The screen the click starts is returned for the test to drive.
                    return AppHarness.next();
                }
            }
        }
        throw new AssertionError(name + " not on the pager");
    }
}
