/*
 * Runs an on-screen keyboard, loaded from an XML layout, inside a host activity in place of the
 * system soft keyboard. The constructor binds the KeyboardView and its key listener.
 * registerEditText makes a field show the keyboard on focus or click and hide it when focus
 * leaves. Key presses either type into the focused field or call back into the host. The host must
 * implement OnHexKeyboardChangedListener, because send and the clear keys cast the activity to it.
 */
package com.alvafen.app.device.test;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class HexKeyboard {
    private Activity mHostActivity;
    private KeyboardView mKeyboardView;

    public HexKeyboard(Activity activity, int viewid, int layoutid) {
        mHostActivity = activity;

        // Keeps the system keyboard hidden for this window so only the custom view appears.
        mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // viewid must name a KeyboardView in the activity's current layout; layoutid is the XML
        // keyboard it shows.
        mKeyboardView = (KeyboardView) mHostActivity.findViewById(viewid);
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
    }

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        // The layout's action keys must use these codes; every other code is typed as a character.
        public static final int SEND_CODE = -3;
        public static final int DELETE = -4;
        public static final int CLEAR_ALL = -5;

        @Override
        public void onPress(int arg0) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Only a focused view whose class is exactly EditText is handled. No focus, or a
            // subclass of EditText, returns here.
            View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
            if (focusCurrent == null || focusCurrent.getClass() != EditText.class)
                return;
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            // Characters are inserted at the selection start without replacing any selection; code
            // 65, for instance, inserts "A" there.
            int start = edittext.getSelectionStart();
            if (primaryCode == SEND_CODE) {
                send();
            } else if (primaryCode == CLEAR_ALL) {
                OnHexKeyboardChangedListener hexKeyboardChangedListener = (OnHexKeyboardChangedListener) mHostActivity;
                hexKeyboardChangedListener.clear(true);
            } else if (primaryCode == DELETE) {
                OnHexKeyboardChangedListener hexKeyboardChangedListener = (OnHexKeyboardChangedListener) mHostActivity;
                hexKeyboardChangedListener.clear(false);
            } else {
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }

    };

    public boolean isCustomKeyboardVisible() {
        return (mKeyboardView.getVisibility() == View.VISIBLE);
    }

    public void showCustomKeyboard(View v) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        // A null view only shows the keyboard. Otherwise the system keyboard is also dismissed
        // from that view's window.
        if (v != null) {
            ((InputMethodManager) mHostActivity.getSystemService(mHostActivity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    public void send() {
        OnHexKeyboardChangedListener hexKeyboardChangedListener = (OnHexKeyboardChangedListener) mHostActivity;
        hexKeyboardChangedListener.sendMessage();
    }

    public void registerEditText(int resid) {
        EditText edittext = (EditText) mHostActivity.findViewById(resid);
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCustomKeyboard(v);
                } else {
                    hideCustomKeyboard();
                }
            }
        });

        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });

        // The event is handled with the input type set to TYPE_NULL, so the field still places the
        // cursor while the system keyboard stays closed. The old type is then restored, and
        // returning true consumes the event.
        edittext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText edittext = (EditText) v;
                int inType = edittext.getInputType();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(event);
                edittext.setInputType(inType);
                return true;
            }
        });

        // Adds the no-suggestions flag while keeping the field's other input type bits.
        edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

}
