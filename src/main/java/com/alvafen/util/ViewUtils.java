/*
 * Static view helpers for enabling a view and dimming it, enabling a whole view tree, swapping an
 * EditText hint on focus, and converting between dp and pixels.
 */
package com.alvafen.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alvafen.app.AviOnApplication;

public class ViewUtils {

    protected final static float DISABLED_ALPHA = 0.4f;
    protected final static float NO_ALPHA = 1.0f;

    /**
     * Changes only the alpha: 0.4 when disabled and full opacity otherwise.
     */
    private static void enableDisableViewAppearance(final View view, final boolean enabled) {
        if (view == null) {
            return;
        }
        
        if (enabled) {
            view.setAlpha(NO_ALPHA);
        } else {
            view.setAlpha(DISABLED_ALPHA);
        }
    }

    public static void enableDisableView(final View view, final boolean enabled) {
        if (view == null) {
            return;
        }
        
        view.setEnabled(enabled);
        enableDisableViewAppearance(view, enabled);
    }

    /**
     * Unlike enableDisableView, this has no null check and leaves alpha as it is. It recurses
     * depth-first into each ViewGroup child.
     */
    public static void setEnabledRecursive(final View view, final boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                setEnabledRecursive(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Sets the starting hint from the current focus, then replaces any focus listener already on
     * the field. While focused, the hint is cleared and the keyboard is shown using the
     * application context.
     */
    public static void customHint(final EditText mEditText, final String hint) {
    	if (mEditText.hasFocus()) {
    	    mEditText.setHint("");
    	} else {
            mEditText.setHint(hint);
        }
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEditText.setHint("");
                    KeyboardUtils.showKeyboard(AviOnApplication.getInstance(), mEditText);
                } else {
                    mEditText.setHint(hint);
                }
            }
        });
    }
    
    public static int dpToPixels(final Context context, final int dp) {
        // Uses the logical display density. With density 2.0, 10 dp gives 20
        // px. Rounding can make round trips off by one.
        final float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }
    
    public static int pixelsToDp(final Context context, final int pixels) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Divides as floats and then rounds: with density 1.5, 25 px gives 16.67, which rounds to
        // 17 dp.
        return Math.round(pixels / scale);
    }
    
}
