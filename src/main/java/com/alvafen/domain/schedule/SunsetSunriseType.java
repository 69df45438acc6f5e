/*
 * Marks whether a sun event sets a schedule's start, end, or neither.
 */
package com.alvafen.domain.schedule;

public enum SunsetSunriseType {

    START,
    END,
    NONE
}
