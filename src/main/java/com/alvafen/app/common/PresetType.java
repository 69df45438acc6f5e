package com.alvafen.app.common;

/**
 * Kind of preset row: colours (RGB), colours with a white channel (RGBW), or white temperatures
 * (CCT).
 */
public enum PresetType {
    RGB,
    RGBW,
    CCT
}
