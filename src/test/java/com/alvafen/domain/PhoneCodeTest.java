/*
 * Parses the bundled countries.json asset with Gson and checks its shape: more than 200 entries,
 * each name starting with an uppercase A–Z letter, each code starting with +, names in strictly
 * ascending case-insensitive order, and formatted codes with the spaces dropped.
 */
package com.alvafen.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alvafen.util.DataUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneCodeTest {

    private PhoneCode[] loadCountries() {
        String json = DataUtils.loadJSONFromAsset(RuntimeEnvironment.getApplication(), "countries.json");
        return new Gson().fromJson(json, PhoneCode[].class);
    }

    @Test
    public void countriesShipSortedWithAnIndexLetterSoTheLetterSectionsLineUp() {
        PhoneCode[] codes = loadCountries();
        assertTrue(codes.length > 200);
        // A strict < 0 also rejects a repeated name or two names that differ only by case.
        for (int i = 0; i < codes.length; i++) {
            char first = codes[i].getCountry().charAt(0);
            assertTrue(codes[i].getCountry(), first >= 'A' && first <= 'Z');
            assertTrue(codes[i].getCode(), codes[i].getCode().startsWith("+"));
            if (i > 0) {
                assertTrue(codes[i].getCountry(), codes[i - 1].getCountry().compareToIgnoreCase(codes[i].getCountry()) < 0);
            }
        }
    }

    @Test
    public void formattedCodeKeepsThePlusAndTheDigitsOnly() {
        // Only American Samoa and Spain are checked, e.g. "+1 684" becomes "+1684"; if neither
        // entry is present, the loop asserts nothing.
        for (PhoneCode code : loadCountries()) {
            if ("American Samoa".equals(code.getCountry())) {
                assertEquals("+1 684", code.getCode());
                assertEquals("+1684", code.getFormattedCode());
            } else if ("Spain".equals(code.getCountry())) {
                assertEquals("+34", code.getFormattedCode());
            }
        }
    }
}
