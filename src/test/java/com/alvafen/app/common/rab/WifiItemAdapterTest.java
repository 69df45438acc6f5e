/*
 * Tests the bridge network adapter: the list of network names it is given becomes its rows, and
 * checking a row view passes through to the row's CheckedTextView.
 */
package com.alvafen.app.common.rab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.alvafen.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The bridge's networks listed one a row, the picked one checked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiItemAdapterTest {

    @Test
    public void eachNetworkIsARowAndThePickedOneIsChecked() {
        Context context = RuntimeEnvironment.getApplication();
        // The adapter is taken from its generated class's getInstance_ rather than a constructor.
        WifiItemAdapter adapter = WifiItemAdapter_.getInstance_(context);
        adapter.setItems(Arrays.asList("home", "office"));
        ListView list = new ListView(context);
        // Single-choice mode on the ListView gives the rows a checked state.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);

        // With no view to reuse, getView inflates a new row for position 1, the second name.
        WifiItemView row = (WifiItemView) adapter.getView(1, null, list);
        CheckedTextView ssid = (CheckedTextView) row.findViewById(R.id.item_ssid);
        assertEquals(2, adapter.getCount());
        assertEquals("office", ssid.getText().toString());

        assertFalse(row.isChecked());
        // Setting the row's checked state must reach the inner CheckedTextView that shows the
        // network name.
        row.setChecked(true);
        assertTrue(ssid.isChecked());
    }
}
