/*
 * Exposes and changes the countdown state of the wrapped OperableItem: it reads the item's active
 * flag and action, and replaces its Countdown record before calling the inherited save().
 */
package com.alvafen.app.countdown;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.Countdown;
import com.alvafen.domain.OperableItem;

import org.androidannotations.annotations.EBean;

@EBean
public class CountdownViewModel extends ItemViewModel<OperableItem, ViewModelContext> {
  private Countdown countdown;

  public boolean isActiveCountdown() {
    return item.isActiveCountdown();
  }

  /**
   * Builds a new Countdown on each call, so no earlier values carry over; the active flag is set
   * too, and save() runs only after both changes are on the item.
   */
  public void updateCountdown(long sTimer, long remaining, boolean active) {
    countdown = new Countdown();
    countdown.setStimer(sTimer);
    countdown.setRemaining(remaining);
    item.setCountdown(countdown);
    item.setActiveCountdown(active);
    save();
  }

  /**
   * Returns the action read back from the item after setting it, rather than echoing the argument.
   */
  public BluetoothLeService.CountdownAction setCountdownAction(
      BluetoothLeService.CountdownAction action) {
    item.setCountdownAction(action);
    return item.getCountdownAction();
  }

  public BluetoothLeService.CountdownAction getCountdownAction() {
    return item.getCountdownAction();
  }
}
