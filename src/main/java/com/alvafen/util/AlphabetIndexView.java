/*
 * Builds a strip of one centred TextView per character of ALPHABET. Every constructor calls
 * createLetters, so the strip exists however the view is created.
 */
package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;

public class AlphabetIndexView extends LinearLayout {

    /**
     * Has 27 characters, "#" followed by A to Z, giving 27 child views.
     */
    public static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";


    public AlphabetIndexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createLetters();
    }

    public AlphabetIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLetters();
    }

    public AlphabetIndexView(Context context) {
        super(context);
        createLetters();
    }


    /**
     * Appends the views on each call, so calling it again would duplicate the letters.
     */
    private void createLetters() {
        for (int i = 0; i < ALPHABET.length(); i++) {
            TextView textView = new TextView(getContext());

            textView.setText(String.valueOf(ALPHABET.charAt(i)));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.phone_index_text_size));
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getResources().getColor(R.color.grey_7));
            int width = (int) getResources().getDimension(R.dimen.phone_index_width);
            // A fixed width with height 0 and weight 1 shares the height equally among the letters
            // only when the layout is vertical; this class does not set the orientation itself.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                    0,
                    1);
            textView.setLayoutParams(params);
            // Two dp of horizontal padding are converted to pixels per letter; vertical padding is
            // zero so the weighted heights stay equal.
            textView.setPadding(ViewUtils.dpToPixels(getContext(), 2), 0, ViewUtils.dpToPixels(getContext(), 2), 0);


            this.addView(textView);
        }
    }
}
