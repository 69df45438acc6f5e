/*
 * Shows and hides one overlay at a time for saving and removal work, and remembers the most
 * recently shown dialog in overlayDialog. The show methods build a BLE_SAVING or REMOVING
 * OverlayDialog and add it under a fixed fragment tag. hideDialog later takes that stored dialog
 * and, while its progress animator is still running, runs the bar to full over 1000 ms before
 * dismissing it and notifying the DialogCallback. The real method bodies run on the main thread
 * through the posting done in OverlayDialogHelper_.
 */
package com.alvafen.app.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.os.Handler;
import android.os.Looper;

import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class OverlayDialogHelper implements Subscriber {

    private static String TAG = OverlayDialogHelper.class.getSimpleName();

    private EventManager eventManager = new EventManager();

    /**
     * Replaced by each show call; hideDialog acts on the dialog stored here when it runs.
     */
    private OverlayDialog overlayDialog;

    /**
     * Notified after hideDialog dismisses the overlay, or right away when no overlay is visible.
     */
    public static abstract class DialogCallback {
        public abstract void onFinish();
    }

    @UiThread
    public void showSavingDialog(FragmentManager fragmentManager, String itemName) {
        showSavingDialog(fragmentManager, itemName, false);
    }

    @UiThread
    public void showSavingDialog(FragmentManager fragmentManager, String itemName, boolean showSavingPleaseWait) {
        overlayDialog = OverlayDialog_
                .builder()
                .overlayType(OverlayDialog.OverlayType.BLE_SAVING)
                .itemName(itemName)
                .bleSavingPleaseWait(showSavingPleaseWait)
                .build();
        overlayDialog.show(fragmentManager, OverlayDialog.OVERLAY_DIALOG_FRAGMENT_ID);
    }

    @UiThread
    public void showDeleteDialog(FragmentManager fragmentManager, String itemName) {
        overlayDialog = OverlayDialog_
                .builder()
                .overlayType(OverlayDialog.OverlayType.REMOVING)
                .itemName(itemName)
                .build();
        overlayDialog.show(fragmentManager, OverlayDialog.OVERLAY_DIALOG_FRAGMENT_ID);
    }

    /**
     * Three paths: with no visible dialog it dismisses and notifies at once; with a finished
     * animator it does the same on the shown dialog; with a running animator it first runs the bar
     * to full.
     */
    @UiThread(delay = 500)
    public void hideDialog(final DialogCallback dialogCallback) {
        if (overlayDialog == null || !overlayDialog.isVisible()) {
            if (overlayDialog != null) {
                overlayDialog.dismiss();
            }
            if (dialogCallback != null) {
                dialogCallback.onFinish();
            }
        } else {
            // Captured in finals so that the delayed runnable finishes this dialog even if a show
            // call replaces overlayDialog in the meantime. Only BLE_SAVING and REMOVING dialogs
            // are shown here, and both create an animator, so it is non-null.
            final ObjectAnimator overlayDialogAnimator = overlayDialog.getAnimator();
            final OverlayDialog shownDialog = overlayDialog;
            if (overlayDialogAnimator.isRunning()) {
                // After 100 ms it cancels the slow fill and runs a 1000 ms fill from the bar's
                // current value to PROGRESS_MAX; for example, from 640 it covers the last 360
                // units in one second.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overlayDialogAnimator.cancel();
                        ObjectAnimator animator = ObjectAnimator.ofInt(
                                shownDialog.getProgressBar(),
                                OverlayDialog.PROGRESS_PROPERTY_NAME,
                                shownDialog.getProgressBar().getProgress(), OverlayDialog.PROGRESS_MAX);
                        animator.setDuration(OverlayDialog.PROGRESS_FINISH_DURATION);
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            // Dismisses and notifies when the finishing fill completes;
                            // onAnimationCancel does the same, so the dialog is also closed if
                            // this fill is cancelled.
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                shownDialog.dismiss();

                                if(dialogCallback != null) {
                                    dialogCallback.onFinish();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                shownDialog.dismiss();

                                if(dialogCallback != null) {
                                    dialogCallback.onFinish();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
                        animator.start();
                    }
                }, 100);
            } else {
                // The fill has already stopped, so there is nothing to finish; the dialog is
                // dismissed at once.
                overlayDialog.dismiss();

                if (dialogCallback != null) {
                    dialogCallback.onFinish();
                }
            }
        }
    }
}
