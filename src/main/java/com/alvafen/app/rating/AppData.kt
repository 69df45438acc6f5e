/*
 * Usage figures persisted as JSON, every field marked for Gson; defaults are an empty connection
 * list, the current date, zero counters and UNDER_REVIEW status.
 */
package com.alvafen.app.rating

import com.alvafen.rest.RatingStatus
import com.alvafen.util.DateUtils
import com.google.common.collect.Lists
import com.google.gson.annotations.Expose

import java.util.Date
import java.util.LinkedList

class AppData(

    @field:Expose
    val connectionData: LinkedList<Long> = Lists.newLinkedList(),

    @field:Expose
    var dateLastOpenApp: Date = DateUtils.get().now(),

    @field:Expose
    var crashCounter: Int = 0,

    @field:Expose
    var claimingErrors: Int = 0,

    @field:Expose
    var otaFails: Int = 0,

    @field:Expose
    var ratingStatus: RatingStatus = RatingStatus.UNDER_REVIEW
)
