/*
 * Controller settings screen built on AssociationActivity, supplying its association component and
 * its create and unlink labels from the layout. afterInit clears saveRequiresWakeUp, so
 * saveChanges normally updates the association when it changed and the controller is not battery
 * powered, then confirms the save. If saveRequiresWakeUp is true, saving instead shows an
 * ALMOST_DONE overlay and sets waitingForSave.
 */
package com.alvafen.app.device.details;

import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.util.AssociationComponent;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.controller_settings)
public class ControllersDetailsActivity extends AssociationActivity {
    private static String TAG = "ControllersDetailsActivity";

    @ViewById(R.id.associate_component)
    protected AssociationComponent associationComponent;
    @ViewById(R.id.text_create)
    protected TextView textCreateTv;
    @ViewById(R.id.text_unlink)
    protected TextView textUnlinkTv;

    @Override
    protected AssociationComponent getAssociationComponent() {
        return associationComponent;
    }

    @Override
    public TextView getCreateNewTextView() {
        return textCreateTv;
    }

    @Override
    public TextView getUnlinkTextView() {
        return textUnlinkTv;
    }

    @Override
    public void afterInit() {
        // Cleared before the header is configured, so saves take the direct path unless something
        // sets the flag again.
        saveRequiresWakeUp = false;
        super.configureHeader(settingsHeader);
    }

    @Override
    public void saveChanges() {
        if (saveRequiresWakeUp) {
            final OverlayDialog.OverlayType messageId = OverlayDialog.OverlayType.ALMOST_DONE;
            overlayDialog = OverlayDialog_.builder().overlayType(messageId).itemName(viewModel.getName()).build();
            overlayDialog.show(getFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID".toString());
            // Flags that a save is pending instead of confirming it now.
            waitingForSave = true;
        } else {
            // A battery-powered controller skips the association update, but the save is still
            // confirmed.
            if (getAssociationComponent().isAssociationChanged() && !viewModel.isBatteryPowered()) {
                updateAssociation();
            }
            confirmSave();
        }
    }
}
