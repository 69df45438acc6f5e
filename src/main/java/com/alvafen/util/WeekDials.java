/*
 * A horizontal strip of seven circular dials, one per day starting today, each showing the time
 * ranges of an item's active schedules. The fields are bound from the week_dials layout by the
 * generated WeekDials_ subclass, so init may run only after inflation has filled them. init labels
 * the first dial with the today string and the others with day abbreviations. It then collects,
 * for each day, one section per schedule that is on and includes that day, and hands the list to
 * the dial at that day's position.
 */
package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * WeekDials_ inflates this layout and assigns the fields below. A plain WeekDials leaves them
 * null.
 */
@EViewGroup(R.layout.week_dials)
public class WeekDials extends HorizontalScrollView {

    @ViewById(R.id.circular_day1)
    protected HoloCircularProgressBar circularDay1;

    @ViewById(R.id.circular_day2)
    protected HoloCircularProgressBar circularDay2;

    @ViewById(R.id.circular_day3)
    protected HoloCircularProgressBar circularDay3;

    @ViewById(R.id.circular_day4)
    protected HoloCircularProgressBar circularDay4;

    @ViewById(R.id.circular_day5)
    protected HoloCircularProgressBar circularDay5;

    @ViewById(R.id.circular_day6)
    protected HoloCircularProgressBar circularDay6;

    @ViewById(R.id.circular_day7)
    protected HoloCircularProgressBar circularDay7;

    @ViewById(R.id.text_day1)
    protected TextView textDay1;

    @ViewById(R.id.text_day2)
    protected TextView textDay2;

    @ViewById(R.id.text_day3)
    protected TextView textDay3;

    @ViewById(R.id.text_day4)
    protected TextView textDay4;

    @ViewById(R.id.text_day5)
    protected TextView textDay5;

    @ViewById(R.id.text_day6)
    protected TextView textDay6;

    @ViewById(R.id.text_day7)
    protected TextView textDay7;

    public WeekDials(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(final OperableItem operableItem) {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        circularDay1.setSelected(true);
        circularDay2.setSelected(true);
        circularDay3.setSelected(true);
        circularDay4.setSelected(true);
        circularDay5.setSelected(true);
        circularDay6.setSelected(true);
        circularDay7.setSelected(true);

        //dials ini
        FontUtils.applyFont(textDay1, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(textDay2, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(textDay3, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(textDay4, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(textDay5, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(textDay6, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(textDay7, FontUtils.Fonts.REGULAR);

        // Index 0 gets the today string instead of an abbreviation. Indices 1 to 6 are read
        // directly, so a list shorter than seven throws.
        final List<Day> days = Day.fromToday();
        textDay1.setText(R.string.today);
        textDay2.setText(formatDay(days.get(1).getAbbreviation()));
        textDay3.setText(formatDay(days.get(2).getAbbreviation()));
        textDay4.setText(formatDay(days.get(3).getAbbreviation()));
        textDay5.setText(formatDay(days.get(4).getAbbreviation()));
        textDay6.setText(formatDay(days.get(5).getAbbreviation()));
        textDay7.setText(formatDay(days.get(6).getAbbreviation()));

        for (final Day day : days) {
            // A fresh list for each day means dials never share sections, and a day with no
            // matching schedule gets an empty list.
            final List<HoloCircularProgressBar.Section> currentSections = Lists.newArrayList();
            for (final Schedule schedule : operableItem.getSchedules()) {
                if (schedule.isOn() && schedule.getDays().contains(day)) {
                    // A section starts at the angle of the effective start time and spans the
                    // progress from that start to the effective end.
                    currentSections.add(HoloCircularProgressBar.createSection(schedule.getEffectiveStartTime().convertToAngle(),
                            schedule.getEffectiveStartTime().convertToProgress(schedule.getEffectiveEndTime())));
                }

            }
            // indexOf returns the first position equal to the day, and any position above 6
            // matches no case and is dropped.
            switch (days.indexOf(day)) {

                case 0:
                    circularDay1.setSectionsList(currentSections);
                    break;

                case 1:
                    circularDay2.setSectionsList(currentSections);
                    break;

                case 2:
                    circularDay3.setSectionsList(currentSections);
                    break;

                case 3:
                    circularDay4.setSectionsList(currentSections);
                    break;

                case 4:
                    circularDay5.setSectionsList(currentSections);
                    break;

                case 5:
                    circularDay6.setSectionsList(currentSections);
                    break;

                case 6:
                    circularDay7.setSectionsList(currentSections);
                    break;

            }
        }
    }

    /**
     * Lowercases in the device locale and then capitalizes, so "MON" becomes "Mon". An empty
     * abbreviation throws.
     */
    public String formatDay(final String day) {
        return StringUtils.upcaseFirstLetter(day.toLowerCase(Locale.getDefault()));
    }
}
