/*
 * A panel that slides into view with an OTA notice and slides back out when its dismiss button is
 * clicked. Each constructor starts it INVISIBLE, and visibility is the state that decides whether
 * a new message may be shown.
 */
package com.alvafen.app.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.user_message_layout)
public class UserMessage extends LinearLayout {

    @ViewById(R.id.messageView)
    protected TextView messageView;
    @ViewById(R.id.dismissButton)
    protected TextView dismissButton;
    @ViewById(R.id.messageImage)
    protected ImageView messageImage;

    public UserMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public UserMessage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(INVISIBLE);
    }

    public UserMessage(Context context) {
        super(context);
        setVisibility(INVISIBLE);
    }

    public void showOTAInfoInActivity(){
        // Does nothing unless the panel is INVISIBLE, so calls while it is shown or still sliding
        // out are ignored.
        if(getVisibility() == INVISIBLE){
            messageView.setText(R.string.ota_info);
            dismissButton.setText(R.string.dismiss);
            messageImage.setImageResource(R.drawable.attention);
            setAlpha(0.9f);
            showMessage();
        }
    }

    private void showMessage(){
        // On a first show translationY is already 0, so the only effect is the switch to VISIBLE;
        // after a dismiss, the panel slides up from its own height.
        animate().translationY(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setVisibility(VISIBLE);
            }
        });
    }

    @Click(R.id.dismissButton)
    public void dismiss(){
        // Moves down by its own height (for example 120 px for a 120 px panel) and becomes
        // INVISIBLE at the end, so the next showOTAInfoInActivity check passes again.
        animate().translationY(getHeight()).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(INVISIBLE);
            }
        });
    }
}
