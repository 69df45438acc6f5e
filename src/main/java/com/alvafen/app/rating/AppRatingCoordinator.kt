/*
 * Decides when to ask the user to rate the app and keeps the rating status in step between locally
 * saved app data and the server. getRatingInfo loads the thresholds from the server into the
 * companion fields and stores the server's status locally. checkAppRateStatus runs off the main
 * thread and either uploads FILTER, when an under-review user breaks the fixed limits, or shows
 * the prompt on the UI thread once every criterion holds. The dialog's buttons upload a new status
 * and open a page, or reset the connection and date counters. init must run before anything reads
 * appDataCollector.
 */
package com.alvafen.app.rating

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.PermissionsManager
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.User
import com.alvafen.rest.LoggingClientHttpRequestInterceptor
import com.alvafen.rest.MyAuthInterceptor
import com.alvafen.rest.RatingInfo
import com.alvafen.rest.RatingStatus
import com.alvafen.rest.RestAPI
import com.alvafen.util.DateUtils
import com.google.common.collect.Lists

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.UiThread
import org.androidannotations.rest.spring.annotations.RestService
import org.springframework.http.client.BufferingClientHttpRequestFactory
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.web.client.HttpClientErrorException

/**
 * Singleton scope means one instance shares showingDialog, activity and ratingStatus across every
 * screen that calls it.
 */
@EBean(scope = EBean.Scope.Singleton)
open class AppRatingCoordinator {

    @App
    protected lateinit var aviOnApplication: AviOnApplication

    @Bean
    protected lateinit var aviOnSession: AviOnSession

    @Bean
    protected lateinit var permissionsManager: PermissionsManager

    @Bean
    protected lateinit var appDataManager: AppDataManager

    @RestService
    protected lateinit var myRestClient: RestAPI

    @Bean
    protected lateinit var authInterceptor: MyAuthInterceptor

    @AfterInject
    protected fun initAuth() {
        // Runs once after injection. Wrapping the factory in BufferingClientHttpRequestFactory
        // keeps bodies in memory, so the logging interceptor can read a response that the caller
        // reads again later.
        val restTemplate = myRestClient.restTemplate

        val requestFactory = restTemplate.requestFactory
        val bufferedRequestFactory = BufferingClientHttpRequestFactory(requestFactory)
        restTemplate.requestFactory = bufferedRequestFactory

        val interceptors = Lists.newArrayList<ClientHttpRequestInterceptor>()
        interceptors.add(authInterceptor)
        interceptors.add(LoggingClientHttpRequestInterceptor())

        // Replaces the template's interceptor list, with authentication placed before logging.
        restTemplate.interceptors = interceptors

    }

    // Fixed limits for the rating criteria.
    private var MAX_OTA_FAILS = 0
    /**
     * Counts are compared with <= except OTA failures, which use ==, so with a limit of 0 a single
     * OTA failure fails the fixed criteria.
     */
    private var MAX_NUMBER_OF_CRASHES = 1
    private var MAX_CLAIMING_FAILS = 1
    private var MIN_DEVICES_CLAIMED = 1

    private lateinit var appDataCollector: AppDataCollector
    /**
     * In-memory copy that starts as NONE and is not read from appData. It changes only through
     * updateLocalRatingStatus, so the FILTER branch in checkAppRateStatus cannot fire before a
     * fetch or upload has run.
     */
    private var ratingStatus: RatingStatus = RatingStatus.NONE
    private var showingDialog = false

    /**
     * Kept so the dialog's button handlers can start intents. It is overwritten by every check and
     * every shown dialog.
     */
    private lateinit var activity: Activity

    fun init() {
        // Sets the lateinit collector; any criteria check made before this throws.
        appDataCollector = aviOnApplication.appDataCollector
    }

    @Background
    open fun checkAppRateStatus(activity: Activity) {
        this.activity = activity

        AviOnLogger.i(TAG, "checkAppRateStatus from: " + activity.javaClass.getCanonicalName())

        when {
            // This branch wins over the prompt. An under-review user who now breaks a fixed limit
            // is moved to FILTER, and no dialog is shown on that call.
            ratingStatus == RatingStatus.UNDER_REVIEW && !isRateAppFixedCriteriaMet() -> uploadRatingStatus(RatingStatus.FILTER)
            isRateAppFullCriteriaMet -> showRatingDialog(activity)
        }
    }

    /**
     * Checks the collected crash, claiming and OTA failure counters against the fixed limits.
     */
    fun isRateAppFixedCriteriaMet(): Boolean {
        // Example: 1 crash, 1 claiming error and 0 OTA failures gives true; 2 crashes or 1 OTA
        // failure gives false.
        return appDataCollector.appData.crashCounter <= MAX_NUMBER_OF_CRASHES
                && appDataCollector.appData.claimingErrors <= MAX_CLAIMING_FAILS
                && appDataCollector.appData.otaFails == MAX_OTA_FAILS
    }

    /**
     * Checks branding, claimed devices, permissions and the day of the week.
     */
    fun isRateAppFlexibleCriteriaMet(): Boolean {
        // Halo branding never prompts, whatever the other criteria say.
        if (AviOnApplication.isHaloBranding()) {
            return false
        }

        val currentLocation = aviOnSession.currentLocation

        // Needs at least one device in the current location, the permission check to pass, and a
        // weekday from Monday to Thursday.
        return currentLocation.getDevices().size >= MIN_DEVICES_CLAIMED
                && permissionsManager.isRateAppAvailable()
                && DateUtils.get().isFromMondayToThursday
    }

    /**
     * IMPORTANT: The limits in this method are read from the server config in getRatingInfo().
     */
    fun isRateAppConnectionAndDateCriteriaMet(): Boolean {
        val connectionAverageTimeInMillis = appDataCollector.connectionAverageTimeInMillis
        // An average of 0 fails both branches. With the default limits, an average of 2500 ms and
        // 10 connections passes here. An average of 2500 ms with only 4 connections still passes
        // below if the app has been used for 10 or more days.
        if (connectionAverageTimeInMillis in 1..(CONNECTION_AVERAGE_TIME_MILLIS)
                && appDataCollector.connectionsQuantity >= MIN_CONNECTIONS) {
            return true
        }

        return connectionAverageTimeInMillis in 1..(CONNECTION_AVERAGE_TIME_MILLIS)
                && appDataCollector.daysUsingTheApp >= DAYS_FROM_FIRST_APP_USE
    }

    /**
     * Use this method if you want to know the today app rate criteria status. If you want to show the app rate dialog, you must call checkAppRateStatus() instead.
     */
    val isRateAppFullCriteriaMet: Boolean get() {
        // Reads the persisted status rather than the in-memory field. The cheap checks come first,
        // and the flexible check, which touches the session and permissions, runs last.
        return appDataCollector.appData.ratingStatus == RatingStatus.UNDER_REVIEW
                && isRateAppFixedCriteriaMet()
                && isRateAppConnectionAndDateCriteriaMet()
                && isRateAppFlexibleCriteriaMet()
    }

    @Background
    open fun getRatingInfo() {
        AviOnLogger.i(TAG, "getRatingInfo()")
        try {
            // A blocking network call on the background thread. The thresholds change only when it
            // succeeds, and any failure is just logged, with no retry.
            val ratingInfoAndConfiguration = myRestClient.ratingInfoAndConfiguration
            CONNECTION_AVERAGE_TIME_MILLIS = ratingInfoAndConfiguration.ratingConfig.maxAvgTime
            MIN_CONNECTIONS = ratingInfoAndConfiguration.ratingConfig.minSuccessConnections
            DAYS_FROM_FIRST_APP_USE = ratingInfoAndConfiguration.ratingConfig.minDaysAppUse
            updateLocalRatingStatus(ratingInfoAndConfiguration.ratingInfo.rateStatus)
        } catch (e: HttpClientErrorException) {
            AviOnLogger.i(TAG, "HttpClientErrorException: " + e.toString())
        } catch (e: Exception) {
            AviOnLogger.i(TAG, "Exception: " + e.toString())
        }
    }

    @Background
    open fun uploadRatingStatus(ratingStatus: RatingStatus) {
        AviOnLogger.i(TAG, "uploadRatingStatus()")
        try {
            // The status is saved locally before the upload, so the local status changes even when
            // the server call fails.
            updateLocalRatingStatus(ratingStatus)
            myRestClient.updateRatingInfo(RatingInfo(ratingStatus,
                    appDataCollector.connectionAverageTimeInMillis,
                    appDataCollector.daysUsingTheApp))
        } catch (e: HttpClientErrorException) {
            AviOnLogger.i(TAG, "HttpClientErrorException: " + e.toString())
            // Only client-error responses schedule another attempt; other exceptions end the
            // upload after logging.
            retryUploadRatingStatus(ratingStatus)
        } catch (e: Exception) {
            AviOnLogger.i(TAG, "Exception: " + e.toString())
        }
    }

    /**
     * Waits 10000 ms on a background thread, then reruns the full upload, which saves the status
     * locally again.
     */
    @Background(delay = 10000)
    open fun retryUploadRatingStatus(ratingStatus: RatingStatus) {
        AviOnLogger.i(TAG, "retryUploadRatingStatus()")
        uploadRatingStatus(ratingStatus)
    }

    fun updateLocalRatingStatus(newRatingStatus: RatingStatus) {
        // Updates the field and the persisted appData together, so the two status checks in
        // checkAppRateStatus read the same value.
        ratingStatus = newRatingStatus
        appDataCollector.appData.ratingStatus = ratingStatus
        appDataManager.save(appDataCollector.appData)
    }

    @UiThread
    open fun showRatingDialog(activity: Activity) {
        AviOnLogger.i(TAG, "showRatingDialog(), showing: $showingDialog")

        // Stops repeated checks from stacking dialogs. The dismiss listener clears the flag again.
        if (!showingDialog) {
            this.activity = activity

            val builder = AlertDialog.Builder(activity)

            // Not cancellable, so the user must pick a button; test accounts are made cancellable
            // further down.
            builder.setCancelable(false)
                    .setTitle(R.string.app_rating_title)
                    .setMessage(R.string.app_rating_msg)
                    .setPositiveButton(R.string.app_rating_yes, { dialog, id ->
                        uploadRatingStatus(RatingStatus.RATED)
                        // The upload runs in the background, independently of opening the store.
                        showGooglePlay()
                    })
                    .setNeutralButton(R.string.app_rating_support, { dialog, id ->
                        uploadRatingStatus(RatingStatus.ASKED_SUPPORT)
                        showSupport()
                    })
                    .setNegativeButton(R.string.app_rating_not_now, { dialog, id ->
                        dialog.cancel()
                        // The status and the crash, claiming and OTA counters stay; only the
                        // connections and the date are cleared, so those criteria must build up
                        // again before the next prompt.
                        resetConnectionsDateAndSave()
                    })
                    .setOnDismissListener() {
                        // Runs after any button or a cancel, so another prompt can be shown later.
                        showingDialog = false
                    }

            val user = User.getInstance()

            if (user.credentials.isTestAccount) {
                builder.setCancelable(true)
            }
            builder.create().show()
            // Set right after show. Both this and the dismiss listener run on the UI thread, so
            // they cannot interleave.
            showingDialog = true
        }
    }

    private fun showGooglePlay() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=com.alvafen")
        // Uses the activity stored by the last check or dialog, which may already have finished.
        activity.startActivity(intent)
    }

    private fun showSupport() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setData(Uri.parse("http://www.support-site.example/help"))
        activity.startActivity(intent)
    }

    fun resetConnectionsDateAndSave() {
        // Clears only the connection and date data; the status and the failure counters stay.
        appDataCollector.resetConnectionsAndDate()
        appDataManager.save(appDataCollector.appData)
    }

    fun resetAllDataAndSave() {
        // Clears all collected data, unlike resetConnectionsDateAndSave.
        appDataCollector.resetData()
        appDataManager.save(appDataCollector.appData)
    }

    companion object {

        private val TAG = "AppRatingCoordinator"
        /**
         * Defaults used until getRatingInfo succeeds. Being companion fields, they are shared by
         * every caller in the process.
         */
        var CONNECTION_AVERAGE_TIME_MILLIS = 3_000
        var MIN_CONNECTIONS = 10
        var DAYS_FROM_FIRST_APP_USE = 10
    }
}
