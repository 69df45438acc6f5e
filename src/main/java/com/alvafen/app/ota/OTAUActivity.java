/*
 * Drives the multi-step over-the-air firmware update screen for one device. A view model is built
 * from the injected item locator with this activity as its callback, and it calls back into the
 * step and fail methods, each of which rewrites the title, process title and four text rows. The
 * right-hand button acts on the view model's current step. The screen is kept on from creation
 * until destruction, and it is turned on again when step 1 restarts from DFU.
 */
package com.alvafen.app.ota;

import android.os.Bundle;
import android.view.View;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.util.ScreenUtils;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.otau_layout)
public class OTAUActivity extends OTAUBaseActivity<OTAUViewModel> {

    /**
     * Log tag, also passed to ScreenUtils so its screen-on changes are logged under this class.
     */
    private static final String TAG = OTAUActivity.class.getSimpleName();

    @Override
    protected OTAUViewModel createViewModel() {
        // The view model is bound to the item locator read from the launch intent and to this
        // activity, which receives its step callbacks.
        OTAUViewModel instance = OTAUViewModel_.getInstance_(this);
        instance.initialize(itemLocator, this, false);
        return instance;
    }

    @Override
    public void restartProcess() {
        // Clears the failure flag and disables cancel, OK and start-over before restarting, so
        // none of them can start a second action while the restart runs.
        viewModel.setProcessFail(false);

        enableCancel(false);
        enableOk(false);
        enableStartOver(false);

        viewModel.restartProcess();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the call in onDestroy that clears the flag, so the screen stays on for the
        // whole update.
        ScreenUtils.keepScreenON(TAG, getWindow(), true);
    }

    @Override
    protected void initializeButtons() {
        super.initializeButtons();
        // The button's meaning follows the view model's step: 0 starts the update, 1 to 3 restart
        // it, 4 redraws step 4 and turns BLE off again, and 5 closes the screen. Any other value
        // does nothing, but the failure flag is still cleared first.
        textDo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.setProcessFail(false);
                switch (viewModel.getCurrentStep()) {
                    case 0:
                        viewModel.doIt();
                        break;
                    case 1:
                    case 2:
                    case 3:
                        OTAUActivity.this.restartProcess();
                        break;
                    case 4:
                        OTAUActivity.this.step4();
                        break;
                    case 5:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Leaves update mode before the screen-on flag is cleared and the activity is torn down.
        viewModel.leaveOTA();

        ScreenUtils.keepScreenON(TAG, getWindow(), false);
        super.onDestroy();
    }

    @Override
    public void startStep1FromDFU() {
        // Turns the keep-screen-on flag back on before the view model restarts step 1 through DFU.
        ScreenUtils.keepScreenON(TAG, getWindow(), true);
        viewModel.startStep1DFU();
    }

    @Override
    public void batteryDeviceFound() {
        viewModel.batteryDeviceFound();
    }

    @Override
    public void onBLEActivated() {
        AviOnLogger.i(TAG, "onBLEActivated");
        // Unpairing waits until Bluetooth is on, because this callback fires only after BLE has
        // been activated.
        viewModel.unpairAndExecute();
    }

    @Override
    public void cancelledProcess() {
    }

    @UiThread
    public void cancelOta(View v) {
        // Cancels the firmware download held by the shared update manager, not anything owned by
        // this activity.
        OtaUpdateManager.getInstance().cancelDownload();
    }

    @UiThread
    @Override
    public void step1dfu() {
        super.step1dfu();
    }

    @UiThread
    @Override
    public void step1() {
        super.step1();
        // Each step handler blanks the rows it does not use, so text from an earlier step or
        // failure does not stay on screen.
        titleText.setText(getString(R.string.ota_updating));
        setProcessTitle(getString(R.string.ota_step1_title, viewModel.getName()));
        setCommonText(text1, "");
        setCommonTexts("", "", "");
    }

    @UiThread
    @Override
    public void step2() {
        super.step2();
        titleText.setText(getString(R.string.ota_updating));
        setProcessTitle(getString(R.string.ota_step2_title, viewModel.getName()));
        setCommonText(text1, getString(R.string.ota_step2_pair));
        setCommonTexts("", "", "");
    }

    @UiThread
    @Override
    public void step3() {
        super.step3();

        setProcessTitle(getString(R.string.ota_step3_title));
        setCommonText(text1, "");
        setCommonTexts("", "", "");
    }

    @UiThread
    @Override
    public void step4() {
        super.step4();

        setProcessTitle(getString(R.string.ota_step4_title));
        String text1Value = getString(R.string.ota_step4_check, viewModel.getName());
        setCommonText(text1, text1Value);
        setCommonTexts("", "", "");
        // The view model disconnects GATT and turns BLE off only after the step 4 texts are shown.
        viewModel.disconnectGatAndTurnOffBle();
    }

    @UiThread
    @Override
    public void stepFinished() {
        super.stepFinished();

        setProcessTitle(getString(R.string.ota_completed_title));
        String text1Value = getString(R.string.ota_completed_ready, viewModel.getName());
        setCommonText(text1, text1Value);
        setCommonTexts("", "", "");
    }

    @UiThread
    @Override
    public void failStep2() {
        super.failStep2();
        String value = getString(R.string.ota_step2_fail, viewModel.getName());
        // The process title shows the failure in error style, and the detail rows reuse the step 1
        // failure strings.
        setErrorText(processTitle, value);

        setStep2ErrorText();
        setCommonText(text1, getString(R.string.ota_step1_fail_detail1));
        setCommonTexts(getString(R.string.ota_step1_fail_detail2), getString(R.string.ota_step_fail_detail3), "");
    }

    @UiThread
    @Override
    public void failStep3() {
        super.failStep3();

        String value = getString(R.string.ota_step3_fail);
        setErrorText(processTitle, value);

        setErrorText(text1, getString(R.string.ota_step3_fail2));
        setCommonTexts(getString(R.string.ota_step3_fail3), "", "");
    }

    @UiThread
    @Override
    public void failStep4() {
        super.failStep4();
        // Before the error is shown, the app is marked as being in OTAU mode and its shared BLE
        // service is paused.
        AviOnApplication.getInstance().setInOTAUMode(true);
        AviOnApplication.getInstance().getBLEService().pause();

        setErrorText(processTitle, getString(R.string.ota_step4_fail));
        setErrorText(text1, getString(R.string.ota_step4_fail2));
        setCommonTexts(getString(R.string.ota_step4_fail3), "", "");
    }
}
