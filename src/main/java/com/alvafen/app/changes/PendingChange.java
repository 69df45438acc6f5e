/*
 * A queued batch of PushChanges.Change entries with a retry budget. Gson serializes only the
 * fields marked @Expose. The first change in the list, the relevant change, decides the type, the
 * action, equality and the hash. Schedules match by schedule id; other types use Change equality.
 * equalsToChangeFromError matches a server error to this entry by creation time, location, action,
 * type and an id field.
 */
package com.alvafen.app.changes;

import android.util.Log;

import com.alvafen.domain.Location;
import com.alvafen.rest.PushChanges;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PendingChange {

    private static String TAG = ChangesService.class.getSimpleName();

    /**
     * Retry budget for every change except non-schedule deletes.
     */
    private static int MAX_RETRY_COUNT = 3;

    /**
     * Lowered by changeFail; shouldRetry holds while it is above zero. Example: a non-schedule
     * delete starts at 1, so one failure leaves 0 and it is not retried. A create, or any schedule
     * change, starts at 3 and gets three attempts.
     */
    @Expose public int                      retryCount;
    @Expose private List<PushChanges.Change> changes;

    public PendingChange(PushChanges.Change change) {
        this(Lists.newArrayList(new PushChanges.Change[] {change}));
    }

    /**
     * The list must be non-empty. Type and action are upper-cased and looked up with valueOf, so
     * an unknown value throws IllegalArgumentException.
     */
    public PendingChange(List<PushChanges.Change> changeList) {
        changes = changeList;
        if(!PushChanges.ChangesType.SCHEDULE.equals(changesType()) && PushChanges.ChangesAction.DELETE.equals(changesAction())) {
            retryCount = 1;
        }
        else {
            retryCount = MAX_RETRY_COUNT;
        }
    }

    /**
     * Rewrites the location id on every change, not only the relevant one.
     */
    public void moveToLocation(Location location) {
        for (PushChanges.Change change : changes) {
            change.setLocationID(location.getAviId());
        }
    }

    /**
     * Hashes by schedule id for schedules, matching equals. Reading the id through Number means 12
     * and 12.0 both hash to 12.
     */
    @Override
    public int hashCode() {
        PushChanges.Change change = getRelevantChange();
        if(change.getTypeOfObject().equals(PushChanges.ChangesType.SCHEDULE.getDescription())) {
            return ((Number)change.getData().get(PushChanges.SCHEDULE_ID)).intValue();
        }
        return change.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof PendingChange)) {
            return false;
        } else {
            PendingChange otherChange = (PendingChange) obj;
            // Only changes whose relevant changes have the same type can be equal.
            if(otherChange.getRelevantChange().getTypeOfObject().equals(getRelevantChange().getTypeOfObject())) {
                if(otherChange.getRelevantChange().getTypeOfObject().equals(PushChanges.ChangesType.SCHEDULE.getDescription())) {
                    return ((Number)otherChange.getRelevantChange().getData().get(PushChanges.SCHEDULE_ID)).intValue() == ((Number)getRelevantChange().getData().get(PushChanges.SCHEDULE_ID)).intValue();
                }
                else {
                    return otherChange.getRelevantChange().equals(getRelevantChange());
                }
            }
        }
        return false;
    }

    /**
     * The error's change is wrapped in a temporary PendingChange, so it must also have a valid
     * type and action. The local thisChange holds the error's change, not this object's.
     */
    public boolean equalsToChangeFromError(ChangeError changeError) {
        PendingChange otherChange = new PendingChange(changeError.getChange());
        PushChanges.Change thisChange = otherChange.getRelevantChange();
        if(otherChange.changeTime().equals(changeTime()) &&
                (thisChange.getLocationID() == getRelevantChange().getLocationID()) &&
                (thisChange.getAction().equals(getRelevantChange().getAction())) &&
                (thisChange.getTypeOfObject().equals(getRelevantChange().getTypeOfObject()))
                ) {
            Map<String, Object> dataThis = getRelevantChange().getData();
            Map<String, Object> dataOther = thisChange.getData();
            if(otherChange.getRelevantChange().getTypeOfObject().equals(PushChanges.ChangesType.SCHEDULE.getDescription())) {
                return ((Number)dataThis.get(PushChanges.SCHEDULE_ID)).intValue() == ((Number)dataOther.get(PushChanges.SCHEDULE_ID)).intValue();
            } else if (otherChange.getRelevantChange().getTypeOfObject().equals(PushChanges.ChangesType.COUNTDOWN.getDescription())) {
                // Countdowns match on target_avid. Types other than schedules and countdowns match
                // on avid.
                return ((Number)dataThis.get("target_avid")).intValue() == ((Number)dataOther.get("target_avid")).intValue();
            } else {
                return dataThis.get("avid").equals(dataOther.get("avid"));
            }
        }
        return false;
    }

    private Date changeTime() {
        // A timestamp that does not parse is logged, and the method returns null.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        Date result = null;

        try {
            result = df.parse(getRelevantChange().getCreatedAt());
        } catch (ParseException e) {
            Log.e(TAG, "Unable to parse change date: " + getRelevantChange().getCreatedAt());
        }

        return  result;
    }

    private PushChanges.ChangesType changesType() {
        return PushChanges.ChangesType.valueOf(getRelevantChange().getTypeOfObject().toUpperCase(Locale.US));
    }

    private PushChanges.ChangesAction changesAction() {
        return PushChanges.ChangesAction.valueOf(getRelevantChange().getAction().toUpperCase(Locale.US));
    }

    public boolean shouldRetry() {
        return (retryCount > 0);
    }

    public void changeFail() {
        retryCount--;
    }

    public List<PushChanges.Change> getChanges() {
        return changes;
    }

    /**
     * The first change represents the batch. An empty list throws here.
     */
    public PushChanges.Change getRelevantChange() {
        return changes.get(0);
    }



}
