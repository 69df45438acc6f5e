/*
 * Copies one controller's configuration onto a chosen set of other controllers, first in the
 * stored session and then on the devices themselves over Bluetooth LE. `cloneConfiguration`
 * updates each target locally, saves the session, and then hands an iterator over the selection to
 * `processSelectedControllers`. That method handles one controller at a time: it associates it,
 * runs a chain of per-type BLE writes, and only in the final write's callback does it move to the
 * next controller. When the iterator is used up, the view is told the clone is complete. The
 * companion function picks which controllers are offered as targets.
 */
package com.alvafen.app.device.list

import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.ItemViewModel
import com.alvafen.app.device.details.CreeBacklightControllerDetailsViewModel
import com.alvafen.app.device.details.EcoControllerDetailsViewModel
import com.alvafen.app.device.details.McWongControllerDetailsViewModel
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.ControlledItem
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.Location
import com.google.common.collect.Lists
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * View model whose `item` is the source controller whose settings get cloned, and whose `view`
 * receives the start and completion events.
 */
@EBean
open class CloneConfigurationViewModel : ItemViewModel<Controller, CloneConfigurationViewModelContext>() {

    /**
     * Log tag, set to the simple class name; it prefixes the per-type debug lines written as each
     * controller is processed.
     */
    private val TAG = CloneConfigurationViewModel::class.java.simpleName

    /**
     * Injected helper, used here only for `saveCreeConfigBLE` in the CREE_BACKLIGHT branch.
     */
    @Bean
    protected lateinit var creeBacklightControllerDetailsViewModel: CreeBacklightControllerDetailsViewModel
    /**
     * Injected helper; the ECO_SENSOR branch runs its chain of nine BLE writes through this
     * object.
     */
    @Bean
    protected lateinit var ecoControllerDetailsViewModel: EcoControllerDetailsViewModel
    /**
     * Injected helper; the MC_WONG_SENSOR branch calls its five BLE writes in sequence.
     */
    @Bean
    protected lateinit var mcWongControllerDetailsViewModel: McWongControllerDetailsViewModel

    /**
     * Stores the context as `view`, which `cloneConfiguration` and its callbacks report to, so
     * this must run before a clone is started.
     */
    open fun initialize(cloneConfigurationViewModelContext: CloneConfigurationViewModelContext) {
        view = cloneConfigurationViewModelContext
    }

    /**
     * Lists the targets a user can clone onto for the current source `item`, read from the
     * session's current location. A null location gives an empty list.
     */
    open fun getControllers() : List<Controller> {
        return getControllersOfSameKindAndNonBAttery(item, session.currentLocation)
    }

    /**
     * Runs on a background thread through AndroidAnnotations, so the session lookups, the save and
     * the start of the BLE chain happen off the caller's thread. The method returns as soon as the
     * first association is issued, and the rest of the work continues inside callbacks.
     */
    @Background
    open fun cloneConfiguration(controllersSelection: List<Controller>) {
        // The start event is sent before any local change, so the view learns of the operation
        // even if a later step throws.
        view.onCloneConfigurationStarted()
        // Local pass. Each selected controller is located again in the session by its locator, and
        // the instance found there is the one that gets the cloned settings and the change
        // notifications.
        for (c in controllersSelection) {
            // The cast assumes that every locator in the selection resolves to a `Controller` in
            // the current location.
            val controller = session.currentLocation.findItem(c.locator) as Controller
            // Copies the source item's settings onto the stored controller. This happens before
            // any BLE traffic, so the session reflects the clone whatever the devices later
            // answer.
            controller.cloneSettingsFrom(item)

            // Both the change listener and the changes service are told about each controller
            // individually, inside the loop, rather than once for the whole selection.
            ChangesListener.getInstance().notifyChanges(controller)
            changesService.itemUpdated(controller)
        }
        // Persists all local edits in one save after the loop, before the device writes begin.
        session.save()
        // BLE pass. The iterator is over the selection list as passed in, not over the instances
        // looked up above, and the configuration sent for each controller is read from these
        // objects. Because `next()` is called at once without a check, the selection must hold at
        // least one controller.
        processSelectedControllers(
                controllersIterator = controllersSelection.iterator(),
                callback = object : MessageResponseCallback<AcknowledgeMessageResponse> {
                    // Fires once, after the last controller's chain ends. The response and code
                    // are not inspected, so completion is reported whether the final write
                    // succeeded or failed.
                    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                        view.onCloneConfigurationCompleted()
                    }
                })
    }

    // Associates the selected controllers one after another and writes each one's configuration over BLE.
    private fun processSelectedControllers(controllersIterator: Iterator<Controller>, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        // Takes the next controller. The caller guarantees one exists: either the first call from
        // `cloneConfiguration` or a recursive call made only after `hasNext()` returned true.
        val controller = controllersIterator.next()
        // The controller id is captured once and reused for every BLE write in the chains below.
        val controllerId = controller.aviId
        // The configuration to send. Its `type` chooses the branch, and its fields feed the
        // individual writes.
        val config = controller.controllerConfiguration

        // Shared end-of-controller callback that every branch eventually invokes. It ignores the
        // code, so a failed or unsupported controller still advances to the next one instead of
        // stopping the run.
        val processCompletedCallback = object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                // Recursion through callbacks, not a loop. The next controller starts only after
                // the current one's last BLE write reports back, so writes to different devices
                // never overlap.
                if (controllersIterator.hasNext())
                    processSelectedControllers(controllersIterator, callback)
                else
                    callback.onMessageEnd(response, code)
            }
        }

        // Chooses the write sequence by configuration type. Each branch except the last associates
        // first, then writes, and finally reaches `processCompletedCallback`.
        when (config.type) {
            // Generic controllers need only an association at position 0, so the end callback is
            // passed straight to `associate`.
            ControllerConfiguration.Type.GENERIC -> {
                AviOnLogger.d(TAG, "Type.GENERIC controllerId: $controllerId")
                bleService.associate(controller, processCompletedCallback, 0)
            }
            // Eco sensors get an association followed by nine writes, each started inside the
            // previous one's callback. Responses and codes are never checked, so a failed write
            // does not stop the chain.
            ControllerConfiguration.Type.ECO_SENSOR -> {
                AviOnLogger.d(TAG, "Type.ECO_SENSOR controllerId: $controllerId")
                bleService.associate(
                        controller,
                        object : MessageResponseCallback<MessageResponse> {
                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                // First timer, split into minutes and seconds. For example, a
                                // duration of 150 sends 2 and 30.
                                val dur1 = durationToMinutesAndSeconds(config.duration)
                                ecoControllerDetailsViewModel.saveDuration1BLE(
                                        controllerId,
                                        dur1.first,
                                        dur1.second,
                                        object : MessageResponseCallback<MessageResponse> {
                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                // Second timer, taken from the standby duration and
                                                // sent together with the dusk-to-dawn flag.
                                                val dur2 = durationToMinutesAndSeconds(config.standByDuration)
                                                ecoControllerDetailsViewModel.saveDuration2BLE(
                                                        controllerId,
                                                        dur2.first,
                                                        dur2.second,
                                                        config.isDuskToDawnActive,
                                                        object : MessageResponseCallback<MessageResponse> {
                                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                                // Initial and final dimming go out as two separate
                                                                // writes, first the initial value and then, in its
                                                                // callback, the final one.
                                                                ecoControllerDetailsViewModel.saveDim1BLE(
                                                                        controllerId,
                                                                        config.initialDimming,
                                                                        object : MessageResponseCallback<MessageResponse> {
                                                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                                                ecoControllerDetailsViewModel.saveDim2BLE(
                                                                                        controllerId,
                                                                                        config.finalDimming,
                                                                                        object : MessageResponseCallback<MessageResponse> {
                                                                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                                                                // Colour temperature follows the same pattern: the
                                                                                                // active CCT first, then the standby CCT.
                                                                                                ecoControllerDetailsViewModel.saveCCT1BLE(
                                                                                                        controllerId,
                                                                                                        config.cct,
                                                                                                        object : MessageResponseCallback<MessageResponse> {
                                                                                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                                                                                ecoControllerDetailsViewModel.saveCCT2BLE(
                                                                                                                        controllerId,
                                                                                                                        config.standbyCCT,
                                                                                                                        object : MessageResponseCallback<MessageResponse> {
                                                                                                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                                                                                                // The mode is always sent as AUTO rather than read
                                                                                                                                // from the configuration.
                                                                                                                                ecoControllerDetailsViewModel.saveModeBLEOnly(
                                                                                                                                        controllerId,
                                                                                                                                        BluetoothLeService.EatonSensorMode.AUTO,
                                                                                                                                        object : MessageResponseCallback<MessageResponse> {
                                                                                                                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                                                                                                                ecoControllerDetailsViewModel.saveMotionValueBLEOnly(
                                                                                                                                                        controllerId,
                                                                                                                                                        config.motionSensitivity,
                                                                                                                                                        object : MessageResponseCallback<MessageResponse> {
                                                                                                                                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                                                                                                                                // Photocell value, the last write before the
                                                                                                                                                                // combined sensor-mode write.
                                                                                                                                                                ecoControllerDetailsViewModel.savePhotocellValueBLE(
                                                                                                                                                                        controllerId,
                                                                                                                                                                        config.photocell,
                                                                                                                                                                        object : MessageResponseCallback<MessageResponse> {
                                                                                                                                                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                                                                                                                                                // Final eco write. It sends the active, event-2 and
                                                                                                                                                                                // dusk-to-dawn flags along with the raw, unsplit
                                                                                                                                                                                // standby duration, and its callback is the shared
                                                                                                                                                                                // one that advances to the next controller.
                                                                                                                                                                                ecoControllerDetailsViewModel.saveSensorModeBLE(
                                                                                                                                                                                        controllerId,
                                                                                                                                                                                        config.isActive,
                                                                                                                                                                                        config.isEvent2Active,
                                                                                                                                                                                        config.isDuskToDawnActive,
                                                                                                                                                                                        config.standByDuration,
                                                                                                                                                                                        processCompletedCallback)
                                                                                                                                                                            }
                                                                                                                                                                        })
                                                                                                                                                            }
                                                                                                                                                        })
                                                                                                                                            }
                                                                                                                                        })
                                                                                                                            }
                                                                                                                        })
                                                                                                            }
                                                                                                        })
                                                                                            }
                                                                                        })
                                                                            }
                                                                        })
                                                            }
                                                        })
                                            }
                                        })
                            }
                        },
                        0)
            }
            // Sensors of this kind get an association followed by five chained writes, which
            // alternate a level with its timer: motion level, time 1, dim level, time 2,
            // sensitivity.
            ControllerConfiguration.Type.MC_WONG_SENSOR -> {
                AviOnLogger.d(TAG, "Type.MC_WONG_SENSOR controllerId: $controllerId")
                bleService.associate(
                        controller,
                        object : MessageResponseCallback<MessageResponse> {
                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                // The motion level is taken from `initialDimming`, and the dim
                                // level two steps later from `finalDimming`.
                                mcWongControllerDetailsViewModel.saveMotionLevelBLE(
                                        controllerId,
                                        config.initialDimming,
                                        object : MessageResponseCallback<MessageResponse> {
                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                // First timer split into hours, minutes and seconds.
                                                // For example, an initial delay of 3725 gives 1, 2
                                                // and 5.
                                                val h1 = delayToHoursMinutesAndSeconds(config.initialDelay)
                                                mcWongControllerDetailsViewModel.saveTime1ValueBLE(
                                                        controllerId,
                                                        h1.first,
                                                        h1.second,
                                                        h1.third,
                                                        object : MessageResponseCallback<MessageResponse> {
                                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                                mcWongControllerDetailsViewModel.saveDimLevelBLE(
                                                                        controllerId,
                                                                        config.finalDimming,
                                                                        object : MessageResponseCallback<MessageResponse> {
                                                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                                                val h2 = delayToHoursMinutesAndSeconds(config.finalDelay)
                                                                                mcWongControllerDetailsViewModel.saveTime2ValueBLE(
                                                                                        controllerId,
                                                                                        h2.first,
                                                                                        h2.second,
                                                                                        h2.third,
                                                                                        object : MessageResponseCallback<MessageResponse> {
                                                                                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                                                                                // Last write in this branch; it hands over to the
                                                                                                // shared callback to move on.
                                                                                                mcWongControllerDetailsViewModel.saveSensitivityBLE(
                                                                                                        controllerId,
                                                                                                        config.sensitivity,
                                                                                                        processCompletedCallback)
                                                                                            }
                                                                                        })
                                                                            }
                                                                        })
                                                            }
                                                        })
                                            }
                                        })
                            }
                        },
                        0)
            }
            // Backlight controllers need a single configuration write after association.
            ControllerConfiguration.Type.CREE_BACKLIGHT -> {
                AviOnLogger.d(TAG, "Type.CREE_BACKLIGHT controllerId: $controllerId")
                bleService.associate(
                        controller,
                        object : MessageResponseCallback<MessageResponse> {
                            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                                // Sends the colour converted with `toInt()`, the intensity, and
                                // the on and tone flags in one message.
                                creeBacklightControllerDetailsViewModel.saveCreeConfigBLE(
                                        controllerId,
                                        config.backgroundColor.toInt(),
                                        config.intensity,
                                        config.isOn,
                                        config.isToneOn,
                                        processCompletedCallback)
                            }
                        },
                        0)
            }
            // Scene controllers are associated once for every controlled item instead of receiving
            // configuration writes.
            ControllerConfiguration.Type.SCENE_CONTROLLER -> {
                AviOnLogger.d(TAG, "Type.SCENE_CONTROLLER controllerId: $controllerId")
                // With nothing to associate, the controller counts as done at once with SUCCESS.
                // This also keeps `associateSceneController` from being called on an empty
                // iterator, where `next()` would throw.
                if (controller.controlledItems.isEmpty()) {
                    processCompletedCallback.onMessageEnd(null, MessageResponseCode.SUCCESS)
                } else {
                    // Passes the shared callback along, so the step to the next selected
                    // controller happens after the last item's association.
                    associateSceneController(controller.controlledItems.iterator(), controller, processCompletedCallback)
                }
            } else -> {
                // Any other type is reported as FAIL without BLE traffic. Since the shared
                // callback ignores the code, processing still continues with the next controller.
                processCompletedCallback.onMessageEnd(null, MessageResponseCode.FAIL)
            }
        }
    }

    // Associates the scene controller once per controlled item position, one after another.
    private fun associateSceneController(controlledItemsIterator: Iterator<ControlledItem>, controller: Controller, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        // This local `item` is the controlled item and shadows the view model's `item` property,
        // which is the source controller, for the rest of the method.
        val item = controlledItemsIterator.next()

        // Advances to the next controlled item only after the current association reports back.
        // After the last one, the result goes to the callback from `processSelectedControllers`.
        val nextCallback = object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                if (controlledItemsIterator.hasNext())
                    associateSceneController(controlledItemsIterator, controller, callback)
                else
                    callback.onMessageEnd(response, code)
            }
        }

        // The item's `position` is passed as the third argument, where the other branches pass 0.
        bleService.associate(controller,
                nextCallback,
                item.position
        )
    }

    /**
     * Integer split of a second count. For 3725: h = 1, mins = (3725 - 3600) / 60 = 2, sec = 3725
     * - 3600 - 120 = 5. Kotlin division truncates toward zero, so a negative input gives
     * non-positive parts.
     */
    private fun delayToHoursMinutesAndSeconds(delay: Int): Triple<Int, Int, Int> {
        val h = delay / 3600
        val mins = (delay - h * 3600) / 60
        val sec = delay - h * 3600 - mins * 60
        return Triple(h,mins,sec)
    }

    /**
     * For 150: minutes = 2, seconds = 150 - 120 = 30. Minutes are not capped, so 7200 gives 120
     * and 0. A negative value such as -90 gives -1 and -30.
     */
    private fun durationToMinutesAndSeconds(duration: Int) : Pair<Int, Int> {
        val minutes = duration / 60
        val seconds = duration - (minutes*60)
        return Pair(minutes, seconds)
    }

    /**
     * Shared selection rule that other code can call without an instance.
     */
    companion object {
        /**
         * Makes the function callable from Java as a static method on the class.
         */
        @JvmStatic
        fun getControllersOfSameKindAndNonBAttery(baseController: Controller, location: Location?) : List<Controller> {
            // A null location skips the filtering and falls through to a new empty list.
            val list = location?.let {
                // Drops battery-powered controllers and any controller with the source's `aviId`,
                // which removes the source itself. It then keeps only controllers whose
                // configuration type matches the source's and sorts the rest by name. For example,
                // with a GENERIC source whose `aviId` is 5 and candidates "Zeta" (GENERIC),
                // "Alpha" (GENERIC), a battery unit and an ECO_SENSOR, the result is Alpha, Zeta.
                location.controllers
                        .filterNot { it.hardwareDescriptor.isBatteryPowered || it.aviId == baseController.aviId}
                        .filter {
                            // The type check keeps only targets that go through the same branch of
                            // `processSelectedControllers` as the source.
                            it.controllerConfiguration.type == baseController.controllerConfiguration.type
                        }
                        .sortedBy {
                            it.name
                        }.toList()
            } ?: Lists.newArrayList<Controller>()
            // The list returned is a new list rather than the location's own collection, since
            // `sortedBy` builds a copy and the null case builds a fresh one.
            return list
        }
    }
}
