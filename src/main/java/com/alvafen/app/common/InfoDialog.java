/*
 * Shows one device's hardware details (date row, battery status, firmware versions, MAC address,
 * IP, and product for test accounts) in a dialog, and turns its buttons into refresh, sync and
 * dismiss events on an EventManager. The fields are filled from fragment arguments before the
 * views exist. Once the views are bound, afterViews subscribes, renders everything from
 * hardwareDescriptor and posts a refresh request. ConnectionEvent and FirmwareVersionPushEvent
 * re-render the whole dialog. updateDate, updateTime and updateBatteryLevel are public so callers
 * can push live values. onDismiss posts a dismiss event and unsubscribes.
 */
package com.alvafen.app.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.ble.response.event.FirmwareVersionPushEvent;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.DismissInfoEvent;
import com.alvafen.bus.RefreshInfoEvent;
import com.alvafen.bus.SyncInfoEvent;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.StringUtils;
import com.alvafen.util.ViewUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.info_dialog_layout)
public class InfoDialog extends DialogFragment implements Subscriber {
    private static String TAG = InfoDialog.class.getSimpleName();
    /**
     * Each dialog has its own subscription. It is registered in afterViews and unregistered in
     * onDismiss, and every button event is posted through it.
     */
    private EventManager eventManager = new EventManager();
    /**
     * Battery thresholds in updateBatteryLevel: below 80 shows recharge, 80 to 89 shows low, and
     * 90 or more shows good.
     */
    private static int RECHARGE = 80;
    private static int LOW = 90;

    @FragmentArg
    protected String title;

    /**
     * Required: updateViews and updateRabIp dereference it without a null check.
     */
    @FragmentArg
    protected HardwareDescriptor hardwareDescriptor;

    @FragmentArg
    protected boolean shouldDisplayCheckUp;

    /**
     * Must be supplied, because updateViews switches on it and a switch on a null enum throws
     * NullPointerException.
     */
    @FragmentArg
    protected InfoType infoType;

    @Bean
    protected PermissionsManager permissionsManager;

    @ViewById(R.id.top_panel)
    protected View topPanelView;

    @ViewById(R.id.title_divider)
    protected View titleDividerView;

    @ViewById(R.id.title_text)
    protected TextView titleTextView;

    @ViewById
    protected LinearLayout date_layout;

    @ViewById
    protected TextView date_value;

    @ViewById
    protected TextView time_value;

    @ViewById
    protected TextView battery_title;

    @ViewById
    protected TextView battery_value;

    @ViewById
    protected TextView wake_up_text;
    @ViewById
    protected TextView firmware_title;

    @ViewById
    protected TextView firmware_value;

    @ViewById
    protected TextView mac_address_value;

    @ViewById
    protected TextView rab_ip_title;

    @ViewById
    protected TextView rab_ip_value;

    @ViewById
    protected TextView product_title;

    @ViewById
    protected TextView product_value;

    @ViewById
    protected TextView button_refresh;

    @ViewById
    protected TextView button_sync;

    @ViewById
    protected TextView dismiss;

    public static final String INFO_DIALOG_FRAGMENT_ID = "INFO_DIALOG_FRAGMENT_ID";

    /**
     * DISMISS shows only the dismiss button; REFRESH_AND_SYNC also shows refresh and sync.
     */
    public static enum InfoType {DISMISS, REFRESH_AND_SYNC}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.InfoDialogTheme);
        // The window title bar is dropped because the layout's own top panel carries the title
        // text.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelling with the back key closes the dialog without calling dismiss(), so onDismiss
        // is the place that always runs on close.
        dialog.setCancelable(true);
        return dialog;
    }

    @AfterViews
    public void afterViews() {
        // Registration comes before the refresh request is posted, so events sent in reply find
        // the dialog already subscribed.
        eventManager.register(this);
        updateViews();
        requestRefresh();
    }

    private void updateViews() {

        // Read on every render, so a ConnectionEvent re-enables or disables refresh and sync to
        // match the current mesh state.
        boolean isMeshActive = AviOnApplication.getInstance().isMeshActive();

        switch (infoType) {
            case REFRESH_AND_SYNC:
                button_refresh.setVisibility(View.VISIBLE);
                button_sync.setVisibility(View.VISIBLE);
                dismiss.setVisibility(View.VISIBLE);
                break;
            case DISMISS:
                button_refresh.setVisibility(View.GONE);
                button_sync.setVisibility(View.GONE);
                dismiss.setVisibility(View.VISIBLE);
                break;
        }

        ViewUtils.enableDisableView(button_refresh, isMeshActive);
        ViewUtils.enableDisableView(button_sync, isMeshActive);

        topPanelView.setBackground(getResources().getDrawable(R.drawable.rounded_top_layout));
        titleDividerView.setBackgroundColor(getResources().getColor(R.color.refresh_action_bar_background_color));
        titleTextView.setTextColor(getResources().getColor(R.color.neutral_light));
        titleTextView.setText(title);

        // Runs after the infoType switch on purpose: a device without a clock hides the sync
        // button even in REFRESH_AND_SYNC mode.
        if (hardwareDescriptor.hasClock()) {
            date_layout.setVisibility(View.VISIBLE);
        } else {
            date_layout.setVisibility(View.GONE);
            button_sync.setVisibility(View.GONE);
        }

        if (hardwareDescriptor.isBatteryPowered()) {
            battery_title.setVisibility(View.VISIBLE);
            battery_value.setVisibility(View.VISIBLE);
            wake_up_text.setVisibility(View.VISIBLE);
        } else {
            battery_title.setVisibility(View.GONE);
            battery_value.setVisibility(View.GONE);
            wake_up_text.setVisibility(View.GONE);
        }

        // getFirmwares() must not return null, because updateFirmwareVersions reads its length
        // directly.
        updateFirmwareVersions(hardwareDescriptor.getFirmwares());
        updateMACAddress(hardwareDescriptor.getFormattedMacAddress());
        updateRabIp(hardwareDescriptor.getIp());

        // For other accounts the product row is not touched, so it keeps whatever visibility the
        // layout gives it.
        if (User.getInstance().getCredentials().isTestAccount()) {
            product_title.setVisibility(View.VISIBLE);
            product_value.setVisibility(View.VISIBLE);

            product_value.setText(String.format("%s / %s", hardwareDescriptor.getProduct().getName(),
                    hardwareDescriptor.getProduct().getVendorName()));
        }
    }

    public void updateDate(String date) {
        // Ignores empty input, and also does nothing after onDestroyView has cleared date_value.
        // updateTime follows the same rule.
        if (!StringUtils.isNullOrEmpty(date) && date_value != null) {
            date_value.setText(date);
        }
    }

    public void updateTime(String time) {
        if (!StringUtils.isNullOrEmpty(time) && time_value != null) {
            time_value.setText(time);
        }
    }

    public void updateBatteryLevel(int batteryLevel) {
        String batteryStatus;

        // String.valueOf of an int is never empty, so the classification below always runs. For
        // example, 85 is not below 80 but is below 90, so it shows low. Unlike updateDate,
        // battery_value is not null-checked.
        if (!StringUtils.isNullOrEmpty(String.valueOf(batteryLevel))) {

            if (batteryLevel < RECHARGE) {
                batteryStatus = getString(R.string.recharge);
            } else if (batteryLevel < LOW) {
                batteryStatus = getString(R.string.low);
            } else {
                batteryStatus = getString(R.string.good);
            }

            battery_value.setText(batteryStatus);
        }
    }

    public void updateFirmwareVersions(String[] firmwares) {
        // An empty array leaves the existing text in place. For {"1.2", "3.4"} the loop builds
        // "1.2 / 3.4".
        if (firmwares.length > 0) {
            String firmware = "";

            for (int i = 0; i < firmwares.length; i++) {
                firmware += (i > 0 ? " / " : "") + firmwares[i];

            }
            firmware_value.setText(firmware);
        }
    }

    public void updateMACAddress(String macAddress) {
        if (!StringUtils.isNullOrEmpty(macAddress)) {
            // Colons are stripped before the sanitizer sees the address, and its result is
            // upper-cased for display.
            mac_address_value.setText(MACAddressSanitizer.changeOriginalFormat(macAddress.replace(":", "")).toUpperCase());
        }
    }

    public void updateRabIp(String rab_ip) {
        // The row is shown only for products where isRab() is true and the IP is non-empty; in
        // every other case both views are hidden.
        if (hardwareDescriptor.getProduct().isRab() && !StringUtils.isNullOrEmpty(rab_ip)) {
            rab_ip_title.setVisibility(View.VISIBLE);
            rab_ip_value.setVisibility(View.VISIBLE);
            rab_ip_value.setText(rab_ip);
        } else {
            rab_ip_title.setVisibility(View.GONE);
            rab_ip_value.setVisibility(View.GONE);
        }
    }

    private void requestRefresh() {
        // Posts the same event as the refresh button, so opening the dialog fetches fresh data
        // straight away.
        eventManager.post(new RefreshInfoEvent());
    }

    @Click
    public void button_refresh() {
        eventManager.post(new RefreshInfoEvent());
    }

    @Click
    public void button_sync() {
        eventManager.post(new SyncInfoEvent());
    }

    @Click
    @Override
    public void dismiss() {
        // The framework also calls onDismiss when the dialog closes, so a button dismissal can
        // post DismissInfoEvent twice.
        eventManager.post(new DismissInfoEvent());

        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs for every way of closing, including a back-key cancel. Unregistering here stops
        // later events from re-rendering released views.
        eventManager.post(new DismissInfoEvent());
        eventManager.unregister(this);

        super.onDismiss(dialogInterface);
    }

    public void onEventMainThread(ConnectionEvent connectionEvent) {
        // Only the connection state is logged; updateViews then re-renders everything, including
        // the mesh-dependent button states.
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + connectionEvent.isConnected());
        updateViews();
    }

    public void onEventMainThread(FirmwareVersionPushEvent event) {
        // The event's content is not read; the dialog is rebuilt from the stored
        // hardwareDescriptor.
        updateViews();
    }
}
