/*
 * Walks the user through a four-step check of a device's schedule and keeps the step indicators,
 * texts and bottom buttons in sync with each phase. The intro screen offers cancel and start.
 * Start reveals the steps and calls step1. Each of steps 1 to 3 asks the view model to do its
 * work, and the view model answers through onStepNFinish, which either moves on to the next step
 * or shows an error screen whose retry reruns that same step. Step 4 reads the view model's error
 * list and ends on a complete or repaired message with a Done button, while
 * onStep3ProcessingSchedule streams progress text during step 3. The right button's click listener
 * is replaced at each phase, so whatever it does depends on the last screen shown.
 */
package com.alvafen.app.device.schedule;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.ItemLocator;
import com.alvafen.event.Subscriber;
import com.alvafen.util.CircularStep;
import com.alvafen.util.FontUtils;
import com.alvafen.util.PictureMapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_schedule_check_up)
public class ScheduleCheckUpActivity
    extends AuthorizedAviOnActivity
        implements ScheduleCheckUpContext, Subscriber
{
    private static final String TAG = "ScheduleCheckUpActivity";

    @Bean
    protected ScheduleCheckUpViewModel viewModel;

    @Extra
    protected ItemLocator itemLocator;

    @ViewById(R.id.item_device_image_progress)
    protected ProgressBar mProgressBar;

    @ViewById(R.id.device_image)
    protected RoundedImageView deviceImage;

    @ViewById(R.id.title)
    protected TextView title;

    @ViewById(R.id.check_up_subtitle)
    protected TextView subtitle;

    @ViewById(R.id.check_up_text1)
    protected TextView text1;

    @ViewById(R.id.check_up_text2)
    protected TextView text2;

    @ViewById(R.id.check_up_step1)
    protected CircularStep step1;

    @ViewById(R.id.check_up_step2)
    protected CircularStep step2;

    @ViewById(R.id.check_up_step3)
    protected CircularStep step3;

    @ViewById(R.id.check_up_step4)
    protected CircularStep step4;

    @ViewById(R.id.check_up_text3)
    protected TextView text3;

    @ViewById(R.id.check_up_steps)
    protected View steps;

    @ViewById(R.id.check_up_progress) protected TextView progressText;

    @ViewById(R.id.check_up_button_right)
    protected TextView rightButton;

    @ViewById(R.id.check_up_button_left)
    protected TextView leftButton;

    @ViewById(R.id.actions) protected View actions;

    private ObjectAnimator animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is initialized with this activity as its callback target before
        // afterViews reads the picture and name from it.
        viewModel.initialize(itemLocator,this);
    }

	@AfterViews
	protected void afterViews() {
        PictureMapper.setImage(deviceImage,mProgressBar, viewModel.getPictureResource(), viewModel.getPictureLastUpdate());
        deviceImage.setSelected(true);

        // Steps and subtitle stay hidden on the intro screen until start is pressed, leaving only
        // title, text3 and the two buttons.
        steps.setVisibility(View.GONE);
        subtitle.setVisibility(View.GONE);

        bottomButtonsVisibility(true);

        FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);
        FontUtils.applyFont(subtitle, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(rightButton, FontUtils.Fonts.REGULAR);

        step1.setText(getString(R.string.step_1));
        step2.setText(getString(R.string.step_2));
        step3.setText(getString(R.string.step_3));
        step4.setText(getString(R.string.step_4));

		title.setText(R.string.schedule_check_up);
		setCommonText(text3,getString(R.string.schedule_check_up_details_3,viewModel.getName()));

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view model is told to cancel before the activity closes, so work already
                // started is not left running for a finished screen.
                viewModel.cancel();
                finish();
            }
        });

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pressing start resets all four indicators to INACTIVE before step1 marks the
				// first one ACTIVE. This listener lasts only until a failure or Done screen
				// installs its own.
				steps.setVisibility(View.VISIBLE);
				subtitle.setVisibility(View.VISIBLE);
                bottomButtonsVisibility(false);
                step1.setState(CircularStep.StepState.INACTIVE);
                step2.setState(CircularStep.StepState.INACTIVE);
                step3.setState(CircularStep.StepState.INACTIVE);
                step4.setState(CircularStep.StepState.INACTIVE);
                step1();
                title.setText(getString(R.string.title_schedule_check_up_steps));
			}
		});

	}

	@UiThread
	protected void step1(){
        AviOnLogger.d(TAG,"step 1");
        bottomButtonsVisibility(false);
		setCommonText(subtitle,getString(R.string.schedule_check_subtitle1));
		setCommonText(text1,getString(R.string.schedule_check_step1_detail, viewModel.getName(), viewModel.getName()));
		setCommonText(text2);
		setCommonText(text3);
        setCommonText(progressText);
        step1.setState(CircularStep.StepState.ACTIVE);
        step1.animateInfinite();
        viewModel.step1();
	}

	@UiThread
	protected void failStep1(){
        AviOnLogger.d(TAG,"fail step 1");
		subtitle.setText(getString(R.string.schedule_check_subtitle1_error));
		setErrorText(subtitle,getString(R.string.schedule_check_subtitle1_error));
		text1.setText(Html.fromHtml(getString(R.string.schedule_check_step1_error,viewModel.getName(),viewModel.getName())));

        enableCancel(true);
        enableRetry(true);

        step1.setState(CircularStep.StepState.ERROR);
        step1.cancelAnimations();

        rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                viewModel.increaseRetries();
                bottomButtonsVisibility(false);
                step1();
			}
		});

	}

	@UiThread
	protected void step2(){
        AviOnLogger.d(TAG,"step 2");

		setCommonText(subtitle,getString(R.string.schedule_check_subtitle2));
		setCommonText(text1,getString(R.string.schedule_check_step2_detail, viewModel.getName(), viewModel.getName()));
        setCommonText(text2);
		setCommonText(text3);
        setCommonText(progressText);

        step1.setState(CircularStep.StepState.DONE);
        step1.cancelAnimations();

        step2.setState(CircularStep.StepState.ACTIVE);
        step2.animateInfinite();

        viewModel.step2();
	}

	@UiThread
	protected void failStep2(){
        AviOnLogger.d(TAG,"fail step 2");
		// Only the first title and first message are shown, and get(0) throws if the view model
		// returns an empty list.
		List<String> subtitles = viewModel.errorTitleListStep2();
		setErrorText(subtitle, subtitles.get(0));
		List<String> errors = viewModel.errorListStep2();
		setCommonText(text1,errors.get(0));

        enableCancel(true);
        enableRetry(true);

        step2.setState(CircularStep.StepState.ERROR);
        step2.cancelAnimations();

        rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                viewModel.increaseRetries();
                bottomButtonsVisibility(false);
                step2();
			}
		});
	}
	
	@UiThread
	protected void step3(){
        AviOnLogger.d(TAG,"step 3");

		setCommonText(subtitle, getString(R.string.schedule_check_subtitle3));
		setCommonText(text1,getString(R.string.schedule_check_step3_detail,viewModel.getName()));
		// Nothing resets this gravity, so text2 stays centered for the rest of the activity,
		// including after a retry.
		text2.setGravity(Gravity.CENTER);
        setCommonText(text2);
		setCommonText(text3);
        setCommonText(progressText);

        step2.setState(CircularStep.StepState.DONE);
        step2.cancelAnimations();

        step3.setState(CircularStep.StepState.ACTIVE);
        step3.animateInfinite();

        viewModel.step3();
	}

	@UiThread
	protected void failStep3(){
        // The error detail reuses the step 1 error string. The retry listener installed below
        // reruns only step3.
        AviOnLogger.d(TAG,"fail step 3");

		setErrorText(subtitle, getString(R.string.schedule_check_error_subtitle3));
        setCommonText(text1, getString(R.string.schedule_check_step1_error,viewModel.getName(),viewModel.getName()));
        setCommonText(text2);
		setCommonText(text3);
        setCommonText(progressText);

        enableCancel(true);
        enableRetry(true);

        step3.setState(CircularStep.StepState.ERROR);
        step3.cancelAnimations();

        rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                viewModel.increaseRetries();
                bottomButtonsVisibility(false);
                step3();
			}
		});
	}

    @UiThread
    protected void step4(){
        AviOnLogger.d(TAG,"step 4");

        // Here an empty error list means the check finished clean. A non-empty one switches to the
        // repaired subtitle and lists the errors in text1.
        List<String> errors = viewModel.step4();
        Boolean finishedWithErrors = !errors.isEmpty();

        setCommonText(subtitle, getString(finishedWithErrors?
                R.string.schedule_check_subtitle4_repaired:R.string.schedule_check_subtitle4_complete));
        setCommonText(text1,finishedWithErrors?getString(R.string.schedule_check_step4_detail_repaired, viewModel.getName(), formatError(errors)):
                getString(R.string.schedule_check_step4_detail_complete, viewModel.getName()));
        setCommonText(text2);
        setCommonText(text3);
        setCommonText(progressText);
        // Order matters: enableCancel(false) hides the actions view, and enableDone(true) shows it
        // again with Done, so swapping the two calls would hide the Done button.
        enableCancel(false);
        enableDone(true);

        // Steps 3 and 4 are both marked DONE together, because step 4 runs synchronously and has
        // no active phase of its own.
        step3.setState(CircularStep.StepState.DONE);
        step3.cancelAnimations();
        step4.setState(CircularStep.StepState.DONE);
        step4.cancelAnimations();
    }

    // Several errors become an HTML list of " - " prefixed lines
    private String formatError(List<String> errors) {
        if (errors.isEmpty()) return "";
        // For example, ["a","b"] becomes " - a<br/> - b", while a single error is returned as it
        // is, without the dash.
        if (errors.size()>1) {
            return FluentIterable.from(errors).transform(new Function<String, String>() {
                @Override
                public String apply(String s) {
                    return " - " + s;
                }
            }).join(Joiner.on("<br/>"));
        }
        return errors.get(0);
    }

	private void setCommonText(TextView field) {
		// An empty message blanks the field and resets its color to grey, undoing any red left by
		// setErrorText.
		setCommonText(field,"");
	}

    private void setCommonText(TextView field, String message) {
        field.setTextColor(getResources().getColor(R.color.grey_1));
        // Messages go through Html.fromHtml, so the strings may carry markup such as the <br/>
        // joins from formatError.
        field.setText(Html.fromHtml(message));
    }

	private void setErrorText(TextView field,String message) {
        field.setTextColor(getResources().getColor(R.color.red));
        field.setText(Html.fromHtml(message));
    }

    private void enableCancel(boolean enabled) {
        // Hiding the cancel button also hides the whole actions view, so callers that need the
        // right button must show actions again afterwards.
        leftButton.setTextColor(getResources().getColor(R.color.black));
        if (enabled) {
            leftButton.setVisibility(View.VISIBLE);
            actions.setVisibility(View.VISIBLE);
        } else {
            leftButton.setVisibility(View.GONE);
            actions.setVisibility(View.GONE);
        }
    }

	private void enableDone(boolean enabled) {
        // The label and color change even when disabled. When enabled, Done replaces whatever
        // listener was on the right button and just closes the activity.
        rightButton.setTextColor(getResources().getColor(R.color.white));
		rightButton.setText(R.string.done);
        if (enabled) {
            rightButton.setVisibility(View.VISIBLE);
            actions.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            rightButton.setVisibility(View.GONE);
            actions.setVisibility(View.GONE);
        }
	}

    private void enableRetry(boolean enabled) {
        // Leaves the click listener and the actions view alone. The fail methods call
        // enableCancel(true) first to show actions and install the retry listener themselves.
        rightButton.setTextColor(getResources().getColor(R.color.white));
        rightButton.setText(R.string.retry_now);
        if (enabled) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStep1Finish(boolean success) {
        // The step and fail methods are @UiThread, so these callbacks may arrive on any thread and
        // the view updates still run on the UI thread.
        if (success) {
            step2();
        }else{
            failStep1();
        }
    }

    @Override
    public void onStep2Finish(boolean success) {
        if (success) {
            step3();
        }else{
            failStep2();
        }
    }

    @Override
    public void onStep3Finish(boolean success) {
        if (success) {
            step4();
        }else{
            failStep3();
        }
    }

    @UiThread
    public void bottomButtonsVisibility(boolean visible) {
        // The actions view and both buttons are switched together, so a later single-button change
        // has to undo this.
        actions.setVisibility(visible?View.VISIBLE:View.GONE);
        rightButton.setVisibility(visible?View.VISIBLE:View.GONE);
        leftButton.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    @Override
    @UiThread
    public void onStep3ProcessingSchedule(int current,int total,boolean repairing) {
        // For example, current 3 and total 10 while not repairing gives the checking text with 3
        // and 10. A current of 0 or less falls back to the unknown-total wording, whatever total
        // is.
        String progress = "";
        if (!repairing){
            if (current>0) {
                progress = getString(R.string.schedule_check_progress_checking,current,total);
            }else{
                progress = getString(R.string.schedule_check_progress_checking_unknown_total);
            }
        } else {
            if (current>0) {
                progress = getString(R.string.schedule_check_progress_reparing,current,total);
            }else{
                progress = getString(R.string.schedule_check_progress_reparing_unknown_total);
            }
        }
        AviOnLogger.d(TAG,progress);
        // Only progressText changes here, and the next step or fail method blanks it again.
        progressText.setText(progress);
    }

    @Override
    @UiThread
    public void refresh() {

    }
}
