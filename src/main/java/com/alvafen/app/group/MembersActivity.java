/*
 * Shows a screen that hosts a MembersFragment for either a group or a scene. onCreate sets the
 * action-bar title and then either reuses the fragment already attached to R.id.group_fragment or
 * adds a new one built from the same extras. After that, onEvent handlers drive the screen: an
 * UpdatedOperationEvent turns on the fragment's edit mode, and a GroupCreatedEvent hands the new
 * item's locator back to the caller and closes the screen. The extras and the session must already
 * be filled when onCreate runs, because the title and the fragment are built from them.
 */
package com.alvafen.app.group;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.GroupCreatedEvent;
import com.alvafen.bus.UpdatedOperationEvent;
import com.alvafen.domain.ItemLocator;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.activity_members)
public class MembersActivity extends AuthorizedAviOnActivity {

    public static final int CREATED_ITEM_CODE = 970;

    private static String TAG = "MembersActivity";

    /**
     * Its key must match ITEM_LOCATOR_EXTRA in MembersActivity_, which fills this field. When no
     * name is given, the title comes from the item this locator finds.
     */
    @Extra("com.alvafen.app.members.DEVICE")
    protected ItemLocator itemLocator;

    @Extra("com.alvafen.app.members.NAME")
    protected String newName;

    /**
     * Stays GROUP unless the launching intent carries a membersType extra.
     */
    @Extra
    protected MembersType membersType = MembersType.GROUP;

    /**
     * Only passed on to the fragment. This activity finishes on a GroupCreatedEvent whatever this
     * flag holds.
     */
    @Extra
    protected boolean finishWithCreatedEvent = false;

    private MembersFragment membersFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // For GROUP the title is the fixed title_group string. Otherwise, with a locator and no
        // newName, the title is the item's current name found in the session's current location;
        // in every other case it is newName, which is null when neither extra was given.
        setActionBarTitle(MembersType.GROUP.equals(membersType) ? getString(R.string.title_group) :
                (itemLocator != null && newName == null ? session.getCurrentLocation().findItem(itemLocator).getName() : newName));

        // After a configuration change the fragment manager restores the fragment itself. Reusing
        // it avoids adding a second copy and keeps membersFragment pointing at the instance on
        // screen.
        Fragment mFragment = getSupportFragmentManager().findFragmentById(R.id.group_fragment);
        if(mFragment instanceof MembersFragment) {
            membersFragment = (MembersFragment) mFragment;
        } else {
            membersFragment = MembersFragment_.builder()
                    .itemLocator(itemLocator)
                    .newName(newName)
                    .membersType(membersType)
                    .finishWithCreatedEvent(finishWithCreatedEvent)
                    .build();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.group_fragment, membersFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onEvent(UpdatedOperationEvent event) {
        AviOnLogger.d(TAG, "UpdatedOperationEvent received");
        // Depends on membersFragment having been assigned in onCreate.
        membersFragment.enableEditMode(true);
    }

    public void onEvent(GroupCreatedEvent event) {
        AviOnLogger.d(TAG, "GroupCreatedEvent received");

        Intent intent = new Intent();
        // The caller reads the created item's locator from the result intent under the key
        // "itemLocator".
        intent.putExtra("itemLocator", event.getOperableItem().getLocator());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public enum MembersType {
        GROUP, SCENE
    }

}
