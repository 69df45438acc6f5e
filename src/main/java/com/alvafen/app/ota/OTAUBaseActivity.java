/*
 * Base screen for a four-step firmware update: a view model made by the subclass runs the process
 * and calls back through the view-context methods. Each step and failure callback moves the four
 * circular step indicators to done, active or error and shows or hides the cancel, start-over and
 * right-hand buttons. All four failure callbacks share setFailStep, which marks the view model
 * failed and saves a failure count. Battery devices are handled through wake-up overlays: the
 * wake-up methods arm waitingForWakeUp, and a matching WakeUpPushEvent either starts step 1
 * (current step 0) or finishes (current step 4). A DismissOverlayEvent restarts from DFU, leaves
 * the screen or just closes the overlay, depending on the device's state.
 */
package com.alvafen.app.ota;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialog.OverlayType;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.logger.LogType;
import com.alvafen.app.rating.AppDataCollector;
import com.alvafen.app.rating.AppDataManager;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.User;
import com.alvafen.event.Subscriber;
import com.alvafen.util.CircularStep;
import com.alvafen.util.CircularStep.StepState;
import com.alvafen.util.FontUtils;
import com.alvafen.util.HoloCircularProgressBar;
import com.alvafen.util.PictureMapper;
import com.crashlytics.android.Crashlytics;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class OTAUBaseActivity <VM extends OTAUBaseViewModel> extends AuthorizedAviOnActivity implements OTAUViewContext, Subscriber {

	private static final String TAG = OTAUBaseActivity.class.getSimpleName();
	
	/**
	 * How long to wait for a battery device's wake-up message at step 4 before failing it; 10
	 * seconds gives 10 * 1000 = 10000 ms for the delayed check in wakeUpForComplete.
	 */
	public static final int WAKE_UP_TIMEOUT_SECONDS = 10;
	public static final int WAKE_UP_TIMEOUT_MILLIS = WAKE_UP_TIMEOUT_SECONDS * 1000;
	
	/**
	 * Passed to the firmware lookup in afterInject; stays 0 when the extra is absent.
	 */
	@Extra
	protected int microcontrollerId = 0;
	
	@Extra
	protected ItemLocator itemLocator;
	
	@ViewById(R.id.title)
	protected TextView titleText; 
	
	@ViewById(R.id.device_image)
	protected RoundedImageView deviceImage; 

	@ViewById(R.id.ota_steps)
	protected LinearLayout stepsLayout;
	
	@ViewById(R.id.ota_step1)
	protected CircularStep step1;

	@ViewById(R.id.ota_step2)
	protected CircularStep step2;	

	@ViewById(R.id.ota_step3)
	protected CircularStep step3;

	@ViewById(R.id.ota_step4)
	protected CircularStep step4;

	@ViewById(R.id.ota_text1)
	protected TextView text1; 

	@ViewById(R.id.ota_text2)
	protected TextView text2; 

	@ViewById(R.id.ota_text3)
	protected TextView text3; 

	@ViewById(R.id.ota_text4)
	protected TextView text4; 

	@ViewById(R.id.ota_progress)
	protected TextView otaUpdateProgress; 
	
	@ViewById(R.id.ota_process_title)
	protected TextView processTitle;
	
    @ViewById(R.id.item_device_image_progress)
    protected ProgressBar mProgressBar;
    
	@ViewById(R.id.ota_explanation)
	protected LinearLayout otaExplanation; 
	
	@ViewById(R.id.ota_button_left)
	protected TextView cancelButton;

	@ViewById(R.id.ota_button_center)
	protected TextView startOverButton;

	@ViewById(R.id.ota_button_right)
	protected TextView textDo;

	@ViewById(R.id.data_value)
	protected TextView mDataField;
	
	/**
	 * Set in afterInject by the subclass's createViewModel; the views, the step callbacks and the
	 * event handlers all read it.
	 */
	protected VM viewModel;

	@Bean
	protected AppDataCollector appDataCollector;

	@Bean
	protected AppDataManager appDataManager;

	private ObjectAnimator animation;

	/**
	 * Kept equal to the cancel button's visibility by enableCancel, so back is ignored while a
	 * step is running.
	 */
	private boolean canGoBack = true;
	
	/**
	 * Messages appended to mDataField since it was last cleared.
	 */
	private int mMessageLine = 0;

	/**
	 * Set when a wake-up overlay is shown and cleared only in step2; onEvent ignores wake-up
	 * messages while it is false.
	 */
	private boolean waitingForWakeUp = false;

	/**
	 * The most recently shown overlay; each new overlay replaces the reference, and dismissOverlay
	 * nulls it.
	 */
	private OverlayDialog overlayDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration delivers the onEvent and onEventMainThread handlers; onDestroy undoes both
		// this and the overlay setting.
		eventManager.register(this);
		setShowOverlay(false);
	}

	@AfterInject
	protected void afterInject() {
		// The view model must exist before the firmware lookup, and initialConfiguration stores
		// that firmware so getFirmware in afterViews can read its version.
		viewModel = createViewModel();
		Firmware firmware = viewModel.hardwareDescriptorUtils.getFirmware(microcontrollerId);
		viewModel.initialConfiguration(firmware);
	}
	
	@AfterViews
	protected void afterViews() {
		titleText.setText(R.string.ota_ready);
		FontUtils.applyFont(titleText, FontUtils.Fonts.LIGHT);
		PictureMapper.setImage(deviceImage, mProgressBar, viewModel.getPictureResource(), viewModel.getPictureLastUpdate());
	    deviceImage.setSelected(true);	       
		
		step1.setText(getString(R.string.step_1));
		step2.setText(getString(R.string.step_2));
		step3.setText(getString(R.string.step_3));
		step4.setText(getString(R.string.step_4));

		initializeButtons();

		// Test accounts see the firmware version appended to the third advice line; for other
		// accounts the suffix is empty.
		String firmwareVersionDebug = User.getInstance().getCredentials().isTestAccount() ? "\n Firmware: " + viewModel.getFirmware().getVersion() : "";  

		setCommonTexts(getString(R.string.ota_inst), getString(R.string.ota_distance), getString(R.string.ota_advise) + firmwareVersionDebug);
	}

	abstract protected VM createViewModel();

	protected void initializeButtons() {
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Shows the DFU restart overlay; step2 closes it once the process moves on.
	 */
	@Override
	public void step1dfu() {
		if (isAvailable()) {
			overlayDialog = OverlayDialog_.builder().
					overlayType(OverlayType.DFU_RESTART)
					.itemName(viewModel.getName())
					.build();
			overlayDialog.show(getFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");
		}
	}
	
	@Override
	public void step1() {
		stepsLayout.setVisibility(View.VISIBLE);
		// Hiding cancel also blocks the back button through canGoBack.
		enableCancel(false);
		enableOk(false);

		step1.setState(StepState.ACTIVE);
		step2.setState(StepState.INACTIVE);
		step3.setState(StepState.INACTIVE);
		step4.setState(StepState.INACTIVE);

		step1.animateInfinite();
	}
	
	@Override
	public void failStep1() {
		AviOnLogger.i(TAG, "fail step 1");
		// Recorded as a non-fatal exception with Crashlytics so the missing device shows up in
		// crash reports.
		Crashlytics.logException(new InterruptedException("step1: Device not found"));

		enableCancel(true);
		enableOk(true);
		
		setConnectionErrorText();
		
		step1.cancelAnimations();
		step1.setState(StepState.ERROR);

		setFailStep();
	}
	
	@Override
	public void step2() {
		AviOnLogger.i(TAG, "step 2");
		waitingForWakeUp = false;

		// Closes any overlay left by step1dfu or a wake-up request, but keeps the reference.
		if (overlayDialog != null) {
			overlayDialog.dismiss();
		}

		enableCancel(false);
		enableStartOver(false);
		enableOk(false);
		
		step1.cancelAnimations();
		step1.setState(StepState.DONE);
		step2.setState(StepState.ACTIVE);
		step3.setState(StepState.INACTIVE);
		step4.setState(StepState.INACTIVE);

		step2.animateInfinite();
	}

	@Override
	public void failStep2() {
		AviOnLogger.i(TAG, "fail step 2");
		enableCancel(true);
		enableOk(true);
		
		step2.cancelAnimations();
		step1.setState(StepState.DONE);
		step2.setState(StepState.ERROR);
		
		setFailStep();
	}

	@Override
	public void step3() {
		AviOnLogger.i(TAG, "step 3");
		enableCancel(false);
		enableOk(false);
		
		step2.cancelAnimations();
		step1.setState(StepState.DONE);
		step2.setState(StepState.DONE);
		step3.setState(StepState.ACTIVE);
		step4.setState(StepState.INACTIVE);

		step3.animateInfinite();
	}

	@Override
	public void failStep3() {
		AviOnLogger.i(TAG, "fail step 3");
		enableCancel(true);
		enableOk(true);
		
		step3.cancelAnimations();
		step1.setState(StepState.DONE);
		step2.setState(StepState.DONE);
		step3.setState(StepState.ERROR);
		
		setFailStep();

		// Hides the percentage line that onOtaProgressUpdate showed during step 3.
		otaUpdateProgress.setVisibility(View.GONE);
	}

	@Override
	public void step4() {
		AviOnLogger.i(TAG, "step 4");
		
		otaUpdateProgress.setVisibility(View.GONE);
		
		enableCancel(false);
		enableStartOver(false);
		enableOk(false);
		
		step3.cancelAnimations();
		step1.setState(StepState.DONE);
		step2.setState(StepState.DONE);
		step3.setState(StepState.DONE);
		step4.setState(StepState.ACTIVE);
		
		step4.animateInfinite();
	}

	@Override
	public void failStep4() {
		AviOnLogger.i(TAG, "fail step 4");
		enableCancel(true);
		// Only a step 4 failure offers start-over, which calls restartProcess.
		enableStartOver(true);
		enableOk(true);
		
		step4.cancelAnimations();
		step1.setState(StepState.DONE);
		step2.setState(StepState.DONE);
		step3.setState(StepState.DONE);
		step4.setState(StepState.ERROR);
		
		setFailStep();
	}
	
	@Override
	public void stepFinished() {
		AviOnLogger.i(TAG, "step finished");
		step4.cancelAnimations();
		step1.setState(StepState.DONE);
		step2.setState(StepState.DONE);
		step3.setState(StepState.DONE);
		step4.setState(StepState.DONE);

		enableCancel(false);
		enableStartOver(false);
		enableOk(true);
		
		// Shows the done label through the HTML setter; the white colour then overrides the grey
		// that setCommonText applies.
		setCommonText(textDo, getString(R.string.ota_done));
		textDo.setTextColor(getResources().getColor(R.color.white));
	}
	
	@Override
	public void cancelledProcess() { }

	@Override
	public void refresh() { }

	protected void setProcessTitle(String title) {
        processTitle.setTextColor(getResources().getColor(R.color.grey_1));
        processTitle.setVisibility(View.VISIBLE);
        processTitle.setText(title);
	}
	
	/**
	 * Empties the view and resets its colour to grey.
	 */
	protected void setCommonText(TextView textView) {
		setCommonText(textView, "");
	}
	
	/**
	 * The text is parsed as HTML, so markup in string resources is rendered instead of shown
	 * literally.
	 */
	protected void setCommonText(TextView textView, String text) {
		textView.setTextColor(getResources().getColor(R.color.grey_1));
		textView.setText(Html.fromHtml(text));
	}
	
	protected void setCommonTexts(String detail1, String detail2, String detail3) {
		text2.setText(detail1);
		text3.setText(detail2);
		text4.setText(detail3);
	}
	
	/**
	 * Takes string resource ids and blanks the fourth line.
	 */
	protected void setCommonTexts(int detail1, int detail2) {
		text2.setText(detail1);
		text3.setText(detail2);
		text4.setText("");
	}
	
	protected void setErrorText(TextView textView, String text) {
		textView.setTextColor(getResources().getColor(R.color.red));
		textView.setGravity(Gravity.CENTER);
		textView.setText(text);
	}
	
	protected void setConnectionErrorText() {
        processTitle.setTextColor(getResources().getColor(R.color.red));
        processTitle.setGravity(Gravity.CENTER);
		processTitle.setText(getString(R.string.ota_step1_fail_header, viewModel.getName()));

		text1.setGravity(Gravity.CENTER);
		text1.setVisibility(View.VISIBLE);
		text1.setText(getString(R.string.ota_step1_fail_detail1));

		text2.setGravity(Gravity.CENTER);
		text2.setVisibility(View.VISIBLE);
		text2.setText(getString(R.string.ota_step1_fail_detail2));
		
		text3.setGravity(Gravity.CENTER);
		text3.setVisibility(View.VISIBLE);
		text3.setText(getString(R.string.ota_step_fail_detail3));

		text4.setGravity(Gravity.CENTER);
		text4.setVisibility(View.VISIBLE);
		text4.setText("");
	}
	
	
	protected void setStep2ErrorText() {
        text1.setTextColor(getResources().getColor(R.color.red));
		text1.setGravity(Gravity.CENTER);
		text1.setText(getString(R.string.ota_step2_fail, viewModel.getName()));

		text2.setGravity(Gravity.CENTER);
		text2.setVisibility(View.VISIBLE);
		text2.setText(getString(R.string.ota_step2_fail2));
		
		text3.setGravity(Gravity.CENTER);
		text3.setVisibility(View.VISIBLE);
		text3.setText(getString(R.string.ota_step_fail_detail3));
		
		text4.setGravity(Gravity.CENTER);
		text4.setVisibility(View.VISIBLE);
		text4.setText("");
	}
	
	/**
	 * Shared by all four failure callbacks: the right-hand button becomes retry and the failure
	 * counter is updated.
	 */
	protected void setFailStep() {
		viewModel.setProcessFail(true);

		textDo.setText(getString(R.string.ota_retry));

		enableCancel(true);

		appDataCollector.increaseOtaFails();
		// Saved straight away so the failure count outlives this screen.
		appDataManager.save(appDataCollector.getAppData());
	}
	
	protected void enableOk(boolean enabled) {
		if (enabled) {
			textDo.setVisibility(View.VISIBLE);
		} else {
			textDo.setVisibility(View.GONE);
		}
	}
	
	protected void enableStartOver(boolean enabled) {
		if (enabled) {
			startOverButton.setVisibility(View.VISIBLE);
		} else {
			startOverButton.setVisibility(View.GONE);
		}
		// The listener is reinstalled on every call, whether or not the button is shown.
		startOverButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				restartProcess();
			}
		});
	}
	
	protected void enableCancel(boolean enabled) {
		if (enabled) {
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			cancelButton.setVisibility(View.GONE);
		}

		canGoBack = enabled;
	}

	@UiThread
	protected void animateProgress(final HoloCircularProgressBar mProgress, boolean cancel, int animationDuration) {
		if (!cancel) {
			animation = ObjectAnimator.ofFloat(mProgress, "progress", 0.0f, 1.0f);
			animation.setDuration(animationDuration);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.addListener(new AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					mProgress.setProgress(0.0f);
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}

				@Override
				public void onAnimationStart(Animator animator) {
				}
			});
			animation.start();
		} else {
			animation.cancel();
		}
	}

	@UiThread
	public void showMessageLog(String message) {
		AviOnLogger.i(TAG, "showMessageLog: " + message);
		if (message != null){
			try {

				// The counter is compared before it is incremented: with a limit of 3 lines, the
				// first three messages append, and the fourth clears the field and resets the
				// counter before it is appended.
				if (mMessageLine++ >= mDataField.getMaxLines()){
					mDataField.setText("");
					mMessageLine = 0;
				}
	
				// Each message is prefixed with the current time in the medium US time format.
				String currentDateTimeString = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US).format(new Date());
				mDataField.append("<" + currentDateTimeString + "> ");
				mDataField.append(message);
				mDataField.append("\n");
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public abstract void startStep1FromDFU();
	
	@Override
	public void onBackPressed() {
		if (canGoBack){
			super.onBackPressed();
		}
	}

	public abstract void restartProcess();

	@UiThread
	public void wakeUpForStart(){
		AviOnLogger.i(TAG, "ask to wake Up controller for OTA start");
		// A matching wake-up message in onEvent at step 0 either starts the process or shows a
		// low-battery overlay.
		overlayDialog = OverlayDialog_.builder().
				overlayType(OverlayType.WAKEUP_OTA_START)
				.itemName(viewModel.getName())
				.build();
		overlayDialog.show(getFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");
		
		waitingForWakeUp = true;
	}
	
	@UiThread
	public void wakeUpForComplete(){
		overlayDialog = OverlayDialog_.builder().
				overlayType(OverlayType.WAKEUP_OTA_FINISH)
				.itemName(viewModel.getName())
				.build();
		overlayDialog.show(getFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");

		waitingForWakeUp = true;
		
		
		// After 10000 ms, if the view model still reports step 4, no wake-up message ended the
		// process, so step 4 is logged and failed.
		ThrottledCommand.create(WAKE_UP_TIMEOUT_MILLIS).post(new Runnable() {
			
			@Override
			public void run() {
				if (viewModel.getCurrentStep() == 4) {
					Crashlytics.logException(new InterruptedException("step4: Did not received wake up message from battery device"));
					failStep4();
				}
			}
		});
	}

	public void onEvent(WakeUpPushEvent event) {
		// Wake-ups are handled only while a wake-up overlay is armed and only when the event
		// belongs to this screen's item.
		if (waitingForWakeUp && event.belongsTo(viewModel.getItem())) {
			AviOnLogger.i(TAG, "wakeup belongs to me");
			batteryDeviceFound();
			
			// Step 0 means nothing has started yet; a battery that doesn't allow the update swaps
			// the overlay for a low-battery warning and stops here.
			if (viewModel.getCurrentStep() == 0) {
				if (!event.getResponse().isBatteryAllowOTA()) {
					dismissOverlay();
					overlayDialog = OverlayDialog_.builder().
							overlayType(OverlayType.OTA_LOW_BATTERY)
							.itemName(viewModel.getName())
							.build();
					overlayDialog.show(getFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");

					return;
				}
				AviOnLogger.i(TAG, "wakeup start process");
				startFromWakeUP();
			} else if (viewModel.getCurrentStep() == 4) {
				AviOnLogger.i(TAG, "wakeup update firm");
				stepFinished();
			}
		}
	}
	
	public abstract void batteryDeviceFound();

	public void onEventMainThread(DismissOverlayEvent event) {
		// Assumes the item implements HardwareDescriptorable; DFU status is checked before battery
		// power, and an item with neither leaves the overlay as it is.
		if (((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor().isOnDFUStatus()) {
			startStep1FromDFU();
			dismissOverlay();
		} else if (((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor().isBatteryPowered()){
			// At step 0 nothing has started, so dismissing the overlay closes the screen; later
			// steps keep running and only the overlay goes.
			if (viewModel.getCurrentStep() == 0){
				finish();
			} else {
				dismissOverlay();
			}
		}
	}

	/**
	 * Nulling the reference makes a second call do nothing.
	 */
	private void dismissOverlay() {
		if (overlayDialog != null) {
			overlayDialog.dismiss();
			overlayDialog = null;
		}
	}

	/**
	 * Order matters: the step 1 indicator is shown and the overlay closed before the subclass
	 * begins the transfer.
	 */
	protected void startFromWakeUP() {
		step1();
		dismissOverlay();
		startStep1FromDFU();
	}
	
	
	@Override
	protected void onDestroy() {
		setShowOverlay(true);
		eventManager.unregister(this);
		super.onDestroy();
	}
	
	@UiThread
	@Override
	public void onOtaProgressUpdate(int progress) {
		text4.setVisibility(View.GONE);
		otaUpdateProgress.setVisibility(View.VISIBLE);
		otaUpdateProgress.setText(getResources().getString(R.string.ota_step3_progress, progress));
		AviOnLogger.i(TAG, getResources().getString(R.string.ota_step3_progress, progress), LogType.LOCAL);
	}
}
