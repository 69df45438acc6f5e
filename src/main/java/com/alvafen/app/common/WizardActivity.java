/*
 * Runs a four-step wizard screen. Each step method updates currentStep and the CircularStep
 * indicators, and the WizardActivityContext callbacks send each step's result either to the next
 * step or to its failure handler. A failure shows the cancel and retry buttons, and retry re-runs
 * whatever step currentStep still holds. One positive button serves as Next, Done or Retry, so the
 * enable method called last sets its label and its click action.
 */
package com.alvafen.app.common;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.util.CircularStep;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Activity containing the UI views to look like a wizard.
 * 
 */
@EActivity
public abstract class WizardActivity extends AuthorizedAviOnActivity implements WizardActivityContext {

	private static final String TAG = WizardActivity.class.getSimpleName();

	@ViewById(R.id.wizard_steps_section)
	protected View steps;

	@ViewById(R.id.wizard_step1)
	protected CircularStep step1;

	@ViewById(R.id.wizard_step2)
	protected CircularStep step2;

	@ViewById(R.id.wizard_step3)
	protected CircularStep step3;

	@ViewById(R.id.wizard_step4)
	protected CircularStep step4;

	@ViewById(R.id.wizard_actions)
	protected View actions;

	@ViewById(R.id.wizard_negative_button)
	protected TextView negativeButton;

	@ViewById(R.id.wizard_neutral_button)
	protected TextView neutralButton;

	@ViewById(R.id.wizard_positive_button)
	protected TextView positiveButton;

	@ViewById(R.id.title)
	protected TextView title;

	/** The current step of the wizard [0..4] */
	protected int currentStep = 0;

	protected void initializeWizardViews() {
		steps.setVisibility(View.GONE);
		actions.setVisibility(View.VISIBLE);
		step1.setText(getString(R.string.step_1));
		step2.setText(getString(R.string.step_2));
		step3.setText(getString(R.string.step_3));
		step4.setText(getString(R.string.step_4));
	}

	/**
	 * retry() calls this, not step1(), after the first step fails, so an override of this method
	 * decides how step 1 restarts.
	 */
	protected void start() {
		/* For overriding */
		currentStep = 0;
	}

	protected void step1() {
		AviOnLogger.d(TAG, "step 1");
		currentStep = 1;
		step1.setState(CircularStep.StepState.ACTIVE);
		step1.animateInfinite();
	}

	/**
	 * Each later step method first closes out the previous indicator (marks it done and cancels
	 * its animation) and then activates and animates its own.
	 */
	protected void step2() {
		AviOnLogger.d(TAG, "step 2");
		currentStep = 2;
		step1.setState(CircularStep.StepState.DONE);
		step1.cancelAnimations();
		step2.setState(CircularStep.StepState.ACTIVE);
		step2.animateInfinite();
	}

	protected void step3() {
		AviOnLogger.d(TAG, "step 3");
		currentStep = 3;
		step2.setState(CircularStep.StepState.DONE);
		step2.cancelAnimations();
		step3.setState(CircularStep.StepState.ACTIVE);
		step3.animateInfinite();
	}

	protected void step4() {
		AviOnLogger.d(TAG, "step 4");
		currentStep = 4;
		step3.setState(CircularStep.StepState.DONE);
		step3.cancelAnimations();
		step4.setState(CircularStep.StepState.DONE);
		step4.animateInfinite();
	}

	/**
	 * Clears and hides the view. Hiding has to come after the call because the String overload
	 * always makes the view visible.
	 */
	protected void setCommonText(TextView textView) {
		setCommonText(textView, "");
		textView.setVisibility(View.GONE);
	}

	protected void setCommonText(TextView textView, int resId) {
		setCommonText(textView, getString(resId));
	}

	/**
	 * Resetting the color to black removes any error color left by setErrorText. The string is
	 * rendered as HTML.
	 */
	protected void setCommonText(TextView textView, String string) {
		textView.setTextColor(getResources().getColor(R.color.black));
		textView.setText(Html.fromHtml(string));
		textView.setVisibility(View.VISIBLE);
	}

	protected void setErrorText(TextView textView, int resId) {
		setErrorText(textView, getString(resId));
	}

	/**
	 * Leaves visibility unchanged, so a view hidden by setCommonText(TextView) stays hidden.
	 */
	protected void setErrorText(TextView textView, String string) {
		textView.setTextColor(getResources().getColor(R.color.title_error));
		textView.setText(Html.fromHtml(string));
	}

	/**
	 * INVISIBLE, unlike the GONE used for the neutral button, keeps the button's space in the
	 * layout.
	 */
	protected void enableCancel(boolean enable) {
		if (enable) {
			negativeButton.setVisibility(View.VISIBLE);
		}
		else {
			negativeButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The label changes even when disabling, but the listener is replaced only when enabling. A
	 * hidden button therefore keeps the action set by enableDone or enableRetry.
	 */
	protected void enableNext(boolean enable) {
		positiveButton.setText(R.string.next);
		if (enable) {
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					next();
				}
			});
		}
		else {
			positiveButton.setVisibility(View.INVISIBLE);
		}
	}

	protected void enableDone(boolean enable) {
		positiveButton.setText(R.string.done);
		if (enable) {
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		else {
			positiveButton.setVisibility(View.INVISIBLE);
		}
	}

	protected void disableNeutralButton() {
		neutralButton.setVisibility(View.GONE);
	}

	protected void enableNeutralButton(int resId) {
		neutralButton.setVisibility(View.VISIBLE);
		neutralButton.setText(resId);
	}

	/**
	 * failStepN never changes currentStep. For example, a failure in step 2 leaves currentStep at
	 * 2, so step2() marks step 1 done again and reactivates step 2. A currentStep of 0 does
	 * nothing.
	 */
	protected void retry() {
		enableRetry(false);
		enableCancel(false);
		switch (currentStep) {
		case 1:
			start();
			break;
		case 2:
			step2();
			break;
		case 3:
			step3();
			break;
		case 4:
			step4();
			break;
		}
	}

	protected void enableRetry(boolean enable) {
		positiveButton.setText(R.string.retry_now);
		if (enable) {
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					retry();
				}
			});
		}
		else {
			positiveButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Success of step N advances to step N+1. Failure marks step N as an error and offers retry.
	 */
	@Override
	public void onStep1Finish(boolean success) {
		if (success) {
			step2();
		}
		else {
			failStep1();
		}
	}

	@Override
	public void onStep2Finish(boolean success) {
		if (success) {
			step3();
		}
		else {
			failStep2();
		}
	}

	@Override
	public void onStep3Finish(boolean success) {
		if (success) {
			step4();
		}
		else {
			failStep3();
		}
	}

	protected void failStep() {
		enableCancel(true);
		enableRetry(true);
	}

	protected void failStep1() {
		AviOnLogger.d(TAG, "fail step 1");
		failStep();
		step1.setState(CircularStep.StepState.ERROR);
		step1.cancelAnimations();
	}

	protected void failStep2() {
		AviOnLogger.d(TAG, "fail step 2");
		failStep();
		step2.setState(CircularStep.StepState.ERROR);
		step2.cancelAnimations();
	}

	protected void failStep3() {
		AviOnLogger.d(TAG, "fail step 3");
		failStep();
		step3.setState(CircularStep.StepState.ERROR);
		step3.cancelAnimations();
	}

	/**
	 * Bound to the Next button by enableNext. Steps 1 to 3 advance one step, step 4 closes the
	 * activity, and 0 does nothing.
	 */
	protected void next() {
		switch (currentStep) {
		case 1:
			step2();
			break;
		case 2:
			step3();
			break;
		case 3:
			step4();
			break;
		case 4:
			finish();
			break;
		}
	}
}
