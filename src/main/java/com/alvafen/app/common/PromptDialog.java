/*
 * A DialogFragment that holds a prompt's settings and turns them into a CustomDialogBuilder dialog
 * when it is shown. Callers chain the setters or use a configure overload before showing.
 * onCreateDialog applies the title colors and visibility, then setup copies the buttons, title,
 * message, secondary message and image into the builder. A single owner listener receives clicks
 * from every button. onResume turns off all-caps on the buttons and, under Halo branding, greys
 * the negative one.
 */
package com.alvafen.app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.util.CustomDialogBuilder;

public class PromptDialog
    extends DialogFragment
{

    // -------------------------------------------------------------| Attributes |--

    protected DialogInterface.OnClickListener owner;

    /**
     * Holds a string resource id. A value above zero wins over messageString in setup, so the
     * default of 0 means the CharSequence is used instead.
     */
    private int message;
    private CharSequence messageString;
    /**
     * Follows the same rule as message: an id above zero is used, otherwise titleString is.
     */
    private int title;
    private CharSequence titleString;
    /**
     * Boxed so that null means not set, and only then is it skipped. Unlike message and title, a
     * value of 0 set here is still passed on.
     */
    private Integer secondaryMessage;
    private Integer image;
    /**
     * Defaults to the platform OK label, and setup adds this button in every case.
     */
    private int positiveButton =
            android.R.string.ok;
    /**
     * While these stay null, the neutral and negative buttons are not added.
     */
    private Integer neutralButton = null;
    private Integer cancelButton = null;

    private boolean noTitle = false;

    /**
     * Created in onCreateDialog and read again in onResume to restyle the buttons.
     */
    private AlertDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
        builder.setTitleBackground(getActivity().getResources().getColor(R.color.refresh_action_bar_background_color));
        builder.setTitleColor(getActivity().getResources().getColor(R.color.neutral_light));
        builder.setDividerColor(getActivity().getResources().getColor(R.color.refresh_action_bar_background_color));
        // hideTitle only has an effect if it is called before the dialog is created here. Later
        // calls do not change a dialog that already exists.
        builder.setTitleVisible(!noTitle);
        setup(builder);
        dialog = builder.create();
        return dialog;
    }

    public void hideTitle(boolean noTitle) {
        this.noTitle = noTitle;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The buttons are looked up in onResume, after the dialog exists. Each is null-checked
        // because getButton can return null.
        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setAllCaps(false);
        }
        final Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (buttonNegative != null) {
            buttonNegative.setAllCaps(false);
        }
        final Button buttonNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (buttonNeutral != null) {
            buttonNeutral.setAllCaps(false);
        }

        // The branding check runs on every resume, so the grey text is reapplied each time the
        // dialog comes back.
        if (AviOnApplication.isHaloBranding() && buttonNegative != null) {
            buttonNegative.setTextColor(getResources().getColor(R.color.grey_5));
        }
    }

    /**
     * A protected hook that subclasses can override to change builder settings. For example,
     * setTitle(R.string.t) followed by setTitle("Hi") shows the resource title, because the id is
     * above zero. If no title id or string was set, setTitle(null) reaches the builder.
     */
    protected void setup(final CustomDialogBuilder builder) {
        builder.setPositiveButton(positiveButton, owner);
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, owner);
        }
        if (cancelButton != null) {
            builder.setNegativeButton(cancelButton, owner);
        }
        if (title > 0) {
            builder.setTitle(title);
        } else {
            builder.setTitle(titleString);
        }
        if (message > 0) {
            builder.setMessage(message);
        } else {
            builder.setMessage(messageString);
        }
        if (secondaryMessage != null) {
            builder.setSecondaryMessage(secondaryMessage);
        }
        if (image != null) {
            builder.setImage(image);
        }
    }

    // ---------------------------------------------------------| Setters |--

    public PromptDialog setOwner(DialogInterface.OnClickListener owner) {
        this.owner = owner;
        return this;
    }

    /**
     * The int overload stores a resource id and the CharSequence overload stores literal text.
     * Both can be set at once, and setup prefers the id when it is positive.
     */
    public PromptDialog setMessage(int message) {
        this.message = message;
        return this;
    }

    public PromptDialog setMessage(CharSequence messageString) {
        this.messageString = messageString;
        return this;
    }

    public PromptDialog setTitle(int title) {
        this.title = title;
        return this;
    }

    public PromptDialog setTitle(CharSequence titleString) {
        this.titleString = titleString;
        return this;
    }

    public PromptDialog setSecondaryMessage(int secondaryMessage) {
        this.secondaryMessage = secondaryMessage;
        return this;
    }

    public PromptDialog setImage(int image) {
        this.image = image;
        return this;
    }

    public PromptDialog setPositiveButton(int positiveButton) {
        this.positiveButton = positiveButton;
        return this;
    }

    public PromptDialog setNeutralButton(int neutralButton) {
        this.neutralButton = neutralButton;
        return this;
    }

    public PromptDialog setCancelButton(int cancelButton) {
        this.cancelButton = cancelButton;
        return this;
    }

    // ---------------------------------------------------------| Configuration |--

    public void configure(final DialogInterface.OnClickListener owner, final int message, final int title) {
        setOwner(owner);
        setMessage(message);
        setTitle(title);
    }

    public void configure(final DialogInterface.OnClickListener owner, final CharSequence message, final int title) {
        setOwner(owner);
        setMessage(message);
        setTitle(title);
    }

    public void configure(final DialogInterface.OnClickListener owner, final int message, final CharSequence title) {
        setOwner(owner);
        setMessage(message);
        setTitle(title);
    }

    public void configure(final DialogInterface.OnClickListener owner, final CharSequence message, final CharSequence title) {
        setOwner(owner);
        setMessage(message);
        setTitle(title);
    }

    public void configure(final DialogInterface.OnClickListener owner, final int message, final int title, final int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configure(
            final DialogInterface.OnClickListener owner,
            final CharSequence message,
            final int title, final int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configure(
            final DialogInterface.OnClickListener owner,
            final int message,
            final CharSequence title, final int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configure(
            final DialogInterface.OnClickListener owner,
            final CharSequence message,
            final CharSequence title, final int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configure(final DialogInterface.OnClickListener owner,
            final int message,
            final int title, final int positiveButton, final int neutralButton) {
        configure(owner, message, title, positiveButton);
        setNeutralButton(neutralButton);
    }

    /**
     * Sets message and title plus a positive and a negative button. For example,
     * configurePositiveNegative(owner, R.string.m, R.string.t, R.string.yes, R.string.no) produces
     * a yes/no prompt.
     */
    public void configurePositiveNegative(final DialogInterface.OnClickListener owner,
            final CharSequence message,
            final int title, final int positiveButton, final int negativeButton) {
        configure(owner, message, title, positiveButton);
        setCancelButton(negativeButton);
    }

    public void configurePositiveNegative(final DialogInterface.OnClickListener owner, final int message,
            final int title, final int positiveButton, final int negativeButton) {
        configure(owner, message, title, positiveButton);
        setCancelButton(negativeButton);
    }

    /**
     * The String arguments resolve to the CharSequence overloads of configure.
     */
    public void configurePositiveNegative(final DialogInterface.OnClickListener owner, final String message, final String title,
            final int positiveButton, final int negativeButton) {
        configure(owner, message, title, positiveButton);
        setCancelButton(negativeButton);
    }

    public void configurePositiveNegative(final DialogInterface.OnClickListener owner,
            final int message, final String title,
            final int positiveButton, final int negativeButton) {
        configure(owner, message, title, positiveButton);
        setCancelButton(negativeButton);
    }

    /**
     * The configurePositive variants equal configure with a positive button id. They clear no
     * neutral or negative button set earlier.
     */
    public void configurePositive(final DialogInterface.OnClickListener owner, final int message, final int title,
            final int positiveButton) {
        configure(owner, message, title, positiveButton);
    }

    public void configurePositive(final DialogInterface.OnClickListener owner, final CharSequence message,
            final int title, final int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configurePositive(final DialogInterface.OnClickListener owner, final int message, final String title,
            final int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configurePositive(final DialogInterface.OnClickListener owner, final CharSequence message,
            final String title, final int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    /**
     * The button order here is positive, neutral, negative.
     */
    public void configure(final DialogInterface.OnClickListener owner, final int message, final int title, final int positiveButton,
            final int neutralButton, final int negativeButton) {
        configure(owner, message, title, positiveButton);
        setNeutralButton(neutralButton);
        setCancelButton(negativeButton);
    }

    /**
     * This overload takes negative before neutral, unlike the int-message overload above. Passing
     * them in the other order puts the labels on the wrong buttons.
     */
    public void configure(
            final DialogInterface.OnClickListener owner,
            final CharSequence message,
            final int title,
            final int positiveButton,
            final int negativeButton,
            final int neutrallButton) {
        configure(owner, message, title, positiveButton);
        setNeutralButton(neutrallButton);
        setCancelButton(negativeButton);
    }

}
