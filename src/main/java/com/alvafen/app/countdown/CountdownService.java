package com.alvafen.app.countdown;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnNotificationsManager;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.User;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

/**
 * Every tracked countdown lives in timersMap under its item's ItemLocator, so all per-item lookups
 * below go through item.getLocator().
 */
@EService
public class CountdownService extends Service {

  private static final String TAG = CountdownService.class.getSimpleName();
  private static final int ONE_SEC_IN_MILLIS = 1000;
  public static final String BROADCAST_ACTION_COUNTDOWN = "com.alvafen.app.countdown_br";
  public static final String COUNTDOWN_EXTRA_MILLIS = "com.alvafen.app.countdown_extra_millis";
  public static final String COUNTDOWN_EXTRA_NAME = "com.alvafen.app.countdown_extra_name";
  /**
   * A single Intent is reused for every broadcast. Each send overwrites both extras, so both must
   * be put before every sendBroadcast.
   */
  Intent broadcastIntent = new Intent(BROADCAST_ACTION_COUNTDOWN);
  IBinder mBinder = new LocalBinder(); // interface for clients that bind
  protected List<ItemLocator> countdownsToDelete;
  @Bean
  protected AviOnSession session;
  @Bean
  protected AviOnNotificationsManager aviOnNotificationsManager;
  protected Map<ItemLocator, CountDownTimerImproved> timersMap;

  @Override
  public void onCreate() {
    super.onCreate();
    // The map and list start empty on each creation, so no countdown timer exists yet when the
    // flags below are cleared.
    if (timersMap == null) {
      timersMap = Maps.newHashMap();
    }
    if (countdownsToDelete == null) {
      countdownsToDelete = Lists.newArrayList();
    }
    Log.i(TAG, "Starting timer service...");
    // A new service holds no timers, so any item still flagged as having an active countdown is
    // reset and the change is persisted.
    if (session.isAuthenticated() && session.isCurrentLocationAvailable()) {
      if (User.getInstance() != null && session.getCurrentLocation().getDevices() != null) {
        for (OperableItem operableItem : session.getCurrentLocation().getOperableItems()) {
          operableItem.setActiveCountdown(false);
        }
        session.save();
      }
    }
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    // Registers this instance with the application so other code can reach it without binding.
    AviOnApplication.getInstance().setCountdownService(this); // is this the best practice?
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public IBinder onBind(Intent arg0) {
    return mBinder;
  }

  /**
   * Start a new Timer for a given OperableItem
   * 
   * @param operableItem the OperableItem you want to start the countdown
   * @param counter how much time in seconds, you want to watch
   */
  public void startNewCountdown(final OperableItem operableItem, long counter) {
    // The counter is in seconds and ticks come every second. For example, 90 gives 90000 ms and
    // about 90 ticks.
    CountDownTimerImproved timer =
        new CountDownTimerImproved(counter * ONE_SEC_IN_MILLIS, ONE_SEC_IN_MILLIS) {
          public void onTick(long millisUntilFinished) {
            // Receivers tell countdowns apart by COUNTDOWN_EXTRA_NAME, because all items share one
            // action.
            broadcastIntent.putExtra(COUNTDOWN_EXTRA_MILLIS, millisUntilFinished);
            broadcastIntent.putExtra(COUNTDOWN_EXTRA_NAME, operableItem.getIdentifier());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
            // Integer division truncates, so 4999 ms logs as 4 seconds.
            Log.i(TAG,
                operableItem.getName() + " seconds remaining: " + millisUntilFinished / 1000 + " ("
                    + millisUntilFinished + ")");
          }

          public void onFinish() {
            finishCountdown(operableItem);
          }
        };
    timer.setmItemLocator(operableItem.getLocator());
    timer.start();
    // Any running countdown keeps the service in the foreground with the COUNTDOWN_ACTIVE
    // notification. checkCountdownForeground is what drops it.
    startForeground(
        aviOnNotificationsManager
            .getNotificationId(AviOnNotificationsManager.NotificationType.COUNTDOWN_ACTIVE),
        aviOnNotificationsManager.buildNotification(
            AviOnNotificationsManager.NotificationType.COUNTDOWN_ACTIVE,
            getString(R.string.countdown_active), ""));
    // Starting a second countdown for the same locator replaces its map entry and cancels the old timer.
    CountDownTimerImproved previousTimer = timersMap.put(operableItem.getLocator(), timer);
    if (previousTimer != null) {
      previousTimer.cancel();
    }
  }

  /**
   * Check if a Timer for a given Item is already running
   * 
   * @param item the {@link OperableItem} you want to check the Countdown.
   * @return true if the Timer for this {@link OperableItem} is already running, false otherwise.
   */
  public boolean isTimerRunning(OperableItem item) {
    // A missing map entry throws NullPointerException, which is caught, so an unknown item reads
    // as not running.
    try {
      ItemLocator itemLocator = item.getLocator();
      return timersMap.get(itemLocator).isActive() && !timersMap.get(itemLocator).isPaused();
    } catch (Exception e) {
      return false;
    }
  }

  public boolean isTimerActive(OperableItem item) {
    try {
      return timersMap.get(item.getLocator()).isActive();
    } catch (Exception e) {
      return false;
    }
  }

  public boolean isTimerPaused(OperableItem item) {
    try {
      return timersMap.get(item.getLocator()).isPaused();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Pause the Timer for a given Item
   * 
   * @param item the {@link OperableItem} you want to pause the Countdown
   */
  public void pauseTimer(OperableItem item) {
    try {
      timersMap.get(item.getLocator()).pause();
    } catch (Exception e) {
    }
  }

  /**
   * Resume the Timer for a given Item
   * 
   * @param item the {@link OperableItem} you want to resume the Countdown
   */
  public void resumeTimer(OperableItem item) {
    try {
      timersMap.get(item.getLocator()).resume();
    } catch (Exception e) {
    }
  }

  /**
   * Stop the Timer for a given Item
   * 
   * @param item the {@link OperableItem} you want to stop the Countdown
   */
  public void stopTimer(OperableItem item) {
    try {
      timersMap.get(item.getLocator()).cancel();
      checkCountdownForeground();
    } catch (Exception e) {
    }
  }

  /**
   * 
   * @param item the {@link OperableItem} you want to get the remaining time in milliseconds.
   * @return the time remaining for the Countdown in milliseconds.
   */
  public long getRemainingMillis(OperableItem item) {
    // Returns -1 when no timer exists for the item.
    try {
      return timersMap.get(item.getLocator()).getMillisLeft();
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * 
   * @param item the {@link OperableItem} you want to get the total time for this countdown in
   *        millis.
   * @return the total time in milliseconds for this Countdown. Return -1 in case map is not
   *         properly initialized or item doesn't exist on Map.
   */
  public long getTotalMillis(OperableItem item) {
    try {
      return timersMap.get(item.getLocator()).getTotalMillis();
    } catch (Exception e) {
      return -1;
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
    restartServiceIntent.setPackage(getPackageName());
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public void checkCountdownForeground() {
    // Only runs for an authenticated user. Queued deletions are cleared first so their flags are
    // off before the scan.
    if (User.isAuthenticated()) {
      checkCountdownsForDeletion();
      boolean foregroundRequired = false;
      if (User.getInstance() != null) {
        if (session.isCurrentLocationAvailable()) {
          for (OperableItem operableItem : session.getCurrentLocation().getOperableItems()) {
            if (operableItem.isActiveCountdown())
              foregroundRequired = true;
          }
        }
      }
      // Foreground is kept while any item in the current location still has an active countdown.
      if (!foregroundRequired)
        stopForeground(true);
    }
  }

  private void checkCountdownsForDeletion() {
    // Queued locators that no longer resolve in the current location are skipped.
    for (ItemLocator countdown : countdownsToDelete) {
      OperableItem queuedItem = session.getCurrentLocation().findOperableItem(countdown);
      if (queuedItem != null) {
        queuedItem.setActiveCountdown(false);
      }
    }
    // Saves only when something was queued, and empties the queue so each entry is handled once.
    if (!countdownsToDelete.isEmpty()) {
      Log.d(TAG, "clearing countdownsToDelete");
      countdownsToDelete.clear();
      session.save();
    }
  }

  /**
   * Send a Notification to user, saying the countdown has finished for the given item. Also, set
   * the OperableItem flag ActiveCountdown as false.
   * 
   * @param operableItem the {@link OperableItem} that just finished Countdown
   */
  public void finishCountdown(OperableItem operableItem) {
    try {
      CountDownTimerImproved finishedTimer = timersMap.get(operableItem.getLocator());
      // Sends a final 0 ms update so listeners see the countdown reach zero, even though the
      // timer's last tick may be above zero.
      broadcastIntent.putExtra(COUNTDOWN_EXTRA_MILLIS, 0L);
      broadcastIntent.putExtra(COUNTDOWN_EXTRA_NAME, operableItem.getIdentifier());
      LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);

      Log.i(TAG, "Timer finished");
      // cancel the current one
      finishedTimer.cancel();
      // Queued even when the user is not authenticated, so checkCountdownForeground can clear the
      // flag later.
      countdownsToDelete.add(operableItem.getLocator());

      if (User.isAuthenticated()) {
        Intent notificationIntent =
            DashboardActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
        PendingIntent pi =
            PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // FLASH reads as "just <action>" and every other action as "is <action>".
        String action =
            operableItem.getCountdownAction().equals(BluetoothLeService.CountdownAction.FLASH) ? " "
                + getString(R.string.just) + " " + operableItem.getCountdownAction().toString()
                : " " + getString(R.string.is) + " " + operableItem.getCountdownAction().toString();
        aviOnNotificationsManager.sendLocalNotification(
            AviOnNotificationsManager.NotificationType.COUNTDOWN_FINISHED, operableItem.getName()
                + action, getString(R.string.countdown_finished));
        // The flag is cleared before the save and the foreground check, so this item no longer
        // keeps the foreground.
        operableItem.setActiveCountdown(false);
        if (BluetoothLeService.CountdownAction.OFF.equals(operableItem.getCountdownAction())) {
          operableItem.off();
        } else if (BluetoothLeService.CountdownAction.ON.equals(operableItem.getCountdownAction())) {
          operableItem.on();
        }
        session.save();// updating activeCountdownFlag on OperableItem
        checkCountdownForeground();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Cancels every timer and leaves the foreground. Map entries are kept.
   */
  public void stop() {
    try {
      for (CountDownTimerImproved timer : timersMap.values()) {
        timer.cancel();
      }

      stopForeground(true);
    } catch (Exception e) {
    }
  }

  public List<ItemLocator> getCountdownsToDelete() {
    return countdownsToDelete;
  }

  /**
   * Hands out the service instance itself, so it only serves clients in the same process.
   */
  public class LocalBinder extends Binder {

    /**
     * Return this instance of CountdownService so clients can call public methods
     */
    public CountdownService getCountdownServiceInstance() {
      return CountdownService.this;
    }
  }
}
