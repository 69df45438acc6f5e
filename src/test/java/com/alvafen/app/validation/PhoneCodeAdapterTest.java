/*
 * Checks that the phone-code adapter's filter narrows the country list parsed from the
 * countries.json asset to names containing the query regardless of case, and restores the full
 * list for an empty query. Filtering runs asynchronously, so each query goes through a helper that
 * waits for the filter's completion callback before the counts are read.
 */
package com.alvafen.app.validation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alvafen.domain.PhoneCode;
import com.alvafen.util.DataUtils;
import com.google.gson.Gson;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneCodeAdapterTest {

    /**
     * Polls up to 500 times, 5 ms apart (about 2.5 s at most), idling the main looper each round
     * so the result posted there can run and flip the one-element flag; if it never flips, the
     * loop just ends.
     */
    private void filter(PhoneCodeAdapter adapter, String query) throws InterruptedException {
        final boolean[] done = {false};
        adapter.getFilter().filter(query, count -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void searchKeepsTheCountriesWhoseNameHoldsTheQueryIgnoringCase() throws Exception {
        String json = DataUtils.loadJSONFromAsset(RuntimeEnvironment.getApplication(), "countries.json");
        PhoneCode[] codes = new Gson().fromJson(json, PhoneCode[].class);
        PhoneCodeAdapter adapter = PhoneCodeAdapter_.getInstance_(RuntimeEnvironment.getApplication());
        adapter.setData(Arrays.asList(codes));

        filter(adapter, "ortug");
        assertEquals(1, adapter.getCount());
        assertEquals("Portugal", adapter.getItem(0).getCountry());
        assertEquals("+351", adapter.getItem(0).getFormattedCode());

        filter(adapter, "SPAIN");
        assertEquals("Spain", adapter.getItem(0).getCountry());

        filter(adapter, "");
        assertEquals(codes.length, adapter.getCount());
    }
}
