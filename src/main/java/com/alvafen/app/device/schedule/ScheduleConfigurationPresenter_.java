/*
 * Fills the presenter's error string and view model from a Context. getInstance_ builds a new
 * instance on every call, and rebind swaps the Context and fills both fields again.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;
import android.content.res.Resources;

import com.alvafen.R;

public final class ScheduleConfigurationPresenter_
    extends ScheduleConfigurationPresenter
{

    private Context context_;

    private ScheduleConfigurationPresenter_(Context context) {
        context_ = context;
        init_();
    }

    public static ScheduleConfigurationPresenter_ getInstance_(Context context) {
        return new ScheduleConfigurationPresenter_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        genericErrorString = resources_.getString(R.string.generic_error);
        viewModel = ScheduleViewModel_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
