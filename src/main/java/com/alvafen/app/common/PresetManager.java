package com.alvafen.app.common;

import android.graphics.Color;

import com.alvafen.domain.Preset;
import com.alvafen.domain.Product;
import com.alvafen.util.ColorsUtils;
import com.alvafen.util.CustomSeekBar;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.EBean;

/**
 * Source of the preset rows. Every type has five default presets (isCustomPreset false). A product
 * can bring its own presets in its configurations "presetsRgb", "presetsRgbw" and "presetsCct";
 * those are custom presets (isCustomPreset true). Each configured preset is a map such as
 * {"order": 1, "name": "Sunset", "color": "#FF8800", "kelvins": 0, "white": 0, "saturation": 0,
 * "dimming": 200}; "color" may also be a number, and a missing number reads as 0, a missing order
 * as the preset's position (1-based) and a missing name as "".
 */
@EBean
public class PresetManager {

    private static final int[] DEFAULT_CCT_KELVINS = {2700, 3000, 3500, 4000, 5000};
    private static final int[] DEFAULT_RGB_HUES = {0, 60, 120, 240, 280};
    private static final String[] DEFAULT_RGB_NAMES = {"Red", "Yellow", "Green", "Blue", "Purple"};

    /**
     * The five presets of a type, in order 1 to 5: for CCT the whites 2700, 3000, 3500, 4000 and
     * 5000 K shown in their own tint; for RGB and RGBW red, yellow, green, blue and purple at full
     * saturation.
     */
    public Set<Preset> getDefaultPresets(PresetType type) {
        Set<Preset> presets = new LinkedHashSet<Preset>();
        if (PresetType.CCT.equals(type)) {
            for (int i = 0; i < DEFAULT_CCT_KELVINS.length; i++) {
                int kelvins = DEFAULT_CCT_KELVINS[i];
                presets.add(new Preset(false, i + 1, kelvins + "K",
                        Color.parseColor(CustomSeekBar.getColorWhite(kelvins)), kelvins, 0, 0, 0));
            }
        } else {
            for (int i = 0; i < DEFAULT_RGB_HUES.length; i++) {
                presets.add(new Preset(false, i + 1, DEFAULT_RGB_NAMES[i],
                        ColorsUtils.colorFromHue(DEFAULT_RGB_HUES[i]), 0, 0, 0, 0));
            }
        }
        return presets;
    }

    /**
     * The product's own presets of the type, or the defaults of the type when the product is
     * unknown or configures none.
     */
    public Set<Preset> getPresetsForProduct(Product product, PresetType type) {
        List<LinkedTreeMap> configured = product == null ? null : getConfiguredPresets(product, type);
        if (configured == null || configured.isEmpty()) {
            return getDefaultPresets(type);
        }
        return new LinkedHashSet<Preset>(toPresets(configured));
    }

    /**
     * All presets the product configures, RGB first, then RGBW, then CCT; empty when the product is
     * unknown or configures none.
     */
    public List<Preset> getPresetsForProduct(Product product) {
        List<Preset> presets = new ArrayList<Preset>();
        if (product == null) {
            return presets;
        }
        for (PresetType type : PresetType.values()) {
            List<LinkedTreeMap> configured = getConfiguredPresets(product, type);
            if (configured != null) {
                presets.addAll(toPresets(configured));
            }
        }
        return presets;
    }

    private List<LinkedTreeMap> getConfiguredPresets(Product product, PresetType type) {
        switch (type) {
            case RGB:
                return product.getRgbPresets();
            case RGBW:
                return product.getRgbwPresets();
            default:
                return product.getCctPresets();
        }
    }

    private List<Preset> toPresets(List<LinkedTreeMap> configured) {
        List<Preset> presets = new ArrayList<Preset>();
        for (int i = 0; i < configured.size(); i++) {
            Map<?, ?> map = configured.get(i);
            Object name = map.get("name");
            presets.add(new Preset(true,
                    map.containsKey("order") ? readInt(map, "order") : i + 1,
                    name == null ? "" : name.toString(),
                    readColor(map.get("color")),
                    readInt(map, "kelvins"),
                    readInt(map, "white"),
                    readInt(map, "saturation"),
                    readInt(map, "dimming")));
        }
        return presets;
    }

    private static int readInt(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static int readColor(Object value) {
        if (value instanceof Number) {
            return (int) ((Number) value).longValue();
        }
        if (value instanceof String) {
            return Color.parseColor((String) value);
        }
        return 0;
    }
}
