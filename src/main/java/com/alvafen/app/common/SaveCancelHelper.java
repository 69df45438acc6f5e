/*
 * Switches an activity's support action bar into an edit mode that shows a custom view with cancel
 * and save buttons, and later restores the normal bar. One of the init methods must run before
 * enableEditMode, which uses the stored activity and callback. The inEditMode flag stops the
 * custom view from being inflated twice. Cancel restores the bar before calling onCancelSelected.
 * Save only calls onSaveSelected and leaves the bar in edit mode until disableEditMode runs.
 */
package com.alvafen.app.common;

import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class SaveCancelHelper {

    private AuthorizedAviOnActivity authorizedAviOnActivity;
    private SaveCancelInterface saveCancelInterface;

    private boolean inEditMode = false;

    private String saveName;

    /**
     * Supplies a custom label for the save button; with the two-argument init, saveName stays as
     * it was, null if never set, and the layout's own label is kept.
     */
    public void init(AuthorizedAviOnActivity context, SaveCancelInterface saveCancelInterface, String saveText) {
        saveName = saveText;
        this.authorizedAviOnActivity = context;
        this.saveCancelInterface = saveCancelInterface;
    }

    public void init(AuthorizedAviOnActivity context, SaveCancelInterface saveCancelInterface) {
        this.authorizedAviOnActivity = context;
        this.saveCancelInterface = saveCancelInterface;
    }

    public void enableEditMode() {

        // Repeated calls while already editing do nothing, so the custom view is built only once
        // per edit session.
        if (!inEditMode) {
            LayoutInflater inflater = (LayoutInflater) authorizedAviOnActivity.getLayoutInflater();
            View closeButton = inflater.inflate(R.layout.menu_controller_details_actions_view, null);
            closeButton.findViewById(R.id.menu_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The normal bar is restored and the flag cleared before the callback runs, so
                    // the callback already sees isInEditMode() return false.
                    setAppActionBar();

                    saveCancelInterface.onCancelSelected();
                }
            });
            if (saveName != null) {
                ((TextView) closeButton.findViewById(R.id.menu_save)).setText(saveName);
            }
            closeButton.findViewById(R.id.menu_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Saving does not leave edit mode; the callback owner must call
                    // disableEditMode when it is done.
                    saveCancelInterface.onSaveSelected();
                }
            });

            authorizedAviOnActivity.getSupportActionBar().setCustomView(closeButton);
            // setDisplayOptions replaces every display flag, so with only DISPLAY_SHOW_CUSTOM set
            // the usual title and home items are hidden while editing.
            authorizedAviOnActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);


            // The flag is set after the menu is invalidated; the rebuilt menu is created later and
            // reads the state as it is then.
            authorizedAviOnActivity.supportInvalidateOptionsMenu();
            inEditMode = true;
        }
    }

    /**
     * The AndroidAnnotations subclass runs this on the main thread, so it can be called from
     * background threads.
     */
    @UiThread
    public void disableEditMode() {
        setAppActionBar();
    }

    private void setAppActionBar() {
        // The flag is cleared before the menu is invalidated, so anything that reads isInEditMode
        // while the menu is rebuilt sees false.
        inEditMode = false;
        authorizedAviOnActivity.supportInvalidateOptionsMenu();
        authorizedAviOnActivity.recreateActionBar();
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public interface SaveCancelInterface {

        void onSaveSelected();

        void onCancelSelected();
    }

}
