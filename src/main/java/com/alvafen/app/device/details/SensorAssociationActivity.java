/*
 * Screen for choosing the item to associate with a controller slot, or for editing an existing
 * slot's association. afterInject turns on the unlink option when a slot is given. onCreate picks
 * the title from the same condition. afterInit then shows or hides the slot label. saveChanges
 * returns the selected item's locator, and a result under request code 970 feeds back into the
 * base handling.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.domain.ItemLocator;
import com.alvafen.util.AssociationComponent;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_sensor_association)
public class SensorAssociationActivity extends AssociationActivity {

    @Extra
    public String title = "";

    @ViewById(R.id.associate_component)
    protected AssociationComponent associationComponent;
    @ViewById(R.id.slot_text)
    protected TextView slotText;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Replaces any title passed as an extra, so the title depends only on whether slot is
        // null.
        title = slot == null ? getString(R.string.title_associated_device) : getString(R.string.title_edit_controller);
    }

    @AfterInject
    @Override
    protected void afterInject() {
        if (slot != null) {
            willShowUnlink = true;
        }
    }

    @Override
    public void afterInit() {
        if (willShowUnlink) {
            // For example, slot 3 shows "Slot 3".
            slotText.setText("Slot " + slot);
            slotText.setVisibility(View.VISIBLE);
            // The scene filter is turned on only when editing an existing slot.
            associationComponent.setSceneFilterActive();
        } else {
            slotText.setVisibility(View.GONE);
        }

        setActionBarTitle(title);
    }

    @Override
    public void saveChanges() {
        // Requires a selected item; a null selectedOperableItem throws here.
        sendIntentForResultAndFinish(selectedOperableItem.getLocator());
    }

    @Override
    protected void backToHome() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backToHome();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only RESULT_OK reaches the base handler and enables edit mode; a cancelled result leaves the
     * screen unchanged.
     */
    @OnActivityResult(970)
    @Override
    void onResult(int resultCode, @OnActivityResult.Extra ItemLocator locator) {
        if (resultCode == Activity.RESULT_OK) {
            super.onResult(resultCode, locator);
            saveCancelHelper.enableEditMode();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

}
