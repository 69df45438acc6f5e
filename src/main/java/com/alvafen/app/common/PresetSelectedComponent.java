/*
 * Shows the color of the current preset and, after a seekbar change, offers to save that color as
 * a new preset. At construction it registers with an EventManager. A seekbar change recolors the
 * swatch, shows the save text and icon and enables the click handler. Selecting an existing preset
 * recolors the swatch, hides those views and removes the handler. A click opens a dialog asking
 * for a name, and a non-blank name is posted as an OnNewPresetCreatedEvent through the same
 * EventManager.
 */
package com.alvafen.app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.bus.OnChangeSeekbarEvent;
import com.alvafen.bus.OnNewPresetCreatedEvent;
import com.alvafen.bus.OnPresetSelectedEvent;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.AviOnEditText;
import com.alvafen.util.CustomDialogBuilder;
import com.alvafen.util.KeyboardUtils;

public class PresetSelectedComponent extends RelativeLayout implements Subscriber {

    protected TextView presetConfigColor;
    protected View peekView;
    protected TextView savePresetText;
    protected ImageView addImage;
    protected View.OnClickListener listener;
    /**
     * Per-instance manager that this component registers with in init. New-preset events are
     * posted to it.
     */
    EventManager eventManager = new EventManager();

    public PresetSelectedComponent(Context context) {
        super(context);

        init(context);
    }

    public PresetSelectedComponent(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
        init(context);
    }

    public PresetSelectedComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs);
        init(context);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a =
            context.obtainStyledAttributes(attrs,
                    R.styleable.CompleteDimming, 0, 0);
        a.recycle();
    }

    private void init(Context context) {
        eventManager.register(this);
        // Inflate the layout
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = layoutInflater.inflate(R.layout.preset_selected_component, this, true);

        presetConfigColor = (TextView) rootView.findViewById(R.id.preset_config_color);
        peekView = (View) rootView.findViewById(R.id.peek_view);
        savePresetText = (TextView) rootView.findViewById(R.id.save_as_preset_option);
        addImage = (ImageView) rootView.findViewById(R.id.add_image);

        // The save option stays hidden until a seekbar change event arrives.
        savePresetText.setVisibility(GONE);
        addImage.setVisibility(GONE);

        // The listener is built once and kept in a field, so the seekbar handler can re-attach it
        // after a preset selection has removed it.
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // This params object is shared by the title and the message, giving each 10 px
                // side margins and 20 px top and bottom margins. The values are raw pixels, not
                // dp.
                lParams.setMargins(10, 20, 10, 20);

                LinearLayout layout = new LinearLayout(getContext());

                //Preset Title
                TextView titleText = new TextView(getContext());
                titleText.setText(getResources().getString(R.string.new_preset));
                titleText.setTypeface(null, Typeface.BOLD);
                titleText.setLayoutParams(lParams);
                titleText.setGravity(Gravity.CENTER_HORIZONTAL);
                titleText.setTextSize(18);
                titleText.setTextColor(getResources().getColor(R.color.black));

                //Preset Message
                TextView messageText = new TextView(getContext());
                messageText.setText(getResources().getString(R.string.new_preset_message));
                messageText.setLayoutParams(lParams);
                messageText.setGravity(Gravity.CENTER);
                messageText.setTextColor(getResources().getColor(R.color.black));

                //Text box input for the preset name
                final AviOnEditText input = new AviOnEditText(getContext());
                input.setHint(getResources().getString(R.string.custom_preset_hint));
                LinearLayout.LayoutParams textAlert = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                layout.setPadding(30, 30, 30, 30);
                textAlert.setMargins(10, 20, 10, 20);

                layout.addView(titleText);
                layout.addView(messageText);
                layout.addView(input);
                layout.setLayoutParams(textAlert);

                // The empty OK listener only makes the builder create the positive button, whose
                // behavior is replaced after show. The Cancel listener hides the keyboard, and the
                // dialog then closes as usual.
                final AlertDialog alertDialog =
                    new CustomDialogBuilder(
                            getContext()).setView(layout).setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    KeyboardUtils.dismissKeyboard(getContext(), input);
                                                }
                                            }).create();

                KeyboardUtils.showKeyboard(alertDialog);
                alertDialog.show();

                //Override OK Button to not close the dialog on click
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Whitespace-only names count as empty, so "  " shows the error and keeps
                        // the dialog open. A valid name is posted untrimmed, so " Warm " is sent
                        // with its spaces.
                        if (TextUtils.isEmpty(input.getText().toString().trim())) {
                            input.setError(getResources().getString(R.string.preset_name_empty));
                        } else {
                            eventManager.post(new OnNewPresetCreatedEvent(input.getText().toString()));
                            KeyboardUtils.dismissKeyboard(getContext(), input);
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        };
        setOnClickListener(listener);

    }

    /**
     * A seekbar change means there is an unsaved custom color, so the save option appears and
     * clicks open the naming dialog again.
     */
    public void onEvent(OnChangeSeekbarEvent event) {
        setPresetConfigColor(event.getColor());
        setOnClickListener(listener);
        savePresetText.setVisibility(VISIBLE);
        addImage.setVisibility(VISIBLE);

    }

    /**
     * Selecting an existing preset leaves nothing to save, so the click handler is removed and the
     * save option hidden.
     */
    public void onEvent(OnPresetSelectedEvent event) {
        setPresetConfigColor(event.getColor());
        setOnClickListener(null);
        savePresetText.setVisibility(GONE);
        addImage.setVisibility(GONE);
    }

    /**
     * The swatch background must resolve to a GradientDrawable, either directly or as the current
     * state of a container drawable. Any other type throws a ClassCastException. The peek view
     * gets the same color as a flat background.
     */
    private void setPresetConfigColor(int color) {
        GradientDrawable shape = (GradientDrawable) presetConfigColor.getBackground().getCurrent();
        shape.setColor(color);
        peekView.setBackgroundColor(color);

    }

}
