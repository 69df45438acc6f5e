package com.alvafen.app.changes;

import com.alvafen.domain.Location;
import com.alvafen.rest.PushChanges;
import com.google.common.base.l;
import com.google.common.base.o;
import com.google.common.collect.al;
import com.google.common.collect.ao;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Pending and failed changes of the user.
 */
public class UserChanges {
    @Expose
    private List<PendingChange> pendingChanges = ao.a();
    @Expose
    private List<PendingChange> failedChanges = ao.a();

    /**
     * Returns the live list, so changes made by callers are seen here.
     */
    public List<PendingChange> getPendingChanges() {
        return pendingChanges;
    }

    public List<PendingChange> getFailedChanges() {
        return failedChanges;
    }

    public void changeFailed(final ChangeError changeError) {
        l<PendingChange> failChangeFound = al.c(pendingChanges, new o<PendingChange>() {
            @Override
            public boolean apply(PendingChange pendingChange) {
                // A pending change matches when it is the change the reported error refers to.
                boolean result = pendingChange.equalsToChangeFromError(changeError);
                return result;
            }
        });

        if (failChangeFound.b()) {
            PendingChange failChange = failChangeFound.c();
            failChange.changeFail();
            // Once no retry is left, the change moves from pending to failed. Removing it from
            // failedChanges first keeps at most one equal entry there.
            if (!failChange.shouldRetry()) {
                pendingChanges.remove(failChange);
                failedChanges.remove(failChange);
                failedChanges.add(failChange);
            }
        }
    }

    public void addPendingChanges(List<PushChanges.Change> changes) {
        if (changes != null && !changes.isEmpty()) {
            PendingChange pendingChange = new PendingChange(changes);
            // Removing before adding keeps one entry per equal change and moves a resubmitted
            // change to the end.
            pendingChanges.remove(pendingChange);
            pendingChanges.add(pendingChange);
        }
    }

    public boolean hasPendingChanges() {
        return !pendingChanges.isEmpty();
    }

    public boolean hasFailedChanges() {
        return !failedChanges.isEmpty();
    }

    public boolean hasAnyChange() {
        return hasPendingChanges() || hasFailedChanges();
    }

    public void moveToLocation(Location newLocation) {
        moveToLocation(newLocation, pendingChanges);
        moveToLocation(newLocation, failedChanges);
    }

    private void moveToLocation(Location newLocation, List<PendingChange> changes) {
        for (PendingChange change : changes) {
            change.moveToLocation(newLocation);
        }
    }

    public void changesCompleted() {
        // Empties pendingChanges only; failed changes are kept.
        pendingChanges.removeAll(pendingChanges);
    }

    /**
     * Drops both pending and failed changes.
     */
    public void cleanPendingChanges() {
        pendingChanges.clear();
        failedChanges.clear();
    }
}
