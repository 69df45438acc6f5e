/*
 * Combines a password field and a show/hide toggle in one inflated layout. When XML attributes are
 * present, they supply an optional hint and hint color, read before init inflates the children and
 * applies them. Tapping the toggle switches the field between masked and visible input and swaps
 * the toggle's label. The public methods forward to the inner EditText.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.util.ViewUtils;

public class PasswordEditText extends RelativeLayout {
    /**
     * Read from the first styleable attribute. It stays null with the one-argument constructor,
     * and then no custom hint is applied.
     */
    private String hint = null;
    private TextView showPass;
    private EditText mPasswordView;
    private boolean isShowingPass = false;
    /**
     * With the one-argument constructor initAttributes never runs, so this stays 0, a fully
     * transparent color, when applied as the hint color.
     */
    private int hintColor;

    public PasswordEditText(Context context) {
        super(context);

        init(context);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must be read before init, because init applies hint and hintColor.
        initAttributes(context, attrs);
        init(context);
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs);
        init(context);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a =
                context.obtainStyledAttributes(attrs,
                        R.styleable.PasswordEditText, 0, 0);
        // An exception while reading leaves whatever values were already set. The finally block
        // returns the TypedArray to the framework in every case.
        try {
            // hint text and hint color, gray when no color is given
            hint = a.getString(0);

            int textColor = Color.GRAY;

            hintColor = a.getColor(1, textColor);

        } catch (Exception ex) {
        } finally {
            a.recycle();
        }

    }

    private void init(Context context) {
        // Inflate the layout
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.show_hide_pass_edit_text, this, true);

        mPasswordView = (EditText) findViewById(R.id.password_edit_text);

        showPass = (TextView) findViewById(R.id.show_pass);

        showPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Masked mode uses TYPE_TEXT_VARIATION_PASSWORD and visible mode uses
                // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, each combined with TYPE_CLASS_TEXT. The
                // label always names the action the next tap will take.
                if (isShowingPass) {
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    isShowingPass = false;
                    showPass.setText(R.string.show_pass);
                } else {
                    mPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    isShowingPass = true;
                    showPass.setText(R.string.hide_pass);

                }
                // Places the cursor after the last character, so typing continues at the end after
                // the input type switch.
                mPasswordView.setSelection(mPasswordView.length());

            }
        });

        if (hint != null) {
            ViewUtils.customHint(mPasswordView, hint);
        }

        mPasswordView.setHintTextColor(hintColor);
        // The field starts masked, which matches isShowingPass being false.
        mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    }

    public void setText(String password) {
        mPasswordView.setText(password);
    }

    public String getText() {
        return mPasswordView.getText().toString();

    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        mPasswordView.setOnEditorActionListener(listener);

    }

    public void setError(CharSequence text) {
        mPasswordView.setError(text);

    }

    public EditText getPasswordEditText() {
        return mPasswordView;
    }

}
