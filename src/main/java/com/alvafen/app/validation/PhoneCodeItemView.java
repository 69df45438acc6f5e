/*
 * List row for one country: its name with the dialog code in brackets, a check mark when it is the
 * selected country, and an optional letter header. The view fields are bound by PhoneCodeItemView_
 * before bind is called.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.domain.PhoneCode;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.phone_code_item)
public class PhoneCodeItemView extends LinearLayout {

    @ViewById(R.id.item_name)
    TextView groupName;

    @ViewById
    ImageView checked;

    @ViewById(R.id.sort_key_layout)
    View sortLayout;

    @ViewById(R.id.sort_key)
    TextView sortKey;

    public PhoneCodeItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneCodeItemView(final Context context) {
        super(context);
    }

    /**
     * For example, country "Chile" with code "56" reads "Chile (56)". The check mark follows
     * isSelected.
     */
    public void bind(final PhoneCode phoneCode, final boolean withSortKey) {
        groupName.setText(phoneCode.getCountry() + " (" + phoneCode.getCode() + ")");
        checked.setVisibility(phoneCode.isSelected() ? VISIBLE : GONE);

        // When a header is asked for, it shows the first character of the country name, such as
        // "C" for "Chile".
        if (withSortKey) {
            sortLayout.setVisibility(View.VISIBLE);
            sortKey.setText(String.valueOf(phoneCode.getCountry().charAt(0)));
        } else {
            sortLayout.setVisibility(View.GONE);
        }
    }

}
