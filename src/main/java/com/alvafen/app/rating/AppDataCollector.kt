/*
 * Collects app usage figures into one AppData, held by a singleton and persisted through
 * AppDataManager. init must run first: it registers for events and replaces the in-memory data
 * with the stored copy. Each accepted connection adds its bridge attempt time to a bounded list of
 * recent times, which is saved at once. The error counters and resets only change memory until a
 * later save. Getters derive the average connection time, the number of kept connections and the
 * days since the stored date.
 */
package com.alvafen.app.rating

import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.radar.TrackEventExecutor
import com.alvafen.rest.RatingStatus
import com.alvafen.util.DateUtils

import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean(scope = EBean.Scope.Singleton)
open class AppDataCollector : Subscriber {

    @Bean
    protected lateinit var  trackEventExecutor: TrackEventExecutor

    @Bean
    protected lateinit var appDataManager: AppDataManager

    protected var eventManager: EventManager = EventManager()

    var appData: AppData = AppData()

    fun init() {
        eventManager.register(this)
        appData = appDataManager.load() as AppData
    }

    fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG,  "ConnectionEvent received, connected: ${event.isConnected}, connecting: ${event.isConnecting}")
        if (event.isConnected) {
            val bridgeAttempt = trackEventExecutor.connectionInfo.currentBridgeAttempt.avionTime
            AviOnLogger.i(TAG,  "appData.connectionData.add(bridgeAttempt) time: $bridgeAttempt")
            // Only times from 1 to MAX_CONNECTION_TIME_IN_MILLIS ms are kept and saved; zero,
            // negative or slower attempts leave the data untouched.
            if (bridgeAttempt in 1..MAX_CONNECTION_TIME_IN_MILLIS) {
                appData.connectionData.add(bridgeAttempt)
                removeExtraConnections()
                appDataManager.save(appData)
            }
        }
    }

    private fun removeExtraConnections() {
        // Drops the oldest entries so that at most AppRatingCoordinator.MIN_CONNECTIONS of the
        // newest times remain.
        while (appData.connectionData.size > AppRatingCoordinator.MIN_CONNECTIONS) {
            appData.connectionData.removeFirst()
            AviOnLogger.i(TAG,  "appData.connectionData.removeFirst() size now: ${appData.connectionData.size}")
        }
    }

    val connectionAverageTimeInMillis: Int get() {
        if (appData.connectionData.isEmpty()) {
            return 0
        } else {
            var addition: Long = 0
            for (time in appData.connectionData) {
                AviOnLogger.i(TAG,  "getConnectionAverageTimeInMillis() # $time")
                addition += time
            }
            AviOnLogger.i(TAG,  "getConnectionAverageTimeInMillis() size now: ${appData.connectionData.size}")
            // Integer division of the Long sum: times 1000, 2000 and 4000 give 7000 / 3 = 2333.
            return (addition / appData.connectionData.size).toInt()
        }
    }

    val connectionsQuantity: Int get() {
        AviOnLogger.i(TAG,  "getConnectionsQuantity(): ${appData.connectionData.size}" )
        return appData.connectionData.size
    }

    /**
     * Counts days from dateLastOpenApp, which resetConnectionsAndDate moves to now, so it measures
     * days since that date was last set.
     */
    val daysUsingTheApp: Int get() {
        AviOnLogger.i(TAG,  "getDaysUsingTheApp(): ${DateUtils.get().getDiffDaysInTimeFromToday(appData.dateLastOpenApp)}")
        return DateUtils.get().getDiffDaysInTimeFromToday(appData.dateLastOpenApp)
    }

    fun increaseOtaFails() {
        appData.otaFails = appData.otaFails + 1
    }

    fun increaseCrashCounter() {
        appData.crashCounter = appData.crashCounter + 1
    }

    fun increaseClaimingErrors() {
        appData.claimingErrors = appData.claimingErrors + 1
    }

    fun resetConnectionsAndDate() {
        appData.connectionData.clear()
        appData.dateLastOpenApp = DateUtils.get().now()
    }

    fun resetData() {
        resetConnectionsAndDate()
        appData.crashCounter = (0)
        appData.claimingErrors = (0)
        appData.otaFails = (0)
        appData.ratingStatus = RatingStatus.UNDER_REVIEW
    }

    /**
     * Unlike resetData, this also makes the manager store a fresh AppData.
     */
    fun clearData() {
        resetData()
        appDataManager.reset()
    }

    companion object {
        private val TAG = "AppDataCollector"

        var MAX_CONNECTION_TIME_IN_MILLIS = 60_000
    }
}
