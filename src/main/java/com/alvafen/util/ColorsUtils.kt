/*
 * Converts between integer hues and packed colors through Android's HSV helpers, as static
 * functions callable from Java.
 */
package com.alvafen.util

import android.graphics.Color

object ColorsUtils : Color() {

    @JvmStatic
    fun colorFromHue(hue: Int): Int? {
        // Saturation and value are both full, so hue 120 gives opaque pure green.
        return Color.HSVToColor(floatArrayOf(hue.toFloat(), 1.0f, 1.0f))

    }

    @JvmStatic
    fun hueFromColor(color: Int): Int? {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // The float hue is truncated toward zero, so fractional degrees are dropped.
        return hsv[0].toInt()
    }

}
