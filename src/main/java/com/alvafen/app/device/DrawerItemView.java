/*
 * Row view for one drawer entry. bind copies a DrawerItem's label, icon, selection, enabled
 * colour, dividers and switch state onto the child views, and posts a DrawerSwitchEvent when the
 * user flips the switch. The subclass assigns the child view fields after the row layout is
 * inflated, so bind must only be called on an instance built that way.
 */
package com.alvafen.app.device;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.bus.DrawerSwitchEvent;
import com.alvafen.event.EventManager;
import com.alvafen.util.FontUtils;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.drawer_row)
public class DrawerItemView extends LinearLayout {

    private static final String TAG = DrawerItemView.class.getSimpleName();

    @ViewById(R.id.rowText)
    protected TextView rowText;

    @ViewById(R.id.rowIcon)
    protected ImageView rowIcon;

    @ViewById(R.id.top_divider)
    protected View topDivider;

    @ViewById(R.id.bottom_divider)
    protected View bottomDivider;

    @ViewById(R.id.check_option)
    protected SwitchCompat switchOption;

    protected DrawerItem item;

    private EventManager eventManager = new EventManager();

    public DrawerItemView(Context context) {
        super(context);
    }

    public DrawerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(final DrawerItem item) {
        this.item = item;
        rowText.setText(this.item.getItemName());
        rowIcon.setImageResource(this.item.getItemIconId());
        FontUtils.applyFont(rowText, FontUtils.Fonts.LIGHT);
        rowText.setSelected(this.item.isSelected());
        rowIcon.setSelected(this.item.isSelected());
        if (!this.item.isItemEnabled()) {
            rowText.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_7));
        } else {
            rowText.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.drawer_text));
        }

        // Each branch sets the property both ways because views are reused. INVISIBLE rather than
        // GONE keeps a hidden divider's or switch's space, so row layout stays the same.
        if (this.item.isTopDividerEnabled()) {
            topDivider.setVisibility(VISIBLE);
        } else {
            topDivider.setVisibility(INVISIBLE);
        }

        if (this.item.isBottomDividerEnabled()) {
            bottomDivider.setVisibility(VISIBLE);
        } else {
            bottomDivider.setVisibility(INVISIBLE);
        }

        if (this.item.isHasSwitch()) {
            switchOption.setVisibility(VISIBLE);
            // On a reused row, setChecked runs while the previous listener is still attached; that
            // listener ignores it because the switch is not being pressed.
            switchOption.setChecked(this.item.isSwitchActive());
            switchOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    //If user don't press the switch don't do anything
                    if (compoundButton.isPressed() && DrawerItemView.this.item.isHasSwitch()) {
                        // Only a press by the user gets here; item is read through the view, so
                        // the update goes to the item most recently bound.
                        DrawerItemView.this.item.setSwitchActive(isChecked);
                        DrawerSwitchEvent event = new DrawerSwitchEvent(isChecked,DrawerItemView.this.item);
                        eventManager.post(event);
                    }
                }
            });
        } else {
            switchOption.setVisibility(INVISIBLE);
        }
    }
}
