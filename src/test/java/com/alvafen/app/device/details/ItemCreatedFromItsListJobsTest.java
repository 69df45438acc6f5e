/*
 * Creates a group and a scene from their own lists instead of from a light's quick action. Each
 * test names the new item, drags one light into it, presses next, and then checks the BLE message
 * or stubbed answer, the settings screen that follows, and what the cloud holds.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.domain.Scene;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group made from the groups list's add menu and a scene from the empty scenes list, their members dragged in. */
@RunWith(RobolectricTestRunner.class)
public class ItemCreatedFromItsListJobsTest extends LightingJobs {

    @Test
    public void groupIsCreatedFromTheGroupsList() throws Exception {
        signIn();
        acknowledgeGroupChanges();
        // The groups list has to show Living before the add menu is used, so that the add applies
        // to groups.
        row(2, "Living");
        shadowOf(dashboard).clickMenuItem(R.id.menu_add);
        AppHarness.idle();
        Activity screen = named("Kitchen");
        drag(screen, "Fan", R.id.notGroupPager, R.id.groupPager);
        shadowOf(screen).clickMenuItem(R.id.menu_next);
        AppHarness.idle();
        // The new group takes the next avid, GROUP+1, and only Fan is added to it.
        assertTrue(sent.toString(), sent.get(0).startsWith("addDevicesToGroup [" + (GROUP + 1) + ", [Fan], "));
        assertTrue(AppHarness.next() instanceof OperableItemSettingsActivity_);
        cloudHolds("{\"devices\":[" + FAN + "],\"name\":\"Kitchen\"");
    }

    @Test
    public void sceneIsCreatedFromTheScenesList() throws Exception {
        signIn(light(PORCH, "Porch light", 59));
        List<String> scenes = new ArrayList<String>();
        answers.put("insertScene", args -> acknowledge(scenes, args[0] + " " + levels(((Scene) args[0]).getMembers()), args[1]));
        // Picks the side menu's fourth entry; with no scene yet, the list's empty view is what
        // opens a new one.
        shadowOf((android.widget.ListView) dashboard.findViewById(R.id.list_menu)).performItemClick(3);
        AppHarness.idle();
        AppHarness.click(dashboard, R.id.empty);
        Activity screen = named("Party");
        drag(screen, "Porch light", R.id.notGroupPager, R.id.groupPager);
        shadowOf(screen).clickMenuItem(R.id.menu_next);
        AppHarness.idle();
        // Porch light's level was never changed, so it joins the scene at 0.
        assertEquals("[Party [Porch light 0]]", scenes.toString());
        assertTrue(AppHarness.next() instanceof OperableItemSettingsActivity_);
        cloudHolds("\"name\":\"Party\"", member(PORCH, 0));
    }
}
