/*
 * A CheckGroup whose item views are plain CheckBoxes labelled with each item's toString().
 */
package com.alvafen.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class SimpleCheckGroup<I> extends CheckGroup<I, CheckBox> {
    public SimpleCheckGroup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected CheckBox buildView(I item) {
        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setText(item.toString());
        return checkBox;
    }
}
