/*
 * Subclass of SettingsFragment that supplies its helper beans, inflates the settings layout when
 * the base class gives no view, and binds the six settings cell views before calling afterView.
 * The helpers are fetched in onCreate from the host activity. The cells are looked up in
 * onViewCreated and cleared in onDestroyView, so they are valid only between those two callbacks.
 * FragmentBuilder_ creates instances with an arguments bundle.
 */
package com.alvafen.app.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.device.details.CustomCellView;
import com.alvafen.app.rating.AppRatingCoordinator_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsFragment_ extends SettingsFragment implements HasViews, OnViewChangedListener {

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Same notifier swap as in the activity: this fragment registers on its own notifier
        // during init_, and the previous notifier is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so lookups return null
        // instead of failing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The base class may supply its own view; only when it returns null is settings_fragment
        // inflated, without attaching it to the container because the fragment manager adds it.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.settings_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view and cell references once the view is destroyed stops the fragment from
        // holding the old hierarchy while it lives on, for example on the back stack.
        contentView_ = null;
        aboutCellView = null;
        tourCellView = null;
        networkStatusCellView = null;
        bridgeSettingsCellView = null;
        debuggerCellView = null;
        rateCellView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        // getActivity is non-null here because onCreate runs after the fragment is attached.
        session = AviOnSession_.getInstance_(getActivity());
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SettingsFragment_.FragmentBuilder_ builder() {
        return new SettingsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        aboutCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.about_cell));
        tourCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.tour_cell));
        networkStatusCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.network_status_cell));
        bridgeSettingsCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.bridge_settings_cell));
        debuggerCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.debugger_cell));
        rateCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.rate_cell));
        afterView();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<SettingsFragment_.FragmentBuilder_, SettingsFragment> {

        @Override
        public SettingsFragment build() {
            SettingsFragment_ fragment_ = new SettingsFragment_();
            // args holds whatever extras were set on the builder and becomes the fragment's
            // arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
