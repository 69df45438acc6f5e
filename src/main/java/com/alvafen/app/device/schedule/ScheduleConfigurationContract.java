/*
 * Pairs the schedule configuration screen with its presenter: the presenter triggers deletion, and
 * the view shows a deletion overlay and later hides it, reporting back through a callback.
 */
package com.alvafen.app.device.schedule;

import com.alvafen.app.BasePresenter;
import com.alvafen.app.BaseView;
import com.alvafen.app.common.OverlayDialogHelper;

public interface ScheduleConfigurationContract {


  interface View extends BaseView {

    void showDeletingScheduleOverlay(String scheduleName);

    void hideDeletingScheduleDialog(OverlayDialogHelper.DialogCallback callback);

  }

  interface Presenter extends BasePresenter<View> {

    void deleteSchedule();

  }

}
