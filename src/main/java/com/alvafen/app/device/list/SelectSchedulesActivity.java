/*
 * Shows a schedules list in selection mode for the item named by itemLocator, with an up button
 * and an add action that opens schedule configuration. onCreate attaches the list fragment once,
 * and both menu callbacks depend on that fragment and on the mesh state. The add item is enabled
 * only when the mesh is active or the user is in full UI mode. Opening the configuration screen is
 * gated by the fragment's check, which receives the navigation as a Runnable.
 */
package com.alvafen.app.device.list;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.device.schedule.ScheduleConfigurationActivity_;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.User;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.activity_select_schedules)
public class SelectSchedulesActivity extends AuthorizedAviOnActivity {

    @Extra
    protected ItemLocator itemLocator;

    @Extra
    protected MembersActivity.MembersType membersType = MembersActivity.MembersType.GROUP;

    private SchedulesListFragment schedulesListFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.title_select_schedules));

        // On recreation the fragment manager restores fragments it already held, so the existing
        // one is reused; adding a new one unconditionally would stack a second list in the same
        // container.
        Fragment itemFragment = getFragmentManager().findFragmentById(R.id.schedules_fragment);
        if (!(itemFragment instanceof SchedulesListFragment)) {
            // The item locator must already be injected here, because the fragment is built with
            // it and put in selection mode.
            schedulesListFragment = SchedulesListFragment_.builder().itemLocator(itemLocator).inSelectionMode(true).build();
            getFragmentManager().beginTransaction()
                    .add(R.id.schedules_fragment, schedulesListFragment)
                    .commit();
        } else {
            schedulesListFragment = (SchedulesListFragment) itemFragment;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options_select_schedule, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        boolean isFullUi = User.getInstance().isFullUiMode();
        // A missing BLE service counts as an inactive mesh instead of failing.
        boolean isMeshActive = getBLEService() != null ? getBLEService().isMeshActive() : false;
        // Example: not in full UI mode with no BLE service gives false || false, so add is
        // disabled.
        boolean enableAdd = isMeshActive || isFullUi;
        menu.findItem(R.id.menu_add).setEnabled(enableAdd);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_add:
                // Navigation happens only if and when the fragment's check runs this Runnable.
                schedulesListFragment.check(new Runnable() {
                    @Override
                    public void run() {
                        // FLAG_ACTIVITY_CLEAR_TOP makes an existing configuration activity in the
                        // task come forward with the activities above it finished, instead of
                        // stacking a new copy.
                        ScheduleConfigurationActivity_.intent(SelectSchedulesActivity.this).itemLocator(itemLocator).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                    }
                });
                return true;
        }
        // Items other than up and add are left to the parent's handling.
        return super.onOptionsItemSelected(item);
    }

}
