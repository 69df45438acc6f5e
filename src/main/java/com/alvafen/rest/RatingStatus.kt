/*
 * Rating states, each carrying a status string identical to its constant name.
 */
package com.alvafen.rest

enum class RatingStatus(val status: String) {
    NONE("NONE"),
    UNDER_REVIEW("UNDER_REVIEW"),
    RATED("RATED"),
    ASKED_SUPPORT("ASKED_SUPPORT"),
    FILTER("FILTER");
}
