/*
 * Gson-mapped rating state, where rate_status maps to a RatingStatus constant, next to the average
 * connection time and the days-of-use count.
 */
package com.alvafen.rest

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RatingInfo(
        @Expose @SerializedName(value = "rate_status") val rateStatus: RatingStatus,
        @Expose @SerializedName(value = "connection_average_time") val connectionAverageTime: Int,
        @Expose @SerializedName(value = "days_of_use") val daysOfUse: Int
)
