/*
 * Drives a four-step firmware update screen on top of OTAUBaseActivity, which supplies the view
 * model and the shared views. One action button reads the view model's current step to choose the
 * next action. The view model in turn calls the step and failStep methods to refresh the screen.
 * Each of those methods first lets the base class run its own update, then writes this screen's
 * title and message strings.
 */
package com.alvafen.app.ota.custom;

import android.view.View;

import com.alvafen.R;
import com.alvafen.app.ota.OTAUBaseActivity;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.otau_layout)
public class CustomOTAUActivity extends OTAUBaseActivity<CustomOTAUViewModel> {

    private static final String TAG = "CustomOTAUActivity";

    @Override
    protected CustomOTAUViewModel createViewModel() {
        // Initialises the view model with itemLocator, so the intent extras must already be
        // injected when this runs.
        CustomOTAUViewModel result = CustomOTAUViewModel_.getInstance_(this);
        result.initialize(itemLocator, this, false);
        return result;
    }

    @Override
    public void restartProcess() {
        viewModel.restartProcess();
    }

    @Override
    protected void initializeButtons() {
        // Both buttons are disabled before cancelling, so a second tap cannot start another action
        // while the first is pending.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enableCancel(false);
                enableOk(false);
                viewModel.cancelProcess();
            }
        });
        textDo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewModel.setProcessFail(false);
                enableCancel(false);
                enableOk(false);
                // Step 0 starts the process, and steps 1 and 2 start over. Step 3 begins writing
                // the firmware, step 4 moves on to the fourth step and step 5 closes the screen.
                // Any other value leaves both buttons disabled, with only the failure flag
                // cleared.
                switch (viewModel.getCurrentStep()) {
                    case 0:
                        viewModel.startProcess();
                        break;
                    case 1:
                    case 2:
                        restartProcess();
                        break;
                    case 3:
                        viewModel.startToWriteFirmware();
                        break;
                    case 4:
                        viewModel.step4();
                        break;
                    case 5:
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    public void cancelledProcess() {
        // Runs the connection check before the screen closes.
        checkConnection();

        this.finish();


    }

    @Override
    @UiThread
    public void step1() {

        super.step1();

        titleText.setText(getString(R.string.ota_updating));
        // The view model's name is passed as the format argument of the step message.
        setCommonText(text1, getString(R.string.ota_smc_step1_message, viewModel.getName()));

        // blank the rest
        setCommonTexts("", "", "");
    }

    @Override
    @UiThread
    public void step2() {

        super.step2();

        titleText.setText(getString(R.string.ota_updating));
        setCommonText(text1, getString(R.string.ota_smc_step2_message, viewModel.getName()));

        // blank the rest
        setCommonTexts("", "", "");
    }

    @Override
    @UiThread
    public void step3() {

        super.step3();

        titleText.setText(getString(R.string.ota_updating));
        setProcessTitle(getString(R.string.ota_smc_step3));
        setCommonText(text1, getString(R.string.ota_smc_step3_message));

        // blank the rest
        setCommonTexts("", "", "");
    }

    @Override
    @UiThread
    public void step4() {

        super.step4();

        titleText.setText(getString(R.string.ota_updating));
        setProcessTitle(getString(R.string.ota_smc_step4));
        setCommonText(text1, getString(R.string.ota_smc_step4_message, viewModel.getName()));

        // blank the rest
        setCommonTexts("", "", "");

    }

    @Override
    @UiThread
    public void stepFinished() {

        super.stepFinished();

        setProcessTitle(getString(R.string.ota_completed_title));
        setCommonText(text1, getString(R.string.ota_smc_step4_message));

        // blank the rest
        setCommonTexts("", "", "");
    }

    @Override
    @UiThread
    public void failStep1() {

        super.failStep1();

        setErrorText(processTitle, getString(R.string.ota_smc_step1_error_title));
        setErrorText(text1, getString(R.string.ota_smc_step1_error_message));

        // blank the rest
        setCommonTexts("", "", "");

    }

    @Override
    @UiThread
    public void failStep2() {

        super.failStep2();

        // failStep2 and failStep3 show the same step-one error title and message as failStep1.
        setErrorText(processTitle, getString(R.string.ota_smc_step1_error_title));
        setErrorText(text1, getString(R.string.ota_smc_step1_error_message));

        // blank the rest
        setCommonTexts("", "", "");
    }

    @Override
    @UiThread
    public void failStep3() {

        super.failStep3();

        setErrorText(processTitle, getString(R.string.ota_smc_step1_error_title));
        setErrorText(text1, getString(R.string.ota_smc_step1_error_message));

        // blank the rest
        setCommonTexts("", "", "");

    }

    @Override
    @UiThread
    public void failStep4() {

        // Only the base class reacts to a fourth-step failure; this screen changes no text.
        super.failStep4();

    }

    /**
     * Does nothing in this screen.
     */
    @Override
    public void batteryDeviceFound() {
    }

    /**
     * Does nothing in this screen.
     */
    @Override
    public void startStep1FromDFU() {
    }
}
