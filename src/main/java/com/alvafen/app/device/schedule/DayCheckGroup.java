/*
 * Builds a checkable button for each Day item the check group is given. The button is inflated
 * from a layout, with a per-day icon on its left and the day's abbreviation as its text. In the
 * layout editor preview, the constructor fills the group with all days.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;

import com.alvafen.R;
import com.alvafen.app.common.CheckGroup;
import com.alvafen.domain.schedule.Day;

/**
 * Displays the days of the week as a group of checkable buttons
 */
public class DayCheckGroup extends CheckGroup<Day, CompoundButton> {
    public DayCheckGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the editor preview adds items here; at runtime this constructor leaves the group
        // empty.
        if(isInEditMode()) addItems(Day.all());
    }

    @Override
    protected CompoundButton buildView(Day item) {
        LayoutInflater inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the item root's layout params are not applied at this
        // point.
        CompoundButton view = (CompoundButton)inflater.inflate(R.layout.day_checkgroup_item, null);
        view.setCompoundDrawablesWithIntrinsicBounds(
                getContext().getResources().getDrawable(drawableFor(item)),
                null, null, null);
        view.setText(item.getAbbreviation());

        return view;
    }

    private int drawableFor(Day day) {
        switch(day) {
            case MONDAY:    return R.drawable.check_day_m;
            case TUESDAY:
            // Tuesday and Thursday share one icon, and any other Day value falls through to the
            // default icon.
            case THURSDAY:  return R.drawable.check_day_t;
            case WEDNESDAY: return R.drawable.check_day_w;
            case FRIDAY:    return R.drawable.check_day_f;
            default:        return R.drawable.check_day_s;
        }
    }
}
