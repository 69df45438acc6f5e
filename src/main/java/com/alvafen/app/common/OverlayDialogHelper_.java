/*
 * Runs each show and hide method of OverlayDialogHelper on the main thread by posting a call to
 * the superclass method through UiThreadExecutor. The show methods post with no delay and
 * hideDialog with 500 ms, so a hide sent right after a show runs after the show has. Instances
 * come only from getInstance_, and rebind swaps the stored Context.
 */
package com.alvafen.app.common;

import android.app.FragmentManager;
import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;

public final class OverlayDialogHelper_
        extends OverlayDialogHelper {

    private Context context_;

    private OverlayDialogHelper_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns a new helper on each call with its own overlayDialog, so a hide must go through the
     * same instance that showed the dialog.
     */
    public static OverlayDialogHelper_ getInstance_(Context context) {
        return new OverlayDialogHelper_(context);
    }

    /**
     * Replaces the Context and runs init_ again; the stored dialog is left unchanged.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

    @Override
    public void showSavingDialog(final FragmentManager fragmentManager, final String title) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showSavingDialog(fragmentManager, title);
            }
        }, 0L);
    }

    @Override
    public void showSavingDialog(final FragmentManager fragmentManager, final String title, final boolean bleSavingPleaseWait) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showSavingDialog(fragmentManager, title, bleSavingPleaseWait);
            }
        }, 0L);
    }

    @Override
    public void showDeleteDialog(final FragmentManager fragmentManager, final String title) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showDeleteDialog(fragmentManager, title);
            }
        }, 0L);
    }

    @Override
    public void hideDialog(final DialogCallback dialogCallback) {
        // This 500 ms delay comes before the superclass's own 100 ms wait and 1000 ms finishing
        // fill, so with a running animator the callback arrives about 1600 ms after hideDialog is
        // called.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.hideDialog(dialogCallback);
            }
        }, 500L);
    }
}
