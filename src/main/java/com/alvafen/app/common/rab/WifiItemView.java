package com.alvafen.app.common.rab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.alvafen.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * One Wi-Fi network row. The list's choice is shown by the SSID's check mark, so the row is
 * Checkable and hands its state to it.
 */
@EViewGroup(R.layout.item_list_wifi)
public class WifiItemView extends LinearLayout implements Checkable {

    @ViewById(R.id.item_ssid)
    CheckedTextView checkSSID;

    public WifiItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public WifiItemView(final Context context) {
        super(context);
    }

    public void bind(String ssid) {
        checkSSID.setText(ssid);
    }

    @Override
    public void setChecked(boolean checked) {
        checkSSID.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checkSSID.isChecked();
    }

    @Override
    public void toggle() {
        checkSSID.toggle();
    }
}
