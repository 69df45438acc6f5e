/*
 * Loads and deletes one schedule, identified by a hash code, through a ScheduleViewModel, and
 * reports to the view it is given. setView and setScheduleHashCode must come before start and
 * deleteSchedule, because both rely on them. deleteSchedule shows the overlay and asks the view
 * model to delete. The outcome arrives later as a ScheduleUpdatedEvent, whose handler hides the
 * overlay and then either closes the view or shows a generic error.
 */
package com.alvafen.app.device.schedule;

import com.alvafen.R;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.ScheduleUpdatedEvent;
import com.alvafen.event.Subscriber;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class ScheduleConfigurationPresenter implements ScheduleConfigurationContract.Presenter, Subscriber {

  private static String TAG = "ScheduleConfigurationPresenter";

  @Bean
  protected ScheduleViewModel viewModel;

  @StringRes(R.string.generic_error)
  protected String genericErrorString;

  private ScheduleConfigurationContract.View mScheduleConfigurationContractView;
  private int scheduleHashCode;

  /**
   * Reacts to every ScheduleUpdatedEvent whatever its action; success is checked only inside the
   * callback, after the overlay has been hidden.
   */
  public void onEvent(final ScheduleUpdatedEvent event) {
    AviOnLogger.i(TAG, "ScheduleUpdatedEvent received, action: " + event.getChangesAction().getDescription());

    mScheduleConfigurationContractView.hideDeletingScheduleDialog(new OverlayDialogHelper.DialogCallback() {
      @Override
      public void onFinish() {

        if (event.getChangesResponseCode().isSuccess()) {
          mScheduleConfigurationContractView.terminate();
        } else {
          mScheduleConfigurationContractView.showError(genericErrorString);
        }
      }
    });

  }

  @Override
  public void setView(ScheduleConfigurationContract.View view) {
    mScheduleConfigurationContractView = view;
  }

  public void setScheduleHashCode(int scheduleHashCode) {
    this.scheduleHashCode = scheduleHashCode;
  }

  @Override
  public void start() {
    viewModel.initialize(scheduleHashCode);
  }

  @Override
  public void deleteSchedule() {
    mScheduleConfigurationContractView.showDeletingScheduleOverlay(viewModel.getName());
    viewModel.delete();
  }
}
