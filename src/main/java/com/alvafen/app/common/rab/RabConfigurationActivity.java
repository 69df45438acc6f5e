/*
 * Runs a four-step wizard that sets up a device's Wi-Fi; the view model performs each step and
 * reports back through the RabConfigurationContext callbacks. Step 2 scans for networks under a
 * 20-second timer that fails the step if no list arrives. Picking a network enables Next, and at
 * step 3 Next validates the typed password before passing it on. Step 4 shows the configured name
 * and enables Done. The screen stays on from onCreate until onDestroy, which also cancels a
 * pending scan timer.
 */
package com.alvafen.app.common.rab;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.app.common.WizardActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.ItemLocator;
import com.alvafen.util.CircularStep;
import com.alvafen.util.ScreenUtils;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity (R.layout.rab_configuration)
public class RabConfigurationActivity extends WizardActivity implements RabConfigurationContext {

    @ViewById (R.id.rab_configuration_description) protected TextView description;
    @ViewById (R.id.rab_configuration_subtitle) protected TextView subtitle;

    @ViewById (R.id.wifi_list) protected ListView wifiList;
    @ViewById (R.id.wifi_password) protected PasswordEditText wifiPasswordComponent;

    @Bean protected RabConfigurationViewModel viewModel;
    @Bean protected WifiItemAdapter wifiItemAdapter;

    @Extra protected ItemLocator itemLocator;

    // Starts empty so the adapter has a list before any scan result; wifiListUpdated replaces it
    // wholesale.
    protected List<String> items = Lists.newArrayList();

    private static final String TAG = "RabConfigurationActivity";
    
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent the screen from being blocked
        ScreenUtils.keepScreenON(TAG, getWindow(), true);

        // The view model gets the located item and this activity as its callback context before
        // any step can run.
        viewModel.initialize(itemLocator, this);
    }

    @AfterViews
    protected void afterViews () {

        initializeWizardViews();

        disableNeutralButton();

        title.setText(R.string.rab_set_up_title);

        positiveButton.setText(R.string.rab_configuration_start);

        setCommonText(description, R.string.rab_start_intro);

        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener () {

            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // Only the row index is stored; start disables Next and Cancel, so picking a
                // network is what re-enables them.
                viewModel.setWifiSelectedIndex(position);

                enableNext(true);
                enableCancel(true);
            }
        });

        wifiItemAdapter.setItems(items);
        wifiList.setAdapter(wifiItemAdapter);

        subtitle.setVisibility(View.GONE);

        negativeButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick (View v) {

                // Event listening stops before finish, so the view model no longer reports to this
                // activity.
                viewModel.stopListenEvents();

                finish();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick (View v) {

                start();
            }
        });
    }

    @Override
    protected void start () {

        super.start();

        viewModel.start();

        steps.setVisibility(View.VISIBLE);

        subtitle.setVisibility(View.VISIBLE);

        // All four indicators reset to INACTIVE and the password field is hidden, so each run
        // begins from a clean state.
        step1.setState(CircularStep.StepState.INACTIVE);
        step2.setState(CircularStep.StepState.INACTIVE);
        step3.setState(CircularStep.StepState.INACTIVE);
        step4.setState(CircularStep.StepState.INACTIVE);
        wifiPasswordComponent.setVisibility(View.GONE);

        enableCancel(false);
        enableNext(false);

        step1();
    }

    // @UiThread makes the generated subclass post the call to the main thread, so view-model
    // callbacks from other threads may call these methods.
    @UiThread
    @Override
    protected void step1 () {

        AviOnLogger.d(TAG, "step 1");
        super.step1();

        setCommonText(subtitle, R.string.rab_step1_title);
        setCommonText(description, R.string.rab_step1_message);

        viewModel.step1();
    }

    @UiThread
    @Override
    protected void failStep1 () {
        AviOnLogger.d(TAG, "fail step 1");
        super.failStep1();

        setErrorText(subtitle, R.string.rab_step1_error_title);

        setCommonText(description, R.string.rab_step1_error_message);
    }

    @UiThread
    @Override
    protected void step2 () {
        AviOnLogger.d(TAG, "step 2");
        super.step2();

        setCommonText(subtitle, R.string.rab_step2_title);
        setCommonText(description, R.string.rab_step2_message);

        viewModel.step2();
    }

    // Milliseconds, so 20000 gives the scan 20 seconds after step 2 succeeds to deliver a network
    // list.
    private static int wifiScanTimeout = 20000;

    // Cancel and purge drop the pending task, and nulling the field makes a second call a no-op.
    // That lets waitWifiScan and onDestroy both call it freely.
    private void cancelWifiTimeout () {
        if (wifiScanTimer != null) {
            wifiScanTimer.cancel();
            wifiScanTimer.purge();
            wifiScanTimer = null;
        }
    }

    private void waitWifiScan () {

        cancelWifiTimeout();

        // Create new timer
        WifiScanTimeOutTask wifiScanTimeOutTask = new WifiScanTimeOutTask();
        // A new Timer is needed each time because a cancelled Timer cannot schedule again; at most
        // one timeout is ever pending.
        wifiScanTimer = new Timer();
        wifiScanTimer.schedule(wifiScanTimeOutTask, wifiScanTimeout);
    }

    private class WifiScanTimeOutTask extends TimerTask {

        @Override
        public void run () {

            // Wifi scan timed out
            failStep2();
        }
    }

    @Override
    public void wifiListUpdated (List<String> items) {

        // Cancel wifi timeout
        cancelWifiTimeout();

        // The new list replaces the stored one even after step 2 has ended, but refreshWifiList
        // shows it only while still at step 2.
        this.items = items;

        refreshWifiList();
    }

    private Timer wifiScanTimer;

    @Override
    public void onStep2Finish (boolean success) {

        // Success only means the scan began, so the timeout now waits for wifiListUpdated; failure
        // fails the step at once.
        if (success) {
            waitWifiScan();

        } else {

            failStep2();
        }
    }

    @UiThread
    @Override
    protected void failStep2 () {
        AviOnLogger.d(TAG, "fail step 2");
        super.failStep2();

        setErrorText(subtitle, R.string.rab_step2_error_title);

        setCommonText(description, R.string.rab_step2_error_message);
    }

    @UiThread
    @Override
    public void configuringWifi () {

        setCommonText(description, getString(R.string.rab_step3_message_config, viewModel.getSelectedSSID()));

        // While the chosen SSID is applied, the password field is hidden and both buttons are
        // disabled until a later callback moves the wizard on.
        wifiPasswordComponent.setVisibility(View.GONE);
        enableCancel(false);
        enableNext(false);
    }

    @UiThread
    @Override
    protected void step3 () {
        AviOnLogger.d(TAG, "step 3");
        super.step3();

        disableNeutralButton();

        // The network list is hidden and the password field cleared, so a retry through
        // backToStep2 starts with an empty password.
        wifiList.setVisibility(View.GONE);

        wifiPasswordComponent.setText("");
        wifiPasswordComponent.setVisibility(View.VISIBLE);

        enableNext(true);
        enableCancel(true);

        setCommonText(subtitle, R.string.rab_step3_title);

        setCommonText(description, getString(R.string.rab_step3_message, viewModel.getSelectedSSID()));
    }

    // At step 3, Next submits the password; an invalid one shows password_error and stays on step
    // 3. Other steps use the wizard's own next.
    @Override
    protected void next () {

        // Check current stage
        if (currentStep == 3) {

            // Get password
            String password = wifiPasswordComponent.getText();

            // Check is valid
            if (viewModel.isValidPassword(password)) {
                viewModel.step3(password);

            } else {
                // Show error
                showMessage(R.string.password_error);
            }

        } else {
            super.next();
        }
    }

    @Override
    public void onStep3Finish (boolean success) {

        if (success) {
            // Only success cancels the timeout here; on failure, failStep3 cancels it.
            viewModel.cancelSSIDConfigurationTimeout();
        }

        super.onStep3Finish(success);
    }

    private void backToStep2 () {

        disableNeutralButton();

        step3.setState(CircularStep.StepState.INACTIVE);
        enableRetry(false);
        enableCancel(false);

        // Reset wifi list
        wifiList.clearChoices();
        // Together with clearChoices, the redraw removes the old highlight, and unselectSSID
        // clears the view model's choice so a new network must be picked.
        wifiItemAdapter.notifyDataSetChanged();
        viewModel.unselectSSID();

        // Launch step 2 again
        step2();
    }

    @UiThread
    @Override
    protected void failStep3 () {
        AviOnLogger.d(TAG, "fail step 3");
        super.failStep3();

        enableNeutralButton(R.string.another_network);
        // The listener is replaced on every failure and sends the user back to step 2 for a fresh
        // scan.
        neutralButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backToStep2();
            }
        });

        // Cancel SSID configuration timeout
        viewModel.cancelSSIDConfigurationTimeout();

        setErrorText(subtitle, R.string.rab_step3_error_title);

        setCommonText(description, getString(R.string.rab_step3_error_message, viewModel.getSelectedSSID()));
    }

    @UiThread
    @Override
    protected void step4 () {
        // Step 4
        AviOnLogger.d(TAG, "step 4");
        super.step4();

        enableCancel(false);

        disableNeutralButton();

        // The wizard is finished, so events stop and only Done stays enabled.
        viewModel.stopListenEvents();

        wifiPasswordComponent.setVisibility(View.GONE);

        setCommonText(subtitle, R.string.rab_step4_title);

        setCommonText(description, getString(R.string.rab_step4_message, viewModel.getName()));

        enableDone(true);
    }

    // The context's generic refresh has no effect on this screen.
    @UiThread
    @Override
    public void refresh () {
    }

    @UiThread
    public void refreshWifiList () {

        // Lists that arrive after step 2 are kept in items but not shown.
        if (currentStep == 2) {
            setCommonText(description);
            wifiList.setVisibility(View.VISIBLE);
            wifiItemAdapter.setItems(items);
            wifiItemAdapter.notifyDataSetChanged();
        }
    }

    // Activity destroyed
    @Override
    protected void onDestroy () {

        // Undoes the keep-screen-on flag set in onCreate.
        ScreenUtils.keepScreenON(TAG, getWindow(), false);

        // Cancelling here stops a late timeout from calling failStep2 after the activity is gone.
        cancelWifiTimeout();

        super.onDestroy();
    }
}
