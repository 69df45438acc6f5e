/*
 * Top-level Gson payload that nests a RatingInfo under rating_info and a RatingConfiguration under
 * rating_config.
 */
package com.alvafen.rest

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RatingResponse(
        @Expose @SerializedName(value = "rating_info") val ratingInfo: RatingInfo,
        @Expose @SerializedName(value = "rating_config") val ratingConfig: RatingConfiguration
)
