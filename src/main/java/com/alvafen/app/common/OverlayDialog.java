/*
 * Full-screen overlay dialog that lays out one shared view hierarchy in one of several
 * configurations, chosen by the overlayType argument. Once the views are bound, afterViews runs
 * the matching set* method, which sets texts and shows or hides views. It then applies any
 * caller-supplied title and description over what that method wrote. BLE_SAVING and REMOVING also
 * start a progress ObjectAnimator, which OverlayDialogHelper reads through getAnimator and
 * getProgressBar to finish the bar before dismissing. Button clicks post bus events through the
 * dialog's own EventManager, and the keep-screen-on flag set when the dialog is built is cleared
 * again on close, closeFull or cancel.
 */
package com.alvafen.app.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.ble.response.event.DeviceBrokenEvent;
import com.alvafen.app.ble.response.event.UnclaimEvent;
import com.alvafen.bus.DiscardChangesEvent;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.event.EventManager;
import com.alvafen.util.FontUtils;
import com.alvafen.util.ScreenUtils;
import com.alvafen.util.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;

/**
 * The layout contains the views for every overlay type at once, and each set* method hides only
 * the ones its type must not show; any view a method does not touch keeps the visibility the
 * layout gives it.
 */
@EFragment(R.layout.overlay_dialog_layout)
public class OverlayDialog extends DialogFragment {

    /**
     * Passed as the first argument of every ScreenUtils.keepScreenON call in this class, both when
     * the flag is set and when it is cleared.
     */
    private static String TAG = "OverlayDialog";

    /**
     * Picks the set* method in afterViews and must be non-null, because a Java switch on a null
     * enum throws NullPointerException.
     */
    @FragmentArg
    protected OverlayType overlayType;

    @FragmentArg
    protected String titleArg;

    @FragmentArg
    protected String descriptionArg;

    /**
     * Formatted into several resource strings and used as the centered title for BLE_SAVING and
     * REMOVING; afterViews also formats it into the configuring text for every type, including
     * those that hide that view.
     */
    @FragmentArg
    protected String itemName;

    /**
     * Read only by setBleSaving, where true reveals the centered wait message.
     */
    @FragmentArg
    protected boolean bleSavingPleaseWait = false;

    @ViewById
    protected TextView title;

    @ViewById
    protected ImageView image;

    @ViewById
    protected TextView message;

    @ViewById(R.id.center_title)
    protected TextView centerTitle;

    @ViewById(R.id.center_message)
    protected TextView centerMessage;

    @ViewById(R.id.message_title)
    protected TextView messageTitle;

    @ViewById
    protected TextView close;

    @ViewById(R.id.close_full)
    protected TextView closeFull;

    @ViewById
    protected TextView discard;

    @ViewById
    protected TextView unclaim;

    @ViewById
    protected TextView unclaiming;

    @ViewById
    protected TextView configuring;

    @ViewById
    protected TextView saving;

    @ViewById
    protected ProgressBar progress;

    @ViewById
    protected ProgressBar spinner;

    @ViewById(R.id.wake_up_text)
    protected TextView wakeUpText;

    @ViewById(R.id.wake_up_text_2_lines)
    protected TextView wakeUpText2Lines;

    /**
     * Shown by the two unclaim-on-wake types, hidden again by setUnclaiming; a click posts
     * DeviceBrokenEvent.
     */
    @ViewById
    protected TextView broken_controller;

    /**
     * Header image shown in place of image by the centered layouts (saving, schedule and removing
     * types).
     */
    @ViewById
    protected ImageView imgheader;

    /**
     * Each dialog instance owns its own EventManager; the click handlers below only post through
     * it and never dismiss the dialog themselves.
     */
    private EventManager eventManager = new EventManager();

    /**
     * Progress animation for BLE_SAVING and REMOVING only, so it stays null for every other type;
     * a repeated set call replaces it and carryOver moves the old one's play time and listeners to
     * the new one.
     */
    private ObjectAnimator animator;

    /**
     * ObjectAnimator resolves this name to ProgressBar.setProgress(int), so animating it moves the
     * bar.
     */
    public static final String PROGRESS_PROPERTY_NAME = "progress";
    /**
     * The bar runs from 0 to 1000; the slow fill takes 10000 ms to reach 1000, and the helper's
     * finishing fill covers whatever is left in 1000 ms.
     */
    public static final int PROGRESS_MAX = 1000;
    public static final int PROGRESS_TOTAL_DURATION = 10000;
    public static final int PROGRESS_FINISH_DURATION = 1000;

    public static final String OVERLAY_DIALOG_FRAGMENT_ID = "OVERLAY_DIALOG_FRAGMENT_ID";

    /**
     * One constant per layout configuration; afterViews has a case for each of the 16 constants,
     * so a new constant needs its own case there or the layout shows with its default visibility.
     */
    public enum OverlayType {
        BATTERY,
        UNCLAIM,
        UNCLAIM_BATTERY_DEVICE,
        UNCLAIM_SCENE_CONTROLLER,
        ALMOST_PROGRESS,
        ALMOST_DONE,
        ALMOST_DONE_SCENE_CONTROLLER,
        WAKEUP_DISMISS,
        WAKEUP_OTA_START,
        WAKEUP_OTA_FINISH,
        OTA_LOW_BATTERY,
        BLE_SAVING,
        SCHEDULE_MIGRATION,
        SCHEDULE_CHECK_UP,
        REMOVING,
        DFU_RESTART
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses a plain Dialog with a full-screen theme so the layout covers the whole window over
        // a dark, mostly opaque background.
        Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogTheme);
        dialog.getWindow().setBackgroundDrawableResource(R.color.black_92_opacity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable, so a back press dismisses the overlay through onCancel, which also clears
        // the screen-on flag.
        dialog.setCancelable(true);
        // Keeps this fragment instance, with its arguments and running animator, across activity
        // recreation instead of rebuilding it.
        setRetainInstance(true);
        // Holds the activity's screen on while the overlay exists. This class clears the flag in
        // close(), closeFull() and onCancel().
        ScreenUtils.keepScreenON(TAG, getActivity().getWindow(), true);
        return dialog;
    }

    /**
     * Runs once the layout views are bound. It applies the title font, configures the layout for
     * overlayType, then applies the title and description overrides, and last fills the
     * configuring text.
     */
    @AfterViews
    public void afterViews() {
        FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);

        switch (overlayType) {
            case BATTERY:
                setClaimBatteryPowered();
                break;
            case UNCLAIM_BATTERY_DEVICE:
                setUnclaimBatteryDevice();
                break;
            case UNCLAIM_SCENE_CONTROLLER:
                setUnclaimSceneController();
                break;
            case UNCLAIM:
                setUnclaimDevice();
                break;
            case ALMOST_PROGRESS:
                setAlmostDoneWithProgress();
                break;
            case ALMOST_DONE:
                setAlmostDone();
                break;
            case ALMOST_DONE_SCENE_CONTROLLER:
                setAlmostDoneSceneController();
                break;
            case WAKEUP_DISMISS:
                setWakeUpWithDismiss();
                break;
            case WAKEUP_OTA_START:
                setWakeUpForStartOTA();
                break;
            case WAKEUP_OTA_FINISH:
                setWakeUpForFinishOTA();
                break;
            case OTA_LOW_BATTERY:
                setWakeUpForOtaLowBattery();
                break;
            case BLE_SAVING:
                setBleSaving();
                break;
            case SCHEDULE_MIGRATION:
                setScheduleMigration();
                break;
            case SCHEDULE_CHECK_UP:
                setScheduleCheckUp();
                break;
            case REMOVING:
                setRemoving();
                break;
            case DFU_RESTART:
                setDFURestart();
                break;
        }

        // Applied after the switch so that a non-empty caller title replaces the type's resource
        // title; a null or empty argument leaves the type's text in place. The description below
        // follows the same rule.
        if (!StringUtils.isNullOrEmpty(titleArg)) {
            setTitle(titleArg);
        }
        if (!StringUtils.isNullOrEmpty(descriptionArg)) {
            setMessage(descriptionArg);
        }

        // Html.fromHtml lets the formatted resource carry markup around itemName; a null itemName
        // is formatted by String.format as the text "null".
        configuring.setText(Html.fromHtml(getString(R.string.configuring_switch, itemName)));
    }

    /**
     * Replaces the small close button with closeFull, so the visible exits are closeFull and the
     * back press.
     */
    private void setClaimBatteryPowered() {
        title.setText(R.string.claim_battery_powered);

        message.setText(R.string.claim_battery_powered_detail);
        messageTitle.setVisibility(View.GONE);
        message.setGravity(Gravity.START);

        wakeUpText.setVisibility(View.VISIBLE);

        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);

        close.setVisibility(View.GONE);
        closeFull.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves unclaim and close at their layout visibility and restyles close as plain text in the
     * main color; tapping unclaim then switches the layout into the unclaiming state.
     */
    private void setUnclaimDevice() {
        image.setImageResource(R.drawable.trash_icon_large);

        title.setText(R.string.unclaim_device);
        FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);

        message.setText(Html.fromHtml(getString(R.string.unclaim_device_details)));

        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);

        messageTitle.setVisibility(View.GONE);

        close.setBackground(null);
        close.setTextColor(getResources().getColor(R.color.main));
    }

    /**
     * Same as setUnclaimSceneController except that it uses the single-line wake-up text and keeps
     * the layout's default image.
     */
    private void setUnclaimBatteryDevice() {
        title.setText(R.string.wake_up_unclaim);
        messageTitle.setVisibility(View.GONE);
        message.setText(Html.fromHtml(getString(R.string.wake_up_unclaim_details, itemName)));
        wakeUpText.setVisibility(View.VISIBLE);
        broken_controller.setVisibility(View.VISIBLE);

        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    private void setUnclaimSceneController() {
        title.setText(R.string.wake_up_unclaim);
        messageTitle.setVisibility(View.GONE);
        message.setText(Html.fromHtml(getString(R.string.wake_up_unclaim_details, itemName)));
        wakeUpText2Lines.setVisibility(View.VISIBLE);
        broken_controller.setVisibility(View.VISIBLE);

        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);

        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_scene_controller));
    }

    /**
     * Unlike setAlmostDone, it leaves configuring and progress at their layout visibility and
     * starts no animator, so getAnimator returns null for this type.
     */
    private void setAlmostDoneWithProgress() {
        title.setText(R.string.almost_done);
        messageTitle.setVisibility(View.GONE);
        message.setText(R.string.claim_battery_powered_detail);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Public, so it can be called again later to reset an already bound dialog to this layout; it
     * needs the views bound first.
     */
    public void setAlmostDone() {
        title.setText(R.string.almost_done);
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(R.string.claim_device_title);
        message.setText(R.string.claim_device_detail);
        message.setGravity(Gravity.LEFT);

        wakeUpText.setVisibility(View.VISIBLE);

        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    public void setAlmostDoneSceneController() {
        title.setText(R.string.almost_done);
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(R.string.claim_device_title);
        message.setText(R.string.claim_device_detail);
        message.setGravity(Gravity.LEFT);

        wakeUpText2Lines.setVisibility(View.VISIBLE);

        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);

        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_scene_controller));
    }

    private void setWakeUpWithDismiss() {
        title.setText(R.string.wake_up_unclaim);
        messageTitle.setVisibility(View.GONE);
        message.setText(Html.fromHtml(getString(R.string.wake_up_unclaim_details, itemName)));
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    private void setWakeUpForStartOTA() {
        title.setText(R.string.wake_up_ota_start);
        messageTitle.setVisibility(View.GONE);
        message.setText(Html.fromHtml(getString(R.string.wake_up_ota_start_details, itemName)));
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    private void setWakeUpForFinishOTA() {
        title.setText(R.string.wake_up_ota_finish);
        messageTitle.setVisibility(View.GONE);
        message.setText(Html.fromHtml(getString(R.string.wake_up_ota_finish_details, itemName)));
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    private void setWakeUpForOtaLowBattery() {
        title.setText(R.string.wake_up_ota_low_battery);
        messageTitle.setVisibility(View.GONE);
        title.setTextColor(getResources().getColor(R.color.red));
        message.setText(Html.fromHtml(getString(R.string.wake_up_ota_low_battery_details, itemName)));
        image.setImageDrawable(getResources().getDrawable(R.drawable.low__batter__img));

        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Centered saving layout with a progress fill that decelerates from 0 to 1000 over 10000 ms,
     * and an optional wait message.
     */
    private void setBleSaving() {
        title.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));

        centerTitle.setVisibility(View.VISIBLE);
        FontUtils.applyFont(centerTitle, FontUtils.Fonts.LIGHT);
        centerTitle.setText(itemName);

        if (bleSavingPleaseWait) {
            centerMessage.setVisibility(View.VISIBLE);
            centerMessage.setText(R.string.wait_a_sec);
        }

        imgheader.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        saving.setVisibility(View.VISIBLE);
        configuring.setVisibility(View.GONE);
        // Reset before the animator reads getProgress, so the new fill always starts at 0.
        progress.setProgress(0);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);

        // Set before the animator is built so that the end value 1000 means a full bar.
        progress.setMax(PROGRESS_MAX);
        // Kept so that a running animator from an earlier call can be handed over instead of left
        // running alongside the new one.
        ObjectAnimator previous = animator;
        animator = ObjectAnimator.ofInt(progress, PROGRESS_PROPERTY_NAME, progress.getProgress(), PROGRESS_MAX);
        animator.setDuration(PROGRESS_TOTAL_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        // Started before carryOver, because carryOver seeks this animator and moves listeners onto
        // it. For example, if the previous one had played 3000 ms of its 10000 ms, the new one
        // resumes at 3000 ms, which with the decelerating curve 1-(1-t)^2 puts the bar at 510
        // instead of 0.
        animator.start();
        carryOver(previous);
    }

    /**
     * Public entry to the in-progress unclaim state, matching what the unclaim click does but also
     * hiding broken_controller.
     */
    public void setUnclaiming() {
        close.setVisibility(View.GONE);
        broken_controller.setVisibility(View.GONE);
        unclaiming.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the indeterminate spinner instead of the progress bar and starts no animator;
     * setScheduleCheckUp differs only in its title text.
     */
    private void setScheduleMigration() {
        title.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));

        centerTitle.setVisibility(View.VISIBLE);
        centerTitle.setText(R.string.migrating_schedules);
        centerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_title_text_size));
        centerMessage.setVisibility(View.VISIBLE);
        centerMessage.setText(R.string.wait_a_sec);
        imgheader.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        saving.setVisibility(View.VISIBLE);
        saving.setText(R.string.updating);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    private void setScheduleCheckUp() {
        title.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));

        centerTitle.setVisibility(View.VISIBLE);
        centerTitle.setText(R.string.schedule_check_up);
        centerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_title_text_size));
        centerMessage.setVisibility(View.VISIBLE);
        centerMessage.setText(R.string.wait_a_sec);
        imgheader.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        saving.setVisibility(View.VISIBLE);
        saving.setText(R.string.updating);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Unlike setBleSaving, it neither resets the bar nor sets its max, so the fill starts from the
     * bar's current value. The bar itself is hidden, but the animator still runs, and hideDialog
     * checks that animator before dismissing.
     */
    private void setRemoving() {
        title.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));
        centerTitle.setVisibility(View.VISIBLE);
        FontUtils.applyFont(centerTitle, FontUtils.Fonts.LIGHT);
        centerTitle.setText(itemName);
        imgheader.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.VISIBLE);

        ObjectAnimator previous = animator;
        animator = ObjectAnimator.ofInt(progress, PROGRESS_PROPERTY_NAME, progress.getProgress(), PROGRESS_MAX);
        animator.setDuration(PROGRESS_TOTAL_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
        carryOver(previous);
    }

    /**
     * Turns close into a continue button; tapping it still runs close(), which only posts
     * DismissOverlayEvent.
     */
    private void setDFURestart() {
        title.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.restart_device_title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_title_text_size));
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(getString(R.string.restart_device_message, itemName));
        close.setText(R.string.continue_text);
        close.setVisibility(View.VISIBLE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));
        FontUtils.applyFont(centerTitle, FontUtils.Fonts.LIGHT);
        imgheader.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Needs the views bound, since title is null until afterViews has run.
     */
    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }

    /**
     * Hands a still-running earlier animator's state to the new animator: the new one gets its
     * listeners and resumes at its play time, and the old one is stopped.
     */
    private void carryOver(ObjectAnimator previous) {
        // Nothing to hand over on the first call, or when the earlier animation has already ended.
        if (previous == null || !previous.isRunning()) {
            return;
        }
        long playTime = previous.getCurrentPlayTime();
        // Copied first, because the next step empties the old animator's listener list.
        ArrayList<Animator.AnimatorListener> listeners = new ArrayList<Animator.AnimatorListener>();
        if (previous.getListeners() != null) {
            listeners.addAll(previous.getListeners());
        }
        // Listeners are removed before cancel so that cancelling the old animator does not fire
        // their onAnimationCancel and onAnimationEnd callbacks.
        previous.removeAllListeners();
        previous.cancel();
        for (Animator.AnimatorListener listener : listeners) {
            animator.addListener(listener);
        }
        // Seeks the already started animator so the fill continues where the old one stopped
        // instead of restarting.
        animator.setCurrentPlayTime(playTime);
    }

    public ProgressBar getProgressBar() {
        return progress;
    }

    /**
     * Returns null for every type except BLE_SAVING and REMOVING, because only those two create an
     * animator.
     */
    public ObjectAnimator getAnimator() {
        return animator;
    }

    /**
     * Clears the screen-on flag and posts DismissOverlayEvent; the dialog is not dismissed here,
     * only by whoever handles that event. The activity check skips the flag when the fragment is
     * no longer attached.
     */
    @Click
    public void close() {
        if (getActivity() != null) {
            ScreenUtils.keepScreenON(TAG, getActivity().getWindow(), false);
        }
        eventManager.post(new DismissOverlayEvent());
    }

    /**
     * Same behaviour as close(); it is bound to the full-width button that setClaimBatteryPowered
     * shows.
     */
    @Click
    public void closeFull() {
        if (getActivity() != null) {
            ScreenUtils.keepScreenON(TAG, getActivity().getWindow(), false);
        }
        eventManager.post(new DismissOverlayEvent());
    }

    /**
     * Posts the request, then hides unclaim and close and shows unclaiming, so the request cannot
     * be sent twice from this layout.
     */
    @Click
    protected void unclaim() {
        eventManager.post(new UnclaimEvent());
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        unclaiming.setVisibility(View.VISIBLE);
    }

    @Click
    protected void broken_controller() {
        eventManager.post(new DeviceBrokenEvent());
    }

    @Click
    public void discard() {
        eventManager.post(new DiscardChangesEvent());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Reached on back press because the dialog is cancelable; it clears the flag set in
     * onCreateDialog, and the activity check guards the case where the fragment is already
     * detached.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getActivity() != null) {
            ScreenUtils.keepScreenON(TAG, getActivity().getWindow(), false);
        }
    }
}
