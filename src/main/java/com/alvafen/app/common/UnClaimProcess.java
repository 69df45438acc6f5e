/*
 * Removes one item from the system in stages. First a BLE unclaim is sent. It is confirmed either
 * by an unclaimed broadcast or by seeing the item's MAC address again in a discovery scan. Then
 * the item is deleted on the server and finally dropped from the local model. Callers run init and
 * registerReceivers first; after that, removal starts from an UnclaimEvent (range ping) or, after
 * unClaim, from a matching wake-up push, while forceRemove goes straight to the server delete.
 * Timers chain the stages and the flags unclaimed, waitingForUnclaim and alreadyDisovered are
 * shared by receivers, timer callbacks and events, with every outcome reported through the
 * UnclaimInterface listener.
 */
package com.alvafen.app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.event.DeviceBrokenEvent;
import com.alvafen.app.ble.response.event.UnclaimEvent;
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.rest.PushChanges;
import com.alvafen.util.ThreadUtils;
import com.google.common.collect.Lists;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * One instance serves the single item passed to init; the type bound lets the same code read both
 * Item data and the hardware descriptor.
 */
@EBean
public class UnClaimProcess<T extends Item & HardwareDescriptorable> implements Subscriber {

    private static String TAG = "UnClaimProcess";
    /**
     * Delay in ms between sending the unclaim message and starting the discovery scan that checks
     * whether the device came back unclaimed.
     */
    private static int UNCLAIM_TIMEOUT = 5000;
    /**
     * Time in ms that removeItemFromServer waits for a server confirmation before cleaning the
     * model on its own.
     */
    private static final int REMOVE_TIMEOUT = 30000;
    /**
     * Length in ms of the discovery scan; with the 5000 ms delay, a failure is reported about
     * 20000 ms after the unclaim is sent.
     */
    private static final int SCAN_PERIOD = 15 * 1000;
    
    public static final String FORCE_REMOVE_TAG = "com.alvafen.app.device.details.FORCE_REMOVE";
    public static final String FAIL_REMOVE_TAG = "com.alvafen.app.device.details.FAIL_REMOVE";

    @RootContext
    protected Context context;
    @Bean
    protected AviOnSession session;

    private BluetoothLeService bleService;
    private UnclaimInterface listener;
    private EventManager eventManager = new EventManager();
    private Timer unclaimTimer;
    private UnclaimTimerTask unclaimTimerTask;
    /**
     * Holds the fallback posted by removeItemFromServer; onItemRemovedFromServer cancels it when
     * the server confirms the delete.
     */
    private ThrottledCommand removeTimeout = ThrottledCommand.create(REMOVE_TIMEOUT);
    /**
     * Set by either confirming receiver and read when the scan window closes; it alone decides
     * between success and onUnClaimFail.
     */
    private boolean unclaimed = false;
    /**
     * Set by unClaim and cleared by a matching wake-up or a dismissed overlay; a wake-up starts
     * removal only while it is set.
     */
    private boolean waitingForUnclaim = false;
    private T item;
    /**
     * Keeps repeated discovery broadcasts for the same MAC from starting more than one server
     * delete.
     */
    private boolean alreadyDisovered = false;
    /**
     * Pause in ms after a countdown reset before the unclaim is sent.
     */
    private static final int WAIT_RESETCOUNTDOWN_PROCESSED_MS = 3000;

    /**
     * Must be called before any other method, since every path reads item, listener or bleService
     * and none of them is checked for null here.
     */
    public void init(T item, UnclaimInterface listener, BluetoothLeService bleService) {
        this.item = item;
        this.listener = listener;
        this.bleService = bleService;
    }

    private void pingRange() {
        getBLEService().ping(getAviId(), new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                onPingRangeForRemove(code);
            }
        });
    }

    /**
     * A SUCCESS code means the device answered in range and removal begins; any other code,
     * including a timeout, is reported as onItemNotFound.
     */
    private void onPingRangeForRemove(MessageResponseCode code) {
        if(MessageResponseCode.SUCCESS.equals(code)) {
            AviOnLogger.i(TAG, "item " + getAviId() + " found");
            onItemFoundForRemoval();
        } else {
            AviOnLogger.i(TAG, "item " + getAviId() + " not found");
            listener.onItemNotFound();
        }
    }

    /*
     * if active countdown call resetCountdown, wait a few seconds, and send unclaim.
     */
    protected void onItemFoundForRemoval() {
        Runnable sendUnclaim = new Runnable() {
            public void run() {
                sendUnclaimMessage();
            }
        };

        // Example: with an active countdown the reset goes out at t=0 and the unclaim at 3000 ms,
        // so the rediscovery scan starts at 8000 ms; without one the unclaim goes out at once.
        if (hasActiveCountdown()) {
            cancelActiveCountdown(true);
            ThreadUtils.execute(sendUnclaim, WAIT_RESETCOUNTDOWN_PROCESSED_MS);
        } else {
            sendUnclaimMessage();
        }
    }

    /**
     * Clears unclaimed before each attempt so a confirmation left from an earlier attempt cannot
     * count, then arms the timer that later starts the rediscovery scan.
     */
    private void sendUnclaimMessage() {
        unclaimed = false;
        getBLEService().unclaim(getAviId());
        AviOnLogger.i(TAG, "Start UnclaimTimerTask, time(ms): " + UNCLAIM_TIMEOUT);
        // A new Timer per attempt; stopUnclaimTimer cancels it and nulls the field, which is how
        // later calls know no timer is pending.
        unclaimTimer = new Timer();
        unclaimTimerTask = new UnclaimTimerTask();
        unclaimTimer.schedule(unclaimTimerTask, UNCLAIM_TIMEOUT);
    }

    /**
     * False for any item that is not an OperableItem, so cancelActiveCountdown's cast is only
     * reached for operable items.
     */
    private boolean hasActiveCountdown() {
        return item instanceof OperableItem && ((OperableItem) item).isActiveCountdown();
    }

    /*
     * if requested, send resetCountdown to device; stop countdown service task, set item active
     * countdown to false.
     */
    private void cancelActiveCountdown(boolean resetCountdown) {
        if (resetCountdown) {
            AviOnLogger.i(TAG, "item " + getAviId() + ": resetting countdown on device before unclaim");
            getBLEService().resetCountdown(item.getAviId());
        }
        // The cast holds because both callers check hasActiveCountdown first.
        OperableItem operableItem = (OperableItem) item;
        operableItem.setActiveCountdown(false);
        // Also stops the app-side countdown timer so the local state no longer shows a running
        // countdown.
        AviOnApplication.getInstance().getCountdownService().stopTimer(operableItem);
    }

    /**
     * enable=false only stops discovery; enable=true also schedules the end of the scan window.
     */
    private void scanLeDevice(final boolean enable) {
        getBLEService().discover(enable);
        if (enable) {
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs after SCAN_PERIOD even when the device was already confirmed;
                    // stopUnclaimTimer then runs again and the unclaimed flag keeps a success from
                    // being reported as a failure.
                    AviOnLogger.i(TAG, "Stop unclaim timer(ms): " + SCAN_PERIOD);
                    stopUnclaimTimer();
                    if (!unclaimed) {
                        AviOnLogger.i(TAG, "unclaim failed");
                        listener.onUnClaimFail();
                    }
                }
            }, SCAN_PERIOD);
        }
    }

    /**
     * Called by every stage that ends the wait. Besides the timer, it stops discovery and drops
     * discoverReceiver.
     */
    public void stopUnclaimTimer() {
        if (unclaimTimer != null) {
            unclaimTimer.cancel();
            unclaimTimer.purge();
            unclaimTimer = null;
            // Cancelling the task as well keeps the scan from starting when the unclaim is
            // confirmed within the 5000 ms delay.
            if (unclaimTimerTask != null) {
                unclaimTimerTask.cancel();
            }
        }
        getBLEService().discover(false);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(discoverReceiver);
    }

    /**
     * A discovery broadcast whose MAC matches this item's hardware descriptor counts as proof of
     * the unclaim; broadcasts with an empty MAC are ignored.
     */
    private BroadcastReceiver discoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String macAddress = intent.getStringExtra("MAC_ADDRESS");
            AviOnLogger.i(TAG, "discoverReceiver item " + macAddress);
            if (!macAddress.isEmpty() && ((HardwareDescriptorable) item).getHardwareDescriptor().compareMacAddress
                    (macAddress)) {
                AviOnLogger.i(TAG, "item " + getAviId() + " found ready to claim again");
                // unclaimed is set on every match, but stopUnclaimTimer and the server delete run
                // only on the first.
                unclaimed = true;
                if (!alreadyDisovered) {
                    alreadyDisovered = true;
                    stopUnclaimTimer();
                    removeItemFromServer();
                }
            }
        }
    };

    /**
     * Confirmation from the BLE side; an intent whose DEVICE_ID (0 when absent) differs from this
     * item's id is ignored.
     */
    private BroadcastReceiver onUnclaimedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AviOnLogger.i(TAG, "item " + getAviId() + " found");
            if (intent.getIntExtra("DEVICE_ID", 0) != getAviId()) return;
            // Set once the id matches so a later discovery of this device does not start a second
            // removal.
            alreadyDisovered = true;
            unclaimed = true;
            onItemRemovedBLE(intent);
        }
    };

    /**
     * Receives MODEL_UPDATED; the shared handler acts only on a DELETE for this item's id.
     */
    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onItemRemovedFromServer(intent);
        }
    };

    /**
     * Receives NO_CHANGES_APPLIED and is handled exactly like MODEL_UPDATED, so either broadcast
     * can confirm the delete.
     */
    private BroadcastReceiver changesFailBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onItemRemovedFromServer(intent);
        }
    };

    /*
     * receive from the ble antennas feedback that the device is removed
     */
    private void onItemRemovedBLE(Intent intent) {
        // Checks the id itself, so it does nothing for other devices whichever receiver calls it.
        int deviceId = intent.getIntExtra("DEVICE_ID", 0);
        if (deviceId != getAviId()) return;
        AviOnLogger.i(TAG, "item " + deviceId + " removed from ble");
        // Stopping the timer first cancels a pending rediscovery scan before the server step
        // begins.
        stopUnclaimTimer();
        removeItemFromServer();
    }

    /*
     * ask the changes service to delete the item and set up a timeout; if the server does not
     * confirm the removal in time, the item is removed from the model anyway.
     */
    private void removeItemFromServer() {
        AviOnLogger.i(TAG, "item " + getAviId() + " removing from server");
        // The confirmation is expected as a local broadcast to changesBroadcastReceiver or
        // changesFailBroadcastReceiver.
        AviOnApplication.getInstance().getChangesService().itemDeleted(item);
        removeTimeout.post(new Runnable() {
            @Override
            public void run() {
                AviOnLogger.i(TAG, "Error on removeItemFromServer: timeout");
                removeFromModel();
            }
        });

    }

    /*
     * when the server confirms the deletion of this item, remove it from the local model
     */
    private void onItemRemovedFromServer(Intent intent) {
        // The entity id defaults to -1 when missing. Example: a DELETE for entity 12 while this
        // item is 12 cancels the fallback and cleans the model; an UPDATE for 12 or a DELETE for
        // 13 does nothing.
        PushChanges.ChangesAction action = PushChanges.ChangesAction.class.cast(
                intent.getSerializableExtra(ChangesExecutor.CHANGE_ACTION));
        if (action.equals(PushChanges.ChangesAction.DELETE) && intent.getIntExtra
                (ChangesExecutor.CHANGE_ACTION_ENTITY_ID, -1) == (getAviId())) {
            AviOnLogger.i(TAG, "item " + getAviId() + " removed from server");
            removeTimeout.cancel();
            removeFromModel();
        }
    }

    /**
     * Only arms the wait and tells the listener. Nothing is sent until a wake-up push for this
     * item arrives, handled in onEvent(WakeUpPushEvent).
     */
    public void unClaim() {
        AviOnLogger.i(TAG, "start unclaim for item " + getAviId());
        listener.onDeviceUnclaimProcess();
        waitingForUnclaim = true;
    }

    /**
     * Skips BLE entirely: the countdown is cleared locally without a device reset and the server
     * delete starts at once.
     */
    public void forceRemove() {
        AviOnLogger.i(TAG, "force remove");
        if(hasActiveCountdown()) {
            cancelActiveCountdown(false);
        }
        removeItemFromServer();
    }

    public Boolean isBatteryPowered() {
        return ((HardwareDescriptorable)item).getHardwareDescriptor().isBatteryPowered();
    }

    /*
     * remove the item from the local model
     */
    private void removeFromModel() {
        // Reached from the server confirmation or from the 30000 ms fallback. Links are cut from
        // every container before the location drops the item and the session is saved.
        ChangesListener.getInstance().unregister(item);
        removeItemFromGroups(item);
        removeItemFromScenes(item);
        removeItemFromController(item, session);
        removeItemFromSchedules(item);
        session.getCurrentLocation().removeItem(item);
        session.save();
        AviOnLogger.i(TAG, "Unclaim completed");
        // onUnClaimCompleted is sent only for items whose isHardwareDescriptorable is true.
        if (item.isHardwareDescriptorable()) {
            listener.onUnClaimCompleted();
        }
    }

    public void removeItemFromSchedules(Item item) {
        // Only devices are handled here; items of any other type pass through unchanged.
        if (Item.Tag.DEVICE.equals(item.getTypeTag())) {
            AviOnLogger.i(TAG, "removing item from groups");
            Device device = (Device) item;
            // A copy is walked so the loop is unaffected if removeSchedule edits the device's own
            // collection.
            for (Schedule schedule : Lists.newArrayList(device.getSchedules())) {
                schedule.getOperableItems().remove(device);
                device.removeSchedule(schedule);
            }
        }
    }

    public void removeItemFromGroups(Item item) {
        // is needed to remove from groups only devices
        if (Item.Tag.DEVICE.equals(item.getTypeTag())) {
            AviOnLogger.i(TAG, "removing item from groups");
            Device device = (Device) item;
            // Same copy-then-remove pattern, here for group.removeDevice.
            for (Group group : Lists.newArrayList(device.getGroups())) {
                group.removeDevice(device);
            }
        }
    }

    public void removeItemFromScenes(Item item) {
        // is needed to remove from scenes only devices and groups
        if (Item.Tag.DEVICE.equals(item.getTypeTag()) || Item.Tag.GROUP.equals(item.getTypeTag())) {
            AviOnLogger.i(TAG, "removing item from scenes");
            OperableItem operableItem = (OperableItem) item;
            for (Scene scene : Lists.newArrayList(operableItem.getScenes())) {
                SceneMember sceneMember = scene.getCurrentMember(operableItem);
                // Scenes without a current member for this item are skipped.
                if (sceneMember != null) {
                    scene.removeMember(sceneMember);
                }
            }
        }
    }

    /**
     * Static so it needs only an item and a session. Every entry from getControllers is cast to
     * Controller. The item is cleared where it is the operable item, and it is removed by id from
     * each controller's controlled items either way.
     */
    public static void removeItemFromController(Item item, AviOnSession session) {
        for (Item i : session.getCurrentLocation().getControllers()) {
            Controller controller = (Controller) i;
            if (item.equals(controller.getOperableItem())) {
                controller.setOperableItem(null);
            }
            controller.removeControlledItemById(item.getAviId());
        }
    }

    /**
     * Pairs with unRegisterReceivers. discoverReceiver is left out because UnclaimTimerTask
     * registers it only when the scan starts.
     */
    public void registerReceivers(){
        BluetoothLeServiceAction.ON_UNCLAIMED.register(context, onUnclaimedReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));
        LocalBroadcastManager.getInstance(context).registerReceiver(changesFailBroadcastReceiver, new IntentFilter(ChangesExecutor.NO_CHANGES_APPLIED));
        registerUnclaimEventListener();
    }

    public void unRegisterReceivers(){
        BluetoothLeServiceAction.ON_UNCLAIMED.unregister(context, onUnclaimedReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(changesBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(changesFailBroadcastReceiver);
        unRegisterUnclaimEventListener();
    }

    public void registerUnclaimEventListener() {
        eventManager.register(this);
    }

    public void unRegisterUnclaimEventListener() {
        eventManager.unregister(this);
    }

    /**
     * Every wake-up is logged, but removal starts only for this item and only after unClaim;
     * clearing the flag afterwards makes a second wake-up do nothing.
     */
    public void onEvent(WakeUpPushEvent event) {
        AviOnLogger.i(TAG, "Received wake-up for item " + event.getAviId() + " listen for item " + getAviId());
        if (event.belongsTo(item) && waitingForUnclaim) {
            listener.onBatteryDeviceUnclaimProcess();
            onItemFoundForRemoval();
            waitingForUnclaim = false;
        }
    }

    /**
     * Starts the range check for this item whatever the event carries; the ping result chooses
     * between removal and onItemNotFound.
     */
    public void onEvent(UnclaimEvent event) {
        pingRange();
    }

    /**
     * Hands the decision to the listener through askForForceRemove; forceRemove is the path that
     * skips BLE.
     */
    public void onEvent(DeviceBrokenEvent event) {
        AviOnLogger.i(TAG, "item " + getAviId() + " is broken");
        listener.askForForceRemove();
    }

    /**
     * Cancels a pending unClaim wait, so a later wake-up no longer starts removal.
     */
    public void onEvent(DismissOverlayEvent event) {
        waitingForUnclaim = false;
    }

    private int getAviId() {
        return item.getAviId();
    }

    private BluetoothLeService getBLEService() {
        return bleService;
    }

    /**
     * Runs once, UNCLAIM_TIMEOUT after the unclaim. It registers discoverReceiver before starting
     * discovery so a matching broadcast arriving at once is not missed.
     */
    private class UnclaimTimerTask extends TimerTask {
        @Override
        public void run() {
            AviOnLogger.i(TAG, "Launching UnclaimTimerTask to check if device is removed");
            BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.register(context, discoverReceiver);
            scanLeDevice(true);
        }
    }

}
