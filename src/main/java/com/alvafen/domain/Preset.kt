/*
 * Value holder for a preset's color, kelvins, white, saturation and dimming settings; name is the
 * only mutable field, and saturation defaults to 0 when omitted.
 */
package com.alvafen.domain

data class Preset(val isCustomPreset: Boolean,
                  val order: Int,
                  var name: String,
                  val color: Int,
                  val kelvins: Int,
                  val white: Int,
                  val saturation: Int = 0,
                  val dimming: Int)
