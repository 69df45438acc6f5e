/*
 * Runs a four-step check and repair of one device's schedules over BLE and gathers every problem
 * found into a single ScheduleRepairRadarEvent. Step 1 pings the device and keeps its clock flags.
 * Step 2 uses those flags to decide whether to read and grade the device clock, and then writes
 * the phone's date to the device. Step 3 compares device and local schedule counts and rewrites
 * schedules, wiping and rewriting them when the counts still disagree. Results reach the screen
 * through view callbacks, and the collected issues drive the error lists and the status tracked by
 * step4 or cancel.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.R;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.MessageResponseWrapper;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.domain.Device;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.ScheduleRangeEvent;
import com.alvafen.radar.ScheduleRepairRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DateUtils;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.FluentIterable;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class ScheduleCheckUpViewModel extends ItemViewModel<Device, ScheduleCheckUpContext> {

    /**
     * A clock drift of at least 1 minute is recorded as CLOCK_NOT_SYNC, and a drift of at least 5
     * minutes as BAD_CLOCK.
     */
    private static final long TIME_DIFFERENCE_ACCEPTABLE_MILLIS = TimeUnit.MINUTES.toMillis(1);
    private static final long TIME_DIFFERENCE_OUT_OF_SYNC_MILLIS = TimeUnit.MINUTES.toMillis(5);

    @Bean
    protected TrackEventExecutor trackEventExecutor;

    @RootContext
    protected Context context;

    /**
     * Stays DATE_TIME_UNSET until a ping succeeds, so step2 run without a successful step1 takes
     * the NO_CLOCK path.
     */
    private PingMessageResponse.PingFlags pingFlags = PingMessageResponse.PingFlags.DATE_TIME_UNSET;

    /**
     * Device count before the rewrite, device count after it, and the number of distinct local
     * range events. Step 3 compares these three values.
     */
    private int previousScheduleCount = 0;
    private int afterScheduleCount = 0;
    private int localScheduleCount = 0;

    /**
     * Shared by the rewrite callbacks to report progress. RecreateSchedulesTask resets it before
     * and after each run.
     */
    private int processedScheduleCounter = 0;

    private ScheduleRepairRadarEvent radarEvent;

    /**
     * Last step entered, and the step that cancel reports.
     */
    private int currentStep = 1;

    @Override
    protected void doAfterInit() {
        super.doAfterInit();
        // Every other method goes through radarEvent, so none may be called before this init has
        // run.
        radarEvent = new ScheduleRepairRadarEvent(hardwareDescriptorUtils.getMacAddress());
    }

    public void increaseRetries() {
        radarEvent.increaseRetries();
    }

    @Background
    public void step1() {
        // A failed ping records CANNOT_CONNECT and leaves pingFlags at its previous value.
        getBLEService().ping(getAviId(), new MessageResponseCallback<PingMessageResponse>() {
                    @Override
                    public void onMessageEnd(PingMessageResponse messageResponse, MessageResponseCode status) {
                        boolean success = status.isSuccess();
                        if(!success) {
                            radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CANNOT_CONNECT);
                        } else {
                            pingFlags = messageResponse.getFlags();
                        }

                        view.onStep1Finish(success);
                    }
                }
        );
    }

    @Background
    public void step2() {
        currentStep = 2;

        // Any flag other than DATE_TIME_SET skips reading the clock and goes straight to setting
        // the date.
        if(!pingFlags.equals(PingMessageResponse.PingFlags.DATE_TIME_SET)) {
            radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.NO_CLOCK);
            updateDate();
        } else {
            // The time is read only inside the date callback, so checkDateTime receives both
            // results together, each wrapped with its own status.
            getBLEService().readDate(getAviId(), new MessageResponseCallback<ReadDateMessageResponse>() {

                @Override
                public void onMessageEnd(ReadDateMessageResponse dateResponse, MessageResponseCode dateCode) {
                    final MessageResponseWrapper<ReadDateMessageResponse> dateResponseMessageResponseWrapper = new MessageResponseWrapper<>(dateResponse, dateCode);

                    getBLEService().readTime(getAviId(), new MessageResponseCallback<ReadTimeMessageResponse>() {
                        @Override
                        public void onMessageEnd(ReadTimeMessageResponse timeResponse, MessageResponseCode timeCode) {
                            final MessageResponseWrapper<ReadTimeMessageResponse> timeResponseMessageResponseWrapper = new MessageResponseWrapper<>(timeResponse, timeCode);
                            checkDateTime(dateResponseMessageResponseWrapper, timeResponseMessageResponseWrapper);
                        }
                    });
                }
            });
        }
    }

    /**
     * Grades the drift between the device clock and the phone clock, or records CLOCK_UNREADABLE
     * if either read failed. It then sets the date in every case.
     */
    private void checkDateTime(MessageResponseWrapper<ReadDateMessageResponse> dateResponseMessageResponseWrapper, MessageResponseWrapper<ReadTimeMessageResponse> timeResponseMessageResponseWrapper) {

        boolean dateReadSuccess = dateResponseMessageResponseWrapper.isSuccess();
        boolean timeReadSuccess = timeResponseMessageResponseWrapper.isSuccess();

        if (dateReadSuccess && timeReadSuccess) {
            final Date deviceDate = DateUtils.get().getUnifiedDateFromMessageResponses(dateResponseMessageResponseWrapper.getMessageResponse(), timeResponseMessageResponseWrapper.getMessageResponse());
            // The difference is absolute, so a device clock running ahead or behind is graded the
            // same way. For example, 3 minutes of drift gives CLOCK_NOT_SYNC, 30 seconds gives no
            // issue, and exactly 5 minutes gives BAD_CLOCK.
            final long differenceInMillis = Math.abs(deviceDate.getTime() - DateUtils.get().calendarNow().getTime().getTime());

            if (differenceInMillis >= TIME_DIFFERENCE_OUT_OF_SYNC_MILLIS) {
                radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.BAD_CLOCK);
            } else if (differenceInMillis >= TIME_DIFFERENCE_ACCEPTABLE_MILLIS) {
                radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_NOT_SYNC);
            }
        } else {
            radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_UNREADABLE);
        }

        updateDate();
    }

    private void updateDate() {

        // The step 2 result comes from this write. Sun times are pushed only if the write
        // succeeded and at least one valid schedule is a sunrise/sunset schedule.
        getBLEService().setDate(getAviId(), DateUtils.get().now(), new MessageResponseCallback<MessageResponse>() {
                    @Override
                    public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
                        boolean success = messageResponseCode.isSuccess();
                        if(success) {
                            if (Iterables.any(getItem().getValidSchedules(), new Predicate<Schedule>() {
                                @Override
                                public boolean apply(Schedule schedule) {
                                    return schedule.isSunriseSunset();
                                }
                            })) {
                                // Without a coordinate, step 2 is reported as failed even though
                                // the date was written.
                                if (getItem().getLocation().hasCoordinate()) {
                                    final Location deviceLocation = getItem().getLocation();
                                    locationService.calculateSunriseSunset(deviceLocation.getCoordinate());

                                    // No callback is passed, so step 2 finishes on the setDate
                                    // status without waiting for this write.
                                    getBLEService().insertCurrentSunriseSunset(getAviId(), deviceLocation.getSunConfigurationForToday());
                                } else {
                                    radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.NO_LOCATION);
                                    success = false;
                                }
                            }
                        } else {
                            // The other step 2 issues are not recorded on this path, because the
                            // sunrise/sunset check is skipped.
                            radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_NOT_SET);
                        }
                        view.onStep2Finish(success);
                    }
                }
        );
    }

    @Background
    public void step3() {

        currentStep = 3;

        // The chain is: count on the device, rewrite, count again, compare with local. Any failed
        // count or write ends it through step3FinishWithError.
        countSchedules(new CountSchedulesResponse() {
            @Override
            public void onSuccess(int deviceCount) {

                previousScheduleCount = deviceCount;

                // With nothing on the device yet, the view is shown 0 of 0 progress before the
                // rewrite starts.
                if (previousScheduleCount == 0) {
                    view.onStep3ProcessingSchedule(0, 0, false);
                }

                // When run returns false it has already called step3FinishWithError, so nothing
                // else happens here.
                if (new RecreateSchedulesTask().run(false)) {
                    countSchedules(new CountSchedulesResponse() {

                        @Override
                        public void onSuccess(int afterCount) {

                            afterScheduleCount = afterCount;
                            localScheduleCount = countLocalSchedule();

                            // Say local is 4. Previous 4 and after 4 means success with no issue.
                            // Previous 2 and after 4 means schedules were missing and the rewrite
                            // restored them. Previous 5 and after 5, or any other mismatch, falls
                            // into WRONG.
                            if (localScheduleCount == previousScheduleCount && localScheduleCount == afterScheduleCount) {
                                view.onStep3Finish(true);
                            } else if (localScheduleCount == afterScheduleCount && localScheduleCount > previousScheduleCount) {
                                radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.MISSING);
                                view.onStep3Finish(true);
                            } else {
                                radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.WRONG);
                                // On this path every schedule on the device is deleted and then
                                // rewritten with truncate set to true.
                                getBLEService().deleteAllSchedules(
                                        getAviId(),
                                        new MessageResponseCallback<AcknowledgeMessageResponse>() {

                                            @Override
                                            public void onMessageEnd(AcknowledgeMessageResponse messageResponse, MessageResponseCode messageResponseCode) {

                                                if (messageResponseCode.isSuccess()) {
                                                    if (previousScheduleCount == 0) {
                                                        view.onStep3ProcessingSchedule(0, 0, true);
                                                    }

                                                    // Inside the task, truncate only reaches the
                                                    // progress callback.
                                                    if (new RecreateSchedulesTask().run(true)) {
                                                        countSchedules(new CountSchedulesResponse() {
                                                            @Override
                                                            public void onSuccess(int count) {
                                                                afterScheduleCount = count;
                                                                // Only local and after are compared here, because
                                                                // previous no longer matters once the device has
                                                                // been wiped.
                                                                if (localScheduleCount != afterScheduleCount) {
                                                                    step3FinishWithError();
                                                                } else {
                                                                    view.onStep3Finish(true);
                                                                }
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    step3FinishWithError();
                                                }
                                            }
                                        }
                                );
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * On a failed read the callback is never invoked, which ends the step 3 chain with an error.
     */
    private void countSchedules(final CountSchedulesResponse callback) {

        getBLEService().getScheduleQuantity(getAviId(), new MessageResponseCallback<CountMessageResponse>() {
                    @Override
                    public void onMessageEnd(CountMessageResponse messageResponse, MessageResponseCode messageResponseCode) {

                        if (messageResponseCode.isSuccess()) {
                            callback.onSuccess(messageResponse.getCount());
                        } else {
                            step3FinishWithError();
                        }
                    }
                }
        );
    }

    /**
     * Expands each valid schedule into its range events and counts the distinct ones, so that the
     * result matches the units of the device count.
     */
    private int countLocalSchedule() {

        return FluentIterable.from(getItem().getValidSchedules())
                .transformAndConcat(new Function<Schedule, Iterable<?>>() {
                    @Override
                    public Iterable<?> apply(Schedule schedule) {
                        return ScheduleRangeEvent.createEvents(schedule);
                    }
                })
                .toSet()
                .size();
    }

    /**
     * Records UNWRITABLE and reports step 3 as failed. This is the shared exit for every step 3
     * failure.
     */
    private void step3FinishWithError() {
        radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.UNWRITABLE);

        view.onStep3Finish(false);
    }

    /**
     * These are the short titles for step 2 failures. errorListStep2 builds the matching detailed
     * messages from the same two issues.
     */
    public List<String> errorTitleListStep2() {

        List<String> errors = Lists.newArrayList();

        if(radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_NOT_SET)) {
            errors.add(context.getString(R.string.schedule_check_subtitle1_error));
        }

        if(radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.NO_LOCATION)) {
            errors.add(context.getString(R.string.schedule_check_subtitle2_error));
        }

        return errors;
    }

    public List<String> errorListStep2() {

        List<String> errors = Lists.newArrayList();

        if(radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_NOT_SET)) {
            // The string takes two format arguments, and both are the device name.
            errors.add(context.getString(R.string.schedule_check_step1_error, getName(), getName()));
        }

        if(radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.NO_LOCATION)) {
            errors.add(context.getString(R.string.schedule_check_step2_error_location, getName()));
        }

        return errors;
    }

    /**
     * Only UNWRITABLE counts as a step 3 error. MISSING and WRONG are reported later in step 4.
     */
    public List<String> errorListStep3() {

        List<String> errors = Lists.newArrayList();

        if(radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.UNWRITABLE)) {
            errors.add(context.getString(R.string.schedule_check_step3_error_write, getName(), getName()));
        }

        return errors;
    }

    /**
     * Builds the clock and schedule findings and closes the event at step 4. An empty list is
     * tracked as NO_ACTION and a non-empty one as SUCCESS.
     */
    public List<String> step4() {

        currentStep = 4;

        List<String> errors = errorListStep4();

        radarEvent.finish(4, errors.isEmpty() ? ScheduleRepairRadarEvent.ScheduleRepairStatus.NO_ACTION : ScheduleRepairRadarEvent.ScheduleRepairStatus.SUCCESS);
        trackEventExecutor.trackEvent(radarEvent);

        return errors;
    }

    public List<String> errorListStep4() {

        List<String> errors = Lists.newArrayList();

        // NO_CLOCK and CLOCK_UNREADABLE share one message.
        if(radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.NO_CLOCK) || radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_UNREADABLE)) {
            errors.add(context.getString(R.string.schedule_check_step4_error_no_clock, getName()));
        }

        if(radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.BAD_CLOCK)) {
            errors.add(context.getString(R.string.schedule_check_step4_error_bad_clock, getName()));
        }

        if(radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_NOT_SYNC)) {
            errors.add(context.getString(R.string.schedule_check_step4_error_not_sync, getName()));
        }

        if(radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.MISSING)) {
            errors.add(context.getString(R.string.schedule_check_step4_error_no_miss_sched, getName()));
        }

        if(radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.WRONG)) {
            errors.add(context.getString(R.string.schedule_check_step4_error_no_wrong_sched, getName()));
        }

        return errors;
    }

    /**
     * Closes the event as FAIL at whichever step was last entered, then tracks it.
     */
    public void cancel() {
        radarEvent.finish(currentStep, ScheduleRepairRadarEvent.ScheduleRepairStatus.FAIL);
        trackEventExecutor.trackEvent(radarEvent);
    }

    /**
     * Called only with a successful count. Failures are handled inside countSchedules instead.
     */
    private interface CountSchedulesResponse {

        public void onSuccess(int count);
    }

    /**
     * Writes every valid schedule to the device and blocks the calling thread until each write has
     * answered. It returns whether all writes were accepted.
     */
    private class RecreateSchedulesTask {

        /**
         * Both flags are combined across the write callbacks. Each run uses a new task, so they
         * start fresh every time.
         */
        private boolean success = Boolean.TRUE;
        private boolean outOfMemory = Boolean.FALSE;

        public boolean run(final boolean truncate) {

            final ReentrantLock lock = new ReentrantLock();
            final Condition condition = lock.newCondition();

            // Progress restarts at zero, and the final count is compared with the schedule list
            // size to decide when to wake the waiting thread.
            processedScheduleCounter = 0;

            // With no valid schedules there is nothing to wait for, and success stays true.
            if (!getItem().getValidSchedules().isEmpty()) {
                // The lock is held while the writes are sent. A callback on another thread blocks
                // at lock.lock() until await releases the lock, so its signal cannot arrive before
                // the wait begins.
                lock.lock();

                try {
                    // All writes are sent back to back without waiting, and their callbacks may
                    // arrive in any order.
                    for (final Schedule schedule : getItem().getValidSchedules()) {
                        createSchedule(schedule, new MessageResponseCallback<AcknowledgeMessageResponse>() {

                            @Override
                            public void onMessageEnd(AcknowledgeMessageResponse messageResponse, MessageResponseCode status) {

                                // Counts answers, not successes. A failed write still advances the
                                // progress shown.
                                view.onStep3ProcessingSchedule(++processedScheduleCounter, getItem().getValidSchedules().size(), truncate);

                                // Once any write reports OUT_OF_MEMORY, the flag stays set. Later
                                // statuses then no longer lower success, and the run adds MISSING
                                // instead.
                                outOfMemory = outOfMemory | status.equals(MessageResponseCode.OUT_OF_MEMORY);

                                if(!outOfMemory) {
                                    // A DUPLICATE status counts as accepted. For example, statuses
                                    // SUCCESS and DUPLICATE keep success true, while a single
                                    // other failure makes it false for the whole run.
                                    success = success & (status.isSuccess() || status.equals(MessageResponseCode.DUPLICATE));
                                }

                                lock.lock();

                                // wake the waiting thread once every schedule has answered
                                if (processedScheduleCounter == getItem().getValidSchedules().size()) {
                                    condition.signal();
                                }

                                lock.unlock();
                            }
                        });
                    }

                    // await releases the lock while waiting and holds it again before the finally
                    // block unlocks it.
                    condition.await();

                } catch (InterruptedException e) {
                    // interrupted while waiting; the result collected so far is returned
                } finally {

                    lock.unlock();
                    processedScheduleCounter = 0;

                    if(outOfMemory) {
                        radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.MISSING);
                    }
                }
            }

            // This runs for every run, including one with no schedules, so a false result has
            // always already reported the step 3 error.
            if(!success) {
                step3FinishWithError();
            }

            return success;
        }
    }

    /**
     * Wraps the schedule and this device into a one-entry map for associateSchedule. A scene
     * passes its own id as the extra target, and anything else passes 0.
     */
    public void createSchedule(Schedule schedule, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        Map<Schedule, List<OperableItem>> scheduleList = Maps.newHashMap();
        scheduleList.put(schedule, Lists.newArrayList(new OperableItem[]{getItem()}));

        getBLEService().associateSchedule(
                scheduleList,
                messageResponseCallback,
                false,
                isScene() ? getAviId() : 0,
                false,
                null);
    }
}
