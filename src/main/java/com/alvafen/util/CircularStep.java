/*
 * A step indicator that shows a circular image, a label and a circular progress ring, changes
 * their look by step state and drives the ring with property animations. The text, image and
 * progress fields are filled from the circular_step layout after inflation, so init, setState,
 * setText and the animate methods can only run once those fields are set. animateFixedTime runs
 * one decelerating fill, and animateInfinite loops an expand-then-contract cycle. Both begin by
 * calling cancelAnimations, so at most one of the two animations held here runs at a time and the
 * ring restarts from zero.
 */
package com.alvafen.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.component.RoundedImageView;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.circular_step)
public class CircularStep extends HorizontalScrollView {

    /**
     * Single fill animation from animateFixedTime, kept so cancelAnimations can stop it.
     */
    private ObjectAnimator animation;
    @ViewById(R.id.text)
    protected TextView text;
    @ViewById(R.id.image)
    protected RoundedImageView image;
    @ViewById(R.id.progress)
    protected HoloCircularProgressBar progress;
    private StepState stepState;
    private AnimatorSet animatorSet;
    /**
     * Loop flag: the set's end listener restarts animatorSet only while this is true, and
     * cancelAnimations clears it before ending the set.
     */
    private boolean animatorSetRunning = false;
    /**
     * Length of each half of the indeterminate cycle, so one full expand-and-contract loop takes
     * 5000 ms.
     */
    private static int INDETERMINATE_ANIMATION_TIME_IN_MILLIS = 2500;


    public CircularStep(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void init() {
        // Shows the inactive number image and an empty ring.
        image.setImageResource(R.drawable.cir_number_inactive);
        progress.setProgress(0);
    }

    /**
     * Resets the label color to grey first, so the red set for ERROR does not carry into another
     * state. ERROR leaves the label's visibility as it was, so a label hidden by DONE stays
     * hidden.
     */
    public void setState(StepState state) {
        stepState = state;

        text.setTextColor(getResources().getColor(R.color.grey_1));
        switch (stepState) {
            case INACTIVE:
                image.setImageResource(R.drawable.cir_back_grey_off);
                text.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
                break;
            case ACTIVE:
                image.setImageResource(R.drawable.cir_back_grey_on);
                text.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                break;
            case DONE:
                text.setVisibility(View.GONE);
                image.setImageResource(R.drawable.checked_icon_ota);
                progress.setVisibility(View.INVISIBLE);
                break;
            case ERROR:
                image.setImageResource(R.drawable.cir_back_grey_on);
                text.setTextColor(getResources().getColor(R.color.red));
                progress.setVisibility(View.INVISIBLE);
                break;
            default:
                image.setImageResource(R.drawable.cir_back_grey_off);
                progress.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void setText(String string) {
        text.setText(string);
        text.setTextColor(getResources().getColor(R.color.grey_1));
    }

    /**
     * Fills the ring from 0 to 1 over leftTime milliseconds, fast at first and slowing at the end.
     * ObjectAnimator drives it through the progress bar's progress setter by name.
     */
    public void animateFixedTime(int leftTime) {
        cancelAnimations();
        animation = ObjectAnimator.ofFloat(progress, "progress",
                new float[] { 0.0f, 1.0f });
        animation.setDuration(leftTime);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * Builds two phases that play one after the other, each lasting 2500 ms. In the first the arc
     * grows from 0 to full while its start angle turns a full circle. In the second it shrinks
     * back to 0 while turning again, so the ring spins continuously as it pulses.
     */
    public void animateInfinite() {
        cancelAnimations();

        animatorSet = new AnimatorSet();

        //Expand Circle
        PropertyValuesHolder sweepHolder1 = PropertyValuesHolder.
                ofFloat("progress", 0.0f, 1.0f);

        PropertyValuesHolder rotationHolder1 = PropertyValuesHolder.
                ofFloat("startAngle", 0.0f, 360.0f);

        //Contract Circle
        PropertyValuesHolder sweepHolder2 =
                PropertyValuesHolder.ofFloat("progress", 1.0f, 0.0f);
        PropertyValuesHolder rotationHolder2 = PropertyValuesHolder.
                ofFloat("startAngle", 0.0f, 360.0f);

        ObjectAnimator sweepAnimator1 = ObjectAnimator.ofPropertyValuesHolder(progress,
                sweepHolder1, rotationHolder1);
        sweepAnimator1.setDuration(INDETERMINATE_ANIMATION_TIME_IN_MILLIS);

        ObjectAnimator sweepAnimator2 = ObjectAnimator.ofPropertyValuesHolder(progress,
                sweepHolder2, rotationHolder2);
        sweepAnimator2.setDuration(INDETERMINATE_ANIMATION_TIME_IN_MILLIS
        );

        animatorSet.playSequentially(sweepAnimator1, sweepAnimator2);

        // When the set finishes it is started again, giving an endless loop until cancelAnimations
        // clears the flag.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (animatorSetRunning) {
                    animatorSet.start();
                }
            }
        });
        animatorSet.start();
        animatorSetRunning = true;
    }

    /**
     * Listeners are removed before end() because end() fires onAnimationEnd, which would otherwise
     * restart the loop. The method always finishes by putting the ring back to 0, whichever
     * animation ran.
     */
    public void cancelAnimations() {
        if (animation != null) {
            animation.cancel();
        }
        if (animatorSet != null) {
            animatorSetRunning = false;
            animatorSet.removeAllListeners();
            animatorSet.end();
            animatorSet.cancel();
        }
        progress.clearAnimation();
        progress.setProgress(0);
    }

    public static enum StepState {
        INACTIVE,
        ACTIVE,
        DONE,
        ERROR
    }
}
