/*
 * Builds the app's settings screen: once views are bound, afterView shows or hides each cell and
 * attaches its click or toggle handler. Which cells appear depends on PermissionsManager flags
 * and, for the rating cell, on whether the current user's credentials mark a test account. Toggle
 * taps write to the shared User singleton and then persist it with UserManager.saveCurrentUser.
 * Test accounts also get dialogs with diagnostics, app-rating actions and bridge connection
 * settings. onCreate opts into the options menu so that onPrepareOptionsMenu can hide the sort and
 * add items.
 */
package com.alvafen.app.device

import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Toast

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.Environment
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer
import com.alvafen.app.device.details.CustomCellView
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.rating.AppDataCollector
import com.alvafen.app.rating.AppRatingCoordinator
import com.alvafen.domain.User
import com.alvafen.persistence.PersistenceUtils
import com.alvafen.persistence.UserManager
import com.alvafen.rest.RatingStatus
import com.alvafen.util.DateUtils
import com.alvafen.util.OperableItemHelper
import com.google.common.primitives.Ints

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.ViewById

/**
 * AndroidAnnotations generates a subclass of this open class that inflates
 * R.layout.settings_fragment and injects the annotated fields; reading any lateinit field before
 * that injection throws UninitializedPropertyAccessException.
 */
@EFragment(R.layout.settings_fragment)
open class SettingsFragment : Fragment() {
    @App
    protected lateinit var aviOnApplication: AviOnApplication

    @Bean
    protected lateinit var appRatingCoordinator: AppRatingCoordinator

    @Bean
    protected lateinit var session: AviOnSession

    @Bean
    protected lateinit var permissionsManager: PermissionsManager

    /**
     * Cell views are bound by id after the layout is inflated, so they are only usable from
     * afterView onward.
     */
    @ViewById(R.id.about_cell)
    protected lateinit var aboutCellView: CustomCellView

    @ViewById(R.id.rate_cell)
    protected lateinit var rateCellView: CustomCellView

    @ViewById(R.id.tour_cell)
    protected lateinit var tourCellView: CustomCellView

    @ViewById(R.id.debugger_cell)
    protected lateinit var debuggerCellView: CustomCellView

    @ViewById(R.id.bridge_settings_cell)
    protected lateinit var bridgeSettingsCellView: CustomCellView

    @ViewById(R.id.network_status_cell)
    protected lateinit var networkStatusCellView: CustomCellView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the framework never calls onPrepareOptionsMenu for this fragment, and
        // the sort and add items would stay visible.
        setHasOptionsMenu(true)
    }

    /**
     * Runs after view injection. Every visibility decision here is made once, so a permission that
     * changes while the screen is open is not picked up until the views are bound again.
     */
    @AfterViews
    fun afterView() {
        aboutCellView.useBlackArrow()
        aboutCellView.setOnClickListener {
            // The user and version are read when the cell is tapped, not when the screen opens, so
            // the message reflects the current user.
            var message = getString(R.string.about_message, User.getInstance().email, AviOnApplication.getInstance().versionName)
            // Test accounts get extended diagnostic information
            if (User.getInstance().credentials.isTestAccount) {
                // Arguments are positional, so their order must match the placeholders in
                // about_message_tester. The MAC address is shown only while the mesh is active;
                // its colons are stripped before it is passed to changeOriginalFormat.
                message = getString(R.string.about_message_tester, User.getInstance().email,
                        aviOnApplication.versionName,
                        aviOnApplication.versionCode,
                        Environment.serverURL(),
                        if (session.hasRabOnline()) "online" else "offline",
                        PersistenceUtils.getDBVersion().toString(),
                        if (aviOnApplication.bleService.isMeshActive) MACAddressSanitizer.changeOriginalFormat(aviOnApplication.bleService.lastConnectedDeviceMACAddress.replace(":", "")) else "offline",
                        aviOnApplication.lastBridgeConnectionTime,
                        User.getInstance().credentials.capabilities.toString())
            }

            // The Runnable opens the vendor home page through whatever app handles ACTION_VIEW;
            // null is passed for the other action.
            OperableItemHelper.showAlert(getFragmentManager(), message, R.string.about_title, R.string.about_supp_but, R.string.ok, Runnable {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("http://www.lighting-vendor.example/home")
                startActivity(i)
            }, null)
        }

        tourCellView.useBlackArrow()
        tourCellView.setOnClickListener {
            AviOnApplication.launchTour(activity)
        }

        // Both location flags must be true; if either is false the whole network status cell is
        // hidden.
        if(permissionsManager.isLocationStatusAutoreadAvailable && permissionsManager.isLocationStatusReadAvailable) {
            networkStatusCellView.visibility = View.VISIBLE
            // The switch is set from the stored flag before the listener is attached, so this
            // initial set does not trigger a save.
            networkStatusCellView.setToggleStatus(User.getInstance().isNetworkStatusAck)
            networkStatusCellView.toggleSwitch.setOnCheckedChangeListener { button, isChecked ->
                if (button.isPressed) {
                    User.getInstance().isNetworkStatusAck = isChecked
                    AviOnLogger.i(TAG, "Network status clicked, checked: " + isChecked)
                    // Saves the whole current user right after the change, so the choice survives
                    // a restart.
                    UserManager.saveCurrentUser()
                } else {
                    networkStatusCellView.setToggleStatus(User.getInstance().isNetworkStatusAck)
                }
            }
        } else {
            networkStatusCellView.visibility = View.GONE
        }

        // The cell is shown whenever the permission allows it, but bridgeSettings does nothing for
        // non-test accounts, so for them a tap has no effect.
        if(permissionsManager.isBridgeSettingsAvailable) {
            bridgeSettingsCellView.useBlackArrow()
            bridgeSettingsCellView.visibility = View.VISIBLE
            bridgeSettingsCellView.setOnClickListener({
                bridgeSettings()
            })
        } else
            bridgeSettingsCellView.visibility = View.GONE

        if(permissionsManager.isRemoteLoggingAvailable) {
            debuggerCellView.visibility = View.VISIBLE
            // Same pattern as the network status toggle, but it reads and writes
            // credentials.isLoggingActive.
            debuggerCellView.setToggleStatus(User.getInstance().credentials.isLoggingActive)
            debuggerCellView.toggleSwitch.setOnCheckedChangeListener { button, isChecked ->
                if (button.isPressed) {
                    User.getInstance().credentials.isLoggingActive = isChecked
                    AviOnLogger.i(TAG, "Debugger clicked, logging active: " + User.getInstance().credentials.isLoggingActive)
                    UserManager.saveCurrentUser()
                } else {
                    debuggerCellView.setToggleStatus(User.getInstance().credentials.isLoggingActive)
                }
            }
        } else {
            debuggerCellView.visibility = View.GONE
        }

        // Requires both a test account and the rate permission; if either is missing the cell is
        // hidden.
        if (User.getInstance().credentials.isTestAccount && permissionsManager.isRateAppAvailable) {
            rateCellView.visibility = View.VISIBLE
            rateCellView.hideArrow()
            rateCellView.setOnClickListener {
                // The collector is read on each tap, so the summary shows current counts and
                // dates.
                val appDataCollector: AppDataCollector = aviOnApplication.appDataCollector
                // Item 0 is a read-only HTML summary of thresholds against collected values; items
                // 1 to 3 are actions. The indexes must stay in step with the when branches below.
                val options = arrayOf<CharSequence>(
                        Html.fromHtml("<b>Min connections: </b>" + AppRatingCoordinator.MIN_CONNECTIONS
                                + "<br/>" + "<b>Max average time: </b>" + AppRatingCoordinator.CONNECTION_AVERAGE_TIME_MILLIS
                                + "<br/>" + "<b>Min days using app: </b>" + AppRatingCoordinator.DAYS_FROM_FIRST_APP_USE
                                + "<br/> --->>" + "<br/>" + "<b>Connection average time: </b>" + appDataCollector.connectionAverageTimeInMillis
                                + "<br/>" + "<b>Connections qty: </b>" + appDataCollector.appData.connectionData.size
                                + "<br/>" + "<b>First date open: </b>" + appDataCollector.appData.dateLastOpenApp.toString()
                                + "<br/>" + "<b>Days using the app.: </b>" + DateUtils.get().getDiffDaysInTimeFromToday(appDataCollector.appData.dateLastOpenApp)
                                + "<br/>" + "<b>MON to THU?: </b>" + DateUtils.get().isFromMondayToThursday()
                                + "<br/>" + "<b>Last known status: </b>" + appDataCollector.appData.ratingStatus.status
                                + "<br/>" + "<b>Crash counter: </b>" + appDataCollector.appData.crashCounter
                                + "<br/>" + "<b>Claiming errors: </b>" + appDataCollector.appData.claimingErrors
                                + "<br/>" + "<b>OTA fails: </b>" + appDataCollector.appData.otaFails),
                        "Force crash",
                        "Reset connections and date",
                        "Set UNDER_REVIEW on server"
                )

                // Cancelable, so a back press or an outside tap closes it without running any
                // action.
                val builder = AlertDialog.Builder(activity)
                builder.setCancelable(true)
                        .setTitle("Rate status")
                        .setPositiveButton("Check rate logic", { dialog, which ->
                            AviOnLogger.d(TAG, "Check app rate logic...")
                            // The flag is read only after checkAppRateStatus returns, so the toast
                            // reflects the state after that check.
                            appRatingCoordinator.checkAppRateStatus(activity)
                            if (!appRatingCoordinator.isRateAppFullCriteriaMet)
                                Toast.makeText(activity, "Criteria not met", Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                        })
                        .setNeutralButton("Show rate dialog", { dialog, which ->
                            AviOnLogger.d(TAG, "Rate dialog...")
                            appRatingCoordinator.showRatingDialog(activity)
                            dialog.dismiss()
                        })
                        .setNegativeButton("Reset all data", { dialogInterface, i ->
                            appRatingCoordinator.resetAllDataAndSave()
                            Toast.makeText(activity, "Reset data", Toast.LENGTH_SHORT).show()
                            // cancel rather than dismiss, so a cancel listener would also fire;
                            // both close the dialog.
                            dialogInterface.cancel()
                        })
                        .setItems(options, { dialog, which ->
                            when (which) {
                                1 -> aviOnApplication.forceCrash()
                                2 -> appDataCollector.resetConnectionsAndDate()
                                3 -> appRatingCoordinator.uploadRatingStatus(RatingStatus.UNDER_REVIEW)
                            }
                        })
                builder.create().show()
            }
        } else {
            rateCellView.visibility = View.GONE
        }
    }

    /**
     * Acts only for test accounts; for any other user the call returns without showing anything.
     */
    private fun bridgeSettings() {
        if (User.getInstance().credentials.isTestAccount) {
            val inflater = LayoutInflater.from(activity)
            val alertView = inflater.inflate(R.layout.bridge_settings_dialog, null)

            val builder = AlertDialog.Builder(activity)
            builder.setView(alertView)

            val userInput = alertView.findViewById<EditText>(R.id.connection_timeout) as EditText
            // The field is prefilled with the stored timeout so that OK without edits keeps the
            // same value.
            userInput.setText(User.getInstance().credentials.connectionTimeout.toString())

            val bridgeLogicPicker = alertView.findViewById<NumberPicker>(R.id.bridge_logic_picker) as NumberPicker
            // With a range of 0 to 1, the picker needs exactly two displayed labels: 0 shows
            // "SBridge" and 1 shows "Original Bridge".
            bridgeLogicPicker.minValue = 0
            bridgeLogicPicker.maxValue = 1
            bridgeLogicPicker.displayedValues = arrayOf("SBridge", "Original Bridge")
            // The stored bridgeLogic integer picks the initial entry.
            bridgeLogicPicker.value = User.getInstance().credentials.bridgeLogic

            // Not cancelable, so only OK or Cancel can close the dialog.
            builder.setCancelable(false)
                    .setPositiveButton("OK", { dialogInterface, i ->
                        val timeout = Ints.tryParse(userInput.text.toString())
                        // Ints.tryParse returns null for empty, non-numeric or out-of-int-range
                        // text, and then the old timeout is kept. For example, "1500" stores 1500,
                        // while "abc" changes nothing.
                        if (timeout != null) {
                            User.getInstance().credentials.connectionTimeout = timeout
                        }

                        // The picker value and the updated flag are written even when the timeout
                        // text was rejected.
                        User.getInstance().credentials.setBridgeLogic(bridgeLogicPicker.value)
                        // Set on every OK, even when nothing changed.
                        User.getInstance().credentials.isBridgeSettingsUpdated = true
                        UserManager.saveCurrentUser()
                    })
                    .setNegativeButton("Cancel", { dialogInterface, i -> dialogInterface.cancel() })

            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

    /**
     * Runs each time the menu is prepared while this fragment is attached, so the two items stay
     * hidden on this screen.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        menu.findItem(R.id.menu_sort).isVisible = false
        menu.findItem(R.id.menu_add).isVisible = false
    }

    companion object {
        /**
         * Log tag for the AviOnLogger calls in the toggle and dialog handlers.
         */
        val TAG = "SettingsFragment"
    }

}
