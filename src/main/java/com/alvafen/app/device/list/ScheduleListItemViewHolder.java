/*
 * Binds one schedule row: name, time label, a styled line of weekday letters and a circular arc
 * for the time span, plus a check box used in selection mode. Clicking the check box changes the
 * schedule's on state and the adapter's selection. It then restyles the row through the handler
 * and posts an OperableItemSchedulesUpdatedEvent through the holder's own EventManager. The
 * isChecked array mirrors check state by adapter position.
 */
package com.alvafen.app.device.list;

import java.util.Arrays;

import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.common.list.ViewHolder;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.OperableItemSchedulesUpdatedEvent;
import com.alvafen.bus.QuickActionsEvent;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.Time;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.HoloCircularProgressBar;

public class ScheduleListItemViewHolder extends ViewHolder<Schedule> implements Subscriber {
    private static final String TAG = ScheduleListItemViewHolder.class.getSimpleName();

    private Schedule mSchedule;

    private TextView mNameLabel;
    private TextView mScheduleLabel;
    private TextView mScheduleDays;
    private HoloCircularProgressBar mCircularMiniTime;
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;
    protected AviOnSession session;

    private ScheduleListAdapter adapter;

    /**
     * Indexed by adapter position; sized to the item count at construction and grown with
     * Arrays.copyOf when the list gets longer.
     */
    private boolean isChecked[];

    private View mBgLayout;
    private CheckedTextView mCheckedTextView;


    private EventManager eventManager = new EventManager();

    /**
     * Bound to the looper of the thread that creates the holder, so styling posted by
     * updateItemSelection runs there.
     */
    private final Handler uiThreadHandler = new Handler();

    public ScheduleListItemViewHolder(View contentView, ScheduleListAdapter adapter) {
        super(contentView, adapter);

        this.adapter = adapter;

        eventManager.register(this);

        mBgLayout = contentView.findViewById(R.id.bg_layout);
        mNameLabel = (TextView) contentView.findViewById(R.id.item_name_label);
        mScheduleLabel = (TextView) contentView.findViewById(R.id.item_schedule_label);
        mScheduleDays = (TextView) contentView.findViewById(R.id.item_schedule_day);
        mCircularMiniTime = (HoloCircularProgressBar) contentView.findViewById(R.id.circular_mini_time);
        mCheckedTextView = (CheckedTextView) contentView.findViewById(R.id.item_selected);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(contentView.getContext());
        session = AviOnSession_.getInstance_(contentView.getContext());
        isChecked = new boolean[adapter.getItemCount()];
    }

    @Override
    public void showItem(final Schedule schedule) {
        mSchedule = schedule;

        mNameLabel.setText(schedule.getName());

        // Outside selection mode every shown schedule is switched on. In selection mode only a row
        // whose schedule is already selected switches it on.
        if (!adapter.isSelectionMode() || adapter.getSelectedSchedules().contains(schedule)) {
            schedule.on();
        }

        try {
            // Grow before indexing, since the adapter may have gained rows after the array was
            // sized.
            if (isChecked.length < adapter.getItemCount()) {
                isChecked = Arrays.copyOf(isChecked, adapter.getItemCount());
            }
            isChecked[adapter.getPosition(schedule)] = adapter.getSelectedSchedules().contains(mSchedule);
            mCheckedTextView.setChecked(isChecked[adapter.getPosition(schedule)]);

            mScheduleLabel.setText(schedule.getTimeLabel(getContentView().getResources(), false));
            mScheduleDays.setText(Html.fromHtml(getSelectedDaysString(schedule)));

            // Sun-based schedules have no fixed times, so they draw a fixed arc from 6:00 to
            // 18:00.
            if (schedule.isSunsetSunrise()) {
                mCircularMiniTime.setStartAngle(new Time(6, 00).convertToAngle());
                mCircularMiniTime.setProgress(new Time(6, 0).convertToProgress(new Time(18, 0)));
            } else {
                mCircularMiniTime.setStartAngle(schedule.getEffectiveStartTime().convertToAngle());
                mCircularMiniTime.setProgress(schedule.getEffectiveStartTime().convertToProgress(schedule.getEffectiveEndTime()));
            }
        } catch (Exception e) {
            // Any exception above skips the rest of this block; the row still gets the selection
            // styling and click listener below.
            AviOnLogger.d(TAG, "location not set");
        }

        // In selection mode the styling follows the check box; otherwise every row is drawn as
        // selected.
        if (adapter.isSelectionMode()) {
            mCheckedTextView.setVisibility(View.VISIBLE);
            updateItemSelection();
        } else {
            mBgLayout.setSelected(true);
            mNameLabel.setSelected(true);
            mCircularMiniTime.setSelected(true);
        }

        // Borders mark a schedule that is off.
        mCircularMiniTime.setHasBorders(!schedule.isOn());
        mCheckedTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A sunrise or sunset schedule cannot be picked until its sun configuration is
                // valid; the dialog is shown instead.
                if (scheduleAndScenesHelper.isSunsetOrSunrise(schedule) && !scheduleAndScenesHelper.hasValidSunConfiguration(schedule)) {
                    scheduleAndScenesHelper.showSunDialog();
                } else {
                    CheckedTextView v = (CheckedTextView) view;

                    // Unchecking is always allowed; checking needs a free slot, e.g. a limit of 4
                    // with 4 schedules already on the item leaves 0 and the click does nothing.
                    if (v.isChecked()
                            || session.getCurrentLocation().getMaxSchedules(adapter.getOperableItem())
                            - adapter.getOperableItem().getSchedules().size() > 0) {
                        if (isChecked.length < adapter.getItemCount()) {
                            isChecked = Arrays.copyOf(isChecked, adapter.getItemCount());
                        }
                        // The new state is the inverse of the box's current check.
                        isChecked[adapter.getPosition(schedule)] = !v.isChecked();

                        if (!isChecked[adapter.getPosition(schedule)]) {
                            v.setChecked(false);

                            schedule.off();
                            adapter.removeScheduleToSelection(mSchedule);
                        } else {
                            v.setChecked(true);
                            schedule.on();
                            adapter.addScheduleToSelection(mSchedule);
                        }

                        updateItemSelection();

                        AviOnLogger.d(TAG, "checked: " + v.isChecked());
                        // Posted after the schedule and adapter are updated, carrying the new
                        // check state.
                        eventManager.post(new OperableItemSchedulesUpdatedEvent(schedule, v.isChecked()));
                    }
                }
            }
        });
    }

    /**
     * Seven letters from Sunday to Saturday, each but the last followed by two non-breaking spaces
     * so the spacing survives HTML rendering.
     */
    private String getSelectedDaysString(Schedule schedule) {
        String sbSelectedDaysText;
        sbSelectedDaysText = getStyledDay("S\u00a0\u00a0", schedule.getDays().contains(Day.SUNDAY), schedule.isOn()).toString()
                + getStyledDay("M\u00a0\u00a0", schedule.getDays().contains(Day.MONDAY), schedule.isOn()).toString()
                + getStyledDay("T\u00a0\u00a0", schedule.getDays().contains(Day.TUESDAY), schedule.isOn()).toString()
                + getStyledDay("W\u00a0\u00a0", schedule.getDays().contains(Day.WEDNESDAY), schedule.isOn()).toString()
                + getStyledDay("T\u00a0\u00a0", schedule.getDays().contains(Day.THURSDAY), schedule.isOn()).toString()
                + getStyledDay("F\u00a0\u00a0", schedule.getDays().contains(Day.FRIDAY), schedule.isOn()).toString()
                + getStyledDay("S", schedule.getDays().contains(Day.SATURDAY), schedule.isOn());
        return sbSelectedDaysText;
    }

    private String getStyledDay(String day, boolean selected, boolean scheduleOn) {
        // Days in the schedule get one colour and the others a paler one; both are bold.
        if (selected) {
            return "<font color=#2A2F38><b>" + day + "</b></font>";
        } else {
            return "<font color=#8593A2><b>" + day + "</b></font>";
        }
    }

    private void toggleSchedule(boolean checked, Schedule schedule) {
        // Toggles only when the state differs from checked, so repeated calls with the same value
        // leave the schedule unchanged.
        if ((checked && !schedule.isOn()) || (!checked && schedule.isOn())) {
            schedule.toggle();
        }
    }

    @Override
    public Schedule getItem() {
        return mSchedule;
    }

    public void updateItemSelection() {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the check box when the runnable runs, not when it is posted, so it
                // reflects the latest click.
                boolean checked = mCheckedTextView.isChecked();
                mBgLayout.setSelected(checked);
                mNameLabel.setSelected(checked);
                mCircularMiniTime.setSelected(checked);
                mCircularMiniTime.setHasBorders(!checked);
            }
        });
    }

    @Override
    public void showQuickActions() {
        // Posts a hide event keyed by this schedule's hash code.
        eventManager.post(QuickActionsEvent.createHideQuickActions(mSchedule.hashCode()));
    }

    @Override
    public void dismissQuickActions() {
        // NOOP
    }

    public void onEventMainThread(final QuickActionsEvent quickActionsEvent) {
        // Forwards the event with this row's schedule hash code, the same key showQuickActions
        // posts.
        onQuickActionsEvent(quickActionsEvent, mSchedule.hashCode());
    }
}
