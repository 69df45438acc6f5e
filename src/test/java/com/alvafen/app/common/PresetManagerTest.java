/*
 * Tests how PresetManager picks presets: the built-in defaults per preset type, and a product's
 * own presets, parsed from its JSON configurations, replacing the defaults for that type only.
 * Products are built with Gson from inline JSON, so these tests also cover how preset fields such
 * as colour, order and dimming are read.
 */
package com.alvafen.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.alvafen.domain.Preset;
import com.alvafen.domain.Product;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PresetManagerTest {

    private final PresetManager presetManager = new PresetManager();

    /**
     * Builds a Product from JSON with fixed vendor and product codes; the configurations argument
     * is spliced in raw, so it must be a valid JSON array.
     */
    private Product product(String configurations) {
        return new Gson().fromJson("{\"vendor_code\":1,\"product_code\":2,\"configurations\":" + configurations + "}", Product.class);
    }

    @Test
    public void whitesDefaultToFiveTemperaturesFrom2700To5000() {
        // Copied into a list so the presets can be read by index in their returned order.
        List<Preset> presets = new ArrayList<Preset>(presetManager.getDefaultPresets(PresetType.CCT));
        assertEquals(5, presets.size());
        assertEquals(2700, presets.get(0).getKelvins());
        assertEquals(5000, presets.get(4).getKelvins());
        assertEquals(1, presets.get(0).getOrder());
        assertFalse(presets.get(0).isCustomPreset());
    }

    @Test
    public void aProductsOwnPresetsReplaceTheDefaultsOfTheirTypeOnly() {
        // Only a "presetsRgb" entry is given; the first preset's colour is a hex string, and the
        // second's is a number with no order, dimming or other fields.
        Product product = product("[{\"key\":\"presetsRgb\",\"value\":["
                + "{\"order\":2,\"name\":\"Sea\",\"color\":\"#0000FF\",\"dimming\":200},"
                + "{\"name\":\"Fire\",\"color\":4294901760}]}]");

        List<Preset> rgb = new ArrayList<Preset>(presetManager.getPresetsForProduct(product, PresetType.RGB));
        assertEquals(2, rgb.size());
        assertTrue(rgb.get(0).isCustomPreset());
        assertEquals("Sea", rgb.get(0).getName());
        // The "#0000FF" string is parsed into Android's colour int.
        assertEquals(Color.BLUE, rgb.get(0).getColor());
        assertEquals(200, rgb.get(0).getDimming());
        // A preset without an order takes its position.
        assertEquals(2, rgb.get(1).getOrder());
        // The numeric colour is taken as an Android colour int, which the test expects to equal
        // Color.RED.
        assertEquals(Color.RED, rgb.get(1).getColor());

        // With no CCT presets of its own, the product gets the defaults, and a null product gets
        // the RGB defaults.
        assertEquals(presetManager.getDefaultPresets(PresetType.CCT), presetManager.getPresetsForProduct(product, PresetType.CCT));
        assertEquals(presetManager.getDefaultPresets(PresetType.RGB), presetManager.getPresetsForProduct(null, PresetType.RGB));
        // The overload without a type returns two presets for this product.
        assertEquals(2, presetManager.getPresetsForProduct(product).size());
    }
}
