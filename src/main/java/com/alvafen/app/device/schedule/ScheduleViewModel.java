/*
 * Holds the schedule being edited for the current location and carries it to storage and the mesh.
 * initialize picks a schedule by hash code and edits a copy while keeping the original, or starts
 * a default schedule that is switched on and marked new. The setters and presets change only that
 * working schedule. flush writes it into the location's list, sends a create or an update through
 * the changes service and then calls save(). delete asks the changes service first and, only on
 * success, drops the schedule locally, removes it over BLE when the mesh is active and posts a
 * ScheduleUpdatedEvent.
 */
package com.alvafen.app.device.schedule;

import com.alvafen.R;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesResponseCallback;
import com.alvafen.app.changes.ChangesResponseCode;
import com.alvafen.app.common.ViewModel;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.ScheduleUpdatedEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.domain.schedule.Time;
import com.alvafen.event.EventManager;
import com.alvafen.rest.PushChanges;
import com.alvafen.util.DateUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class ScheduleViewModel extends ViewModel {
    private static String TAG = ScheduleViewModel.class.getSimpleName();

    @StringRes(R.string.schedule)
    protected String scheduleString;

    /**
     * setDaysPreset maps these to Day.weekdays(), Day.weekend() and Day.all().
     */
    public enum DayPreset {
        ALL,
        WEEKEND,
        WEEKDAYS
    }

    /**
     * Created per instance in the constructor; every delete result is posted through it.
     */
    private EventManager eventManager;

    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;

    @Bean
    protected PermissionsManager permissionsManager;

    /**
     * Working schedule that the getters and setters use; for an existing schedule it is a copy, so
     * edits stay out of the location's list until flush.
     */
    private Schedule schedule;
    /**
     * The location's own instance found by initialize, or null for a new schedule;
     * hasSunriseSunset consults it.
     */
    private Schedule originalSchedule;
    private boolean newSchedule;

    /**
     * Hash code passed to initialize; flush compares against it to find the entry to replace. It
     * is zero until initialize runs.
     */
    private int selectedScheduleHashCode;

    public Schedule getOriginalSchedule() {
        return this.originalSchedule;
    }

    public ScheduleViewModel() {
        eventManager = new EventManager();
        newSchedule = false;
        selectedScheduleHashCode = 0;
    }

    /**
     * Scans every schedule of the current location. If several share the hash code, the last match
     * wins, and its state observers are cleared before the copy is taken.
     */
    public void initialize(int scheduleHashCode) {
        this.selectedScheduleHashCode = scheduleHashCode;
        List<Schedule> schedules = session.getCurrentLocation().getSchedules();
        for (Schedule schedule : schedules) {
            if (schedule.hashCode() == scheduleHashCode) {
                schedule.clearStateObservers();
                this.schedule = schedule.copy();
                this.originalSchedule = schedule;
            }
        }
        // No match, for example a hash code of zero or of a schedule no longer in the list, gives
        // a default schedule that is switched on and flagged new, so flush adds it instead of
        // replacing an entry.
        if (this.schedule == null) {
            this.newSchedule = true;
            this.schedule = Schedule.createDefault(getCurrentLocation());
            this.schedule.on();
        }
    }

    public boolean hasValidSchedule() {
        return this.schedule.isValid();
    }

    public boolean hasTiming() {
        return this.schedule.hasValidTiming();
    }

    public boolean isActive() {
        return schedule.isActive();
    }

    /**
     * The sunset flag is checked before the sunrise flag. After setDayPreset, sunrise is START and
     * sunset is END, so this returns SUNRISE and getEndTime returns SUNSET. With both flags NONE,
     * the clock start time is returned.
     */
    public Time getStartTime() {
        if (SunsetSunriseType.START.equals(schedule.getSunset())) {
            return Time.SUNSET;
        } else if (SunsetSunriseType.START.equals(schedule.getSunrise())) {
            return Time.SUNRISE;
        }
        return schedule.getEffectiveStartTime();
    }

    public Time getEndTime() {
        if (SunsetSunriseType.END.equals(schedule.getSunset())) {
            return Time.SUNSET;
        } else if (SunsetSunriseType.END.equals(schedule.getSunrise())) {
            return Time.SUNRISE;
        }
        return schedule.getEffectiveEndTime();
    }

    public List<Day> getDays() {
        return this.schedule.getDays();
    }

    public void setDays(Collection<Day> days) {
        this.schedule.setDays(days);
    }

    /**
     * A non-null locator first adds the matching item of the current location to the schedule. A
     * new schedule is appended and sent as a create. Otherwise each matching list entry is
     * replaced by a fresh copy, every item of the schedule receives the updated schedule, and an
     * update is sent.
     */
    public void flush(ItemLocator locator) {
        OperableItem operableItem;
        if (locator != null) {
            operableItem = session.getCurrentLocation().findOperableItem(locator);
            this.schedule.addOperableItem(operableItem);
        }
        if (isNewSchedule()) {
            session.getCurrentLocation().addSchedule(this.schedule);
            application.getChangesService().scheduleCreate(this.schedule);
        } else {
            List<Schedule> schedules = session.getCurrentLocation().getSchedules();
            for (int i = 0; i < schedules.size(); i++) {
                if (schedules.get(i).copy().hashCode() == selectedScheduleHashCode) {
                    session.getCurrentLocation().getSchedules().set(i, schedule.copy());
                    List<OperableItem> operableItems = this.schedule.getOperableItems();
                    for (OperableItem oi : operableItems)
                        oi.updateSchedule(this.schedule);
                }
            }
            application.getChangesService().scheduleUpdate(this.schedule);
        }
        save();
    }

    public void clearTiming() {
        this.schedule.clearTiming();
    }

    /**
     * Sets the clock timing and also the sun flags, because getStartTime and getEndTime read the
     * flags first.
     */
    public void setDayPreset() {
        setTiming(Time.SUNRISE, Time.SUNSET);
        schedule.setSunrise(SunsetSunriseType.START);
        schedule.setSunset(SunsetSunriseType.END);
    }

    public void setNightPreset() {
        setTiming(Time.SUNSET, Time.SUNRISE);
        schedule.setSunrise(SunsetSunriseType.END);
        schedule.setSunset(SunsetSunriseType.START);
    }

    public void setTiming(Time startTime, Time endTime) {
        this.schedule.setTiming(startTime, endTime);
    }

    /**
     * The sun flags are reset to NONE first; otherwise getStartTime and getEndTime would keep
     * reporting sunrise or sunset instead of the random hours.
     */
    public void setRandomPreset() {
        this.schedule.setSunrise(SunsetSunriseType.NONE);
        this.schedule.setSunset(SunsetSunriseType.NONE);
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());

        // random hour between 17 and 22
        int random1 = 17 + random.nextInt(6);
        // 1 to 4 hours after the start, wrapped past 23
        int random2 = random1 + 1 + random.nextInt(4);
        // Wraps by subtracting 24, so an end hour past 23 lands in 0..2; for example 22 + 1 + 3 =
        // 26 becomes 2.
        if (random2 > 23) {
            random2 = random2 - 24;
        }

        // Both times fall on the full hour. For example, a start of 20 with an added 1 + 3 gives
        // 20:00 to 0:00.
        Time startTime = new Time(random1, 0);
        Time endTime = new Time(random2, 0);

        setTiming(startTime, endTime);
    }

    /**
     * A null preset makes the switch throw a NullPointerException. Each constant has a case, so
     * the days are always replaced otherwise.
     */
    public void setDaysPreset(DayPreset daysPreset) {
        switch (daysPreset) {
            case WEEKDAYS:
                setDays(Day.weekdays());
                break;
            case WEEKEND:
                setDays(Day.weekend());
                break;
            case ALL:
                setDays(Day.all());
                break;
        }
    }

    public boolean isWeekendPreset() {
        return schedule.isWeekend();
    }

    public boolean isWeekdaysPreset() {
        return schedule.isWeekdays();
    }

    public boolean isAllDaysPreset() {
        return schedule.isAllDays();
    }

    public String getNameLabel() {
        return getName();
    }

    public void setName(String name) {
        schedule.setName(name);
    }

    public String getName() {
        return schedule.getName();
    }

    /**
     * Builds "<schedule string> M/D (n)" from today's date; Calendar.MONTH counts from zero, so
     * March 5 gives "3/5". Whenever a schedule already carries the candidate, n grows and the
     * whole list is scanned again, so with "(1)" and "(2)" taken the result ends in "(3)".
     */
    public String getNewNameCandidate() {
        int month = DateUtils.get().calendarNow().get(Calendar.MONTH) + 1;
        String monthStr = String.valueOf(month);
        String day = String.valueOf(DateUtils.get().calendarNow().get(Calendar.DAY_OF_MONTH));
        String newNameToSearch = scheduleString + " " + monthStr + "/" + day;
        int n = 1;
        String separator = " ";
        boolean taken = true;
        while (taken) {
            taken = false;
            String candidate = newNameToSearch + " (" + n + ")";
            for (Schedule schedule : session.getCurrentLocation().getSchedules()) {
                String currentScheduleName = schedule.getName();
                // This is an exact match. The result ends in the lowest number, starting at 1,
                // that no schedule of the location uses yet.
                if (candidate.equals(currentScheduleName)) {
                    taken = true;
                    n++;
                    break;
                }
            }
        }
        return scheduleString + separator + monthStr + "/" + day + " (" + n + ")";
    }

    public Schedule getSchedule() {
        return this.schedule;
    }

    /**
     * For a new schedule, the answer comes from the location alone. Otherwise it is true when the
     * original or the working schedule uses sunrise or sunset in any role; a null original counts
     * as using neither.
     */
    public boolean hasSunriseSunset(boolean isNew) {
        if (isNew) {
            return this.schedule.getLocation().hasSunriseSunset();
        }
        boolean sunriseSunset = (getOriginalSchedule() == null) ? false : (!SunsetSunriseType.NONE.equals(getOriginalSchedule().getSunrise()) || !SunsetSunriseType.NONE.equals(getOriginalSchedule().getSunset()));
        return sunriseSunset || !SunsetSunriseType.NONE.equals(schedule.getSunrise()) || !SunsetSunriseType.NONE.equals(schedule.getSunset());
    }

    public List<SunConfiguration> getSunriseSunset() {
        return this.schedule.getLocation().getSunriseSunset();
    }

    public boolean isSunConfigurationValid() {
        return session.getCurrentLocation().getSunConfigurationForToday() != null;
    }

    public boolean isNewSchedule() {
        return this.newSchedule;
    }

    public void delete() {
        AviOnLogger.i(TAG, "delete");
        deleteScheduleServer();
    }

    /**
     * Local state changes only after the server reports success: the items are detached, the
     * schedule leaves the location and the session is saved. Every path except the BLE one posts
     * MessageResponseCode.IGNORE as the BLE result. On failure, the schedule stays in the
     * location.
     */
    private void deleteScheduleServer() {
        AviOnLogger.i(TAG, "deleteScheduleServer");
        application.getChangesService().scheduleDelete(this.schedule, session.getCurrentLocation(), new ChangesResponseCallback() {
            @Override
            public void onServerCallEnd(ChangesResponseCode changesResponseCode) {
                AviOnLogger.i(TAG, "onServerCallEnd, changesResponseCode: " + changesResponseCode.toString());
                if (changesResponseCode.isSuccess()) {
                    schedule.removeAllOperableItems();
                    session.getCurrentLocation().getSchedules().remove(schedule);
                    session.save();

                    if (getBLEService().isMeshActive()) {
                        deleteScheduleBLE(changesResponseCode);
                    } else {
                        eventManager.post(new ScheduleUpdatedEvent(PushChanges.ChangesAction.DELETE, changesResponseCode, MessageResponseCode.IGNORE));
                    }
                } else {
                    eventManager.post(new ScheduleUpdatedEvent(PushChanges.ChangesAction.DELETE, changesResponseCode, MessageResponseCode.IGNORE));
                }
            }
        });
    }

    /**
     * Sends the removal for the schedule and its items through the helper, then posts the server's
     * code paired with the BLE code once the message ends.
     */
    private void deleteScheduleBLE(final ChangesResponseCode changesResponseCode) {
        AviOnLogger.i(TAG, "deleteScheduleBLE");
        scheduleAndScenesHelper.deleteSchedules(this.schedule, this.schedule.getOperableItems(), new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode bleResponseCode) {
                AviOnLogger.i(TAG, "onMessageEnd, code: " + bleResponseCode.toString());
                eventManager.post(new ScheduleUpdatedEvent(PushChanges.ChangesAction.DELETE, changesResponseCode, bleResponseCode));
            }
        });
    }

    /**
     * True when device, group or scene scheduling is permitted.
     */
    public boolean isSchedulingAvailable() {
        return permissionsManager.isDeviceSchedulingAvailable() || permissionsManager.isGroupSchedulingAvailable() || permissionsManager.isScenesSchedulingAvailable();
    }
}
