/*
 * A dialog with a non-cyclic wheel of fade times from 0.2 to 5.0 seconds in 0.1-second steps,
 * backed by a view model that reads and writes the fade time in milliseconds. The constructor
 * builds the layout and the wheel first, then asks the view model for the current fade time and
 * moves the wheel to it when the reply succeeds. Pressing Set converts the wheel position back to
 * milliseconds and hands it to setFadeTime; Cancel only closes the dialog.
 */
package com.alvafen.app.device.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapter.AbstractWheelAdapter;

import com.alvafen.R;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.dimming.FadeTimeMessageResponse;
import com.alvafen.util.FontUtils;

/**
 * Dialog to choose the dimmer speed (fade time)
 */
public class DimmerSpeedDialog extends AlertDialog {
    private WheelVerticalView dimmerValue;
    private DimmerSpeedViewModel dimmerSpeedViewModel;

    public DimmerSpeedDialog(Context context, final DimmerSpeedViewModel dimmerSpeedViewModel) {
        super(context);
        // config() must run before the request, because the callback reads dimmerValue; any reply
        // code other than SUCCESS leaves the wheel where it is.
        config();

        this.dimmerSpeedViewModel = dimmerSpeedViewModel;
        dimmerSpeedViewModel.getFadeTime(new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode messageResponseCode) {
                if (MessageResponseCode.SUCCESS.equals(messageResponseCode)) {
                    FadeTimeMessageResponse fadeTimeResponse = (FadeTimeMessageResponse) response;
                    dimmerValue.setCurrentItem(((SpeedDimmerWheelAdapter) dimmerValue.getViewAdapter()).convertValueInMillisToPosition(fadeTimeResponse.getFadeTimeInMillis()));
                }
            }
        });
    }

    private void config() {
        setTitle(R.string.dimmer_speed_dialog_title);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dimmer_speed_dialog_layout, null);
        setView(view);

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Nothing to do, dialog will be dismissed
            }
        });

        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.set), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The view model field is read when the button is pressed, by which time the
                // constructor has set it.
                dimmerSpeedViewModel.setFadeTime(((SpeedDimmerWheelAdapter) dimmerValue.getViewAdapter()).convertPositionToValueInMillis(dimmerValue.getCurrentItem()));
            }
        });

        dimmerValue = (WheelVerticalView) view.findViewById(R.id.dimmer_speed_value);

        dimmerValue.setViewAdapter(new SpeedDimmerWheelAdapter(getContext()));
        // Non-cyclic, so scrolling stops at 0.2 and 5.0 instead of wrapping around.
        dimmerValue.setCyclic(false);
    }

    public interface DimmerSpeedViewModel {
        /**
         * The result comes back through the callback rather than as a return value.
         */
        void getFadeTime(MessageResponseCallback messageCallback);

        void setFadeTime(int fadeTimeMillis);
    }

    private final class SpeedDimmerWheelAdapter extends AbstractWheelAdapter {
        private static final double MIN = 0.2d;
        private static final double MAX = 5d;
        private static final double INTERVAL = 0.1d;

        private static final double SECONDS_TO_MILLIS = 1000d;

        /**
         * 49 positions, 0 to 48, map to 0.2 s up to 0.2 + 48 × 0.1 = 5.0 s.
         */
        private int count = 49;

        public SpeedDimmerWheelAdapter(Context context) {
            super(context);
            setTextTypeface(FontUtils.getDefaultTypeface());
            setItemResource(R.layout.wheel_item);
            setItemTextResource(R.id.wheel_item_text);
        }

        @Override
        public CharSequence getItemText(int index) {
            // One decimal place, so position 3 shows 0.5.
            return String.format("%.1f", convertPositionToValue(index));
        }

        @Override
        public int getItemsCount() {
            return count;
        }

        private Double convertPositionToValue(int position) {
            // Out-of-range positions give null, which convertPositionToValueInMillis turns into 0
            // ms.
            if (position < 0 || position >= getItemsCount()) {
                return null;
            } else if (position == 0) {
                return MIN;
            } else {
                return MIN + position * INTERVAL;
            }
        }

        public int convertPositionToValueInMillis(int position) {
            // Multiplies seconds by 1000 and truncates to int, so position 3 gives 0.5 s and 500
            // ms.
            return convertPositionToValue(position) != null ? (int) (convertPositionToValue(position) * SECONDS_TO_MILLIS) : 0;
        }

        /**
         * Inverse of the position mapping using integer division: 500 ms gives 500 / 100 − 2 = 3,
         * and 550 ms also gives 3, so values between steps fall to the lower 0.1 s step.
         */
        public int convertValueInMillisToPosition(int valueInMillis) {
            return (int) ((valueInMillis / 100) - 2);
        }
    }
}
