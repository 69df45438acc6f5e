/*
 * Gson-mapped rating thresholds, with each exposed property bound to its snake_case JSON key, such
 * as min_success_connections.
 */
package com.alvafen.rest

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RatingConfiguration(
        @Expose @SerializedName(value = "min_success_connections") val minSuccessConnections: Int,
        @Expose @SerializedName(value = "max_avg_time") val maxAvgTime: Int,
        @Expose @SerializedName(value = "min_days_app_use") val minDaysAppUse: Int
)
