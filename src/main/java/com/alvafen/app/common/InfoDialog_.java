/*
 * Wires InfoDialog's annotations at runtime. onCreate copies Bundle arguments into the fields.
 * onCreateView inflates info_dialog_layout. onViewCreated triggers onViewChanged, which looks up
 * every view, attaches click listeners and then calls afterViews. FragmentBuilder_ writes
 * arguments under the same *_ARG keys that injectFragmentArguments_ reads back, so the two must
 * stay in step. onDestroyView nulls every view reference, and InfoDialog's null checks in
 * updateDate and updateTime depend on that.
 */
package com.alvafen.app.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.domain.HardwareDescriptor;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InfoDialog_
        extends InfoDialog
        implements HasViews, OnViewChangedListener {

    /**
     * Shared by FragmentBuilder_ and injectFragmentArguments_; a key renamed on only one side
     * silently leaves its field at its default value.
     */
    public static final String TITLE_ARG = "title";
    public static final String HARDWARE_DESCRIPTOR_ARG = "hardwareDescriptor";
    public static final String SHOULD_DISPLAY_CHECK_UP_ARG = "shouldDisplayCheckUp";
    public static final String INFO_TYPE_ARG = "infoType";
    /**
     * Collects the listeners registered during this fragment's onCreate so that onViewCreated can
     * notify exactly them.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so the registration in init_ lands on it, then
        // restores the previous notifier so other components are unaffected. init_ runs before
        // super.onCreate, so the arguments are already in the fields.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, which is why the bindings in
        // onViewChanged are null-checked.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // InfoDialog does not override onCreateView, and the base Fragment returns null, so the
        // layout is inflated here without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.info_dialog_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the old hierarchy be released and makes later update
        // calls find null instead of stale views.
        contentView_ = null;
        topPanelView = null;
        titleDividerView = null;
        titleTextView = null;
        date_layout = null;
        date_value = null;
        time_value = null;
        battery_title = null;
        battery_value = null;
        wake_up_text = null;
        firmware_title = null;
        firmware_value = null;
        mac_address_value = null;
        rab_ip_title = null;
        rab_ip_value = null;
        product_title = null;
        product_value = null;
        button_refresh = null;
        button_sync = null;
        dismiss = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the notifier that onCreate swapped in, not with the global one.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // getActivity() is available because this runs from onCreate.
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the content view exists, so internalFindViewById can
        // resolve ids.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the layout has no view with that id.
        topPanelView = (View) hasViews.internalFindViewById(R.id.top_panel);
        titleDividerView = (View) hasViews.internalFindViewById(R.id.title_divider);
        titleTextView = (TextView) hasViews.internalFindViewById(R.id.title_text);
        date_layout = (LinearLayout) hasViews.internalFindViewById(R.id.date_layout);
        date_value = (TextView) hasViews.internalFindViewById(R.id.date_value);
        time_value = (TextView) hasViews.internalFindViewById(R.id.time_value);
        battery_title = (TextView) hasViews.internalFindViewById(R.id.battery_title);
        battery_value = (TextView) hasViews.internalFindViewById(R.id.battery_value);
        wake_up_text = (TextView) hasViews.internalFindViewById(R.id.wake_up_text);
        firmware_title = (TextView) hasViews.internalFindViewById(R.id.firmware_title);
        firmware_value = (TextView) hasViews.internalFindViewById(R.id.firmware_value);
        mac_address_value = (TextView) hasViews.internalFindViewById(R.id.mac_address_value);
        rab_ip_title = (TextView) hasViews.internalFindViewById(R.id.rab_ip_title);
        rab_ip_value = (TextView) hasViews.internalFindViewById(R.id.rab_ip_value);
        product_title = (TextView) hasViews.internalFindViewById(R.id.product_title);
        product_value = (TextView) hasViews.internalFindViewById(R.id.product_value);
        button_refresh = (TextView) hasViews.internalFindViewById(R.id.button_refresh);
        button_sync = (TextView) hasViews.internalFindViewById(R.id.button_sync);
        dismiss = (TextView) hasViews.internalFindViewById(R.id.dismiss);

        // Each click is routed to the annotated InfoDialog method of the same name, which posts
        // the matching event.
        if (button_refresh != null) {
            button_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InfoDialog_.this.button_refresh();
                }
            });
        }
        if (button_sync != null) {
            button_sync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InfoDialog_.this.button_sync();
                }
            });
        }
        if (dismiss != null) {
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InfoDialog_.this.dismiss();
                }
            });
        }
        // Called last because updateViews dereferences the bound views.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A missing bundle or a missing key leaves the field at its default (null or false). A
        // null infoType or hardwareDescriptor then fails later in updateViews.
        if (args_ != null) {
            if (args_.containsKey(TITLE_ARG)) {
                title = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(HARDWARE_DESCRIPTOR_ARG)) {
                hardwareDescriptor = ((HardwareDescriptor) args_.getSerializable(HARDWARE_DESCRIPTOR_ARG));
            }
            if (args_.containsKey(SHOULD_DISPLAY_CHECK_UP_ARG)) {
                shouldDisplayCheckUp = args_.getBoolean(SHOULD_DISPLAY_CHECK_UP_ARG);
            }
            if (args_.containsKey(INFO_TYPE_ARG)) {
                infoType = ((InfoDialog.InfoType) args_.getSerializable(INFO_TYPE_ARG));
            }
        }
    }

    /**
     * Chained setters each put one value into the args Bundle and return the builder. build()
     * hands that Bundle to a new InfoDialog_ and returns it typed as InfoDialog.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, InfoDialog> {

        @Override
        public InfoDialog build() {
            InfoDialog_ fragment_ = new InfoDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public FragmentBuilder_ hardwareDescriptor(HardwareDescriptor hardwareDescriptor) {
            args.putSerializable(HARDWARE_DESCRIPTOR_ARG, hardwareDescriptor);
            return this;
        }

        public FragmentBuilder_ shouldDisplayCheckUp(boolean shouldDisplayCheckUp) {
            args.putBoolean(SHOULD_DISPLAY_CHECK_UP_ARG, shouldDisplayCheckUp);
            return this;
        }

        public FragmentBuilder_ infoType(InfoDialog.InfoType infoType) {
            args.putSerializable(INFO_TYPE_ARG, infoType);
            return this;
        }
    }
}
