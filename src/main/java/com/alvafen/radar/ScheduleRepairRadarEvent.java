/*
 * Records one schedule repair attempt for the device whose MAC address is given at construction.
 * The MAC and a construction timestamp go into the base values at once. Retries and issues build
 * up in fields during the attempt and are merged into the value map only when getValues is called.
 * finish adds the last step and the result key, so a caller adds issues and retries as they occur
 * and calls finish at the end.
 */
package com.alvafen.radar;

import com.alvafen.util.DateUtils;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Collections2;

import java.util.Map;
import java.util.Set;

public class ScheduleRepairRadarEvent extends RadarEvent {

    private static String EVENT_NAME = "SCHEDULE_REPAIR";

    private static String MAC_ADDRESS_KEY = "MAC_ADDRESS";
    private static String RETRIES_KEY = "RETRIES";
    private static String ISSUES_KEY = "ISSUES";
    private static String LAST_STEP_KEY = "LAST_STEP";
    private static String RESULT_KEY = "RESULT";
    private static String TIMESTAMP_KEY = "TIMESTAMP";

    public ScheduleRepairRadarEvent(String macAddress) {
        super();
        addValue(MAC_ADDRESS_KEY, macAddress);
        addValue(TIMESTAMP_KEY, DateUtils.get().currentDateFormatted("yyyy-MM-dd HH:mm:ssZ"));
    }

    /**
     * Starts at 0, goes up by one per increaseRetries call, and is written to RETRIES as an
     * Integer, not a string.
     */
    private Integer retries = 0;

    /**
     * A hash set, so adding the same issue twice keeps one entry, and the output order does not
     * follow the order of addIssue calls.
     */
    private Set<ScheduleRepairIssue> issues = Sets.newHashSet();

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    public void addIssue(ScheduleRepairIssue issue) {
        issues.add(issue);
    }

    public boolean hasIssue(ScheduleRepairIssue issue) {
        return issues.contains(issue);
    }

    public ImmutableSet<ScheduleRepairIssue> getIssues() {
        // Returns a copy, so later addIssue calls do not change a set already handed out.
        return ImmutableSet.copyOf(issues);
    }

    public void increaseRetries() {
        retries++;
    }

    /**
     * lastStep is stored as its decimal string, for example 3 becomes "3"; a null lastStep or
     * status throws NullPointerException.
     */
    public void finish(Integer lastStep, ScheduleRepairStatus status) {
        addValue(LAST_STEP_KEY, lastStep.toString());
        addValue(RESULT_KEY, status.key);
    }

    @Override
    public Map<String, Object> getValues() {
        // RETRIES and ISSUES are put again on every call, replacing what an earlier call wrote
        // under those keys.
        Map<String, Object> values = super.getValues();
        values.put(RETRIES_KEY, retries);
        // With issues {NO_CLOCK, UNWRITABLE} the value is a transformed view of "NO_CLOCK" and
        // "CANT_WRITE_SCHED"; with no issues it is a one-element list holding NONE's empty key, so
        // ISSUES is never an empty collection.
        values.put(ISSUES_KEY, !issues.isEmpty() ? Collections2.transform(issues, new Function<ScheduleRepairIssue, String>() {

            @Override
            public String apply(ScheduleRepairIssue issue) {
                return issue.key;
            }
        }) : Lists.newArrayList(new String[]{ScheduleRepairIssue.NONE.key}));
        return values;
    }

    public enum ScheduleRepairIssue {
        CANNOT_CONNECT("CANT_CONNECT"),
        NO_CLOCK("NO_CLOCK"),
        BAD_CLOCK("BAD_CLOCK"),
        CLOCK_NOT_SYNC("CLOCK_NOT_SYNC"),
        CLOCK_UNREADABLE("COULD_NOT_READ_CLOCK"),
        CLOCK_NOT_SET("COULD_NOT_SET_CLOCK"),
        NO_LOCATION("NO_LOCATION"),
        UNWRITABLE("CANT_WRITE_SCHED"),
        MISSING("MISSING_SCHED"),
        WRONG("WRONG_SCHED"),
        /**
         * Used only as the placeholder that getValues writes when no issue was added.
         */
        NONE("");

        private String key ;

        ScheduleRepairIssue(String key) {
            this.key = key;
        }
    }

    public enum ScheduleRepairStatus {
        SUCCESS("SUCCESS"),
        FAIL("FAILURE"),
        NO_ACTION("NO_ACTION");

        private String key ;

        ScheduleRepairStatus(String key) {
            this.key = key;
        }
    }
}
