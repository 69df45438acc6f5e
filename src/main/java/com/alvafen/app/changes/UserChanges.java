/*
 * Tracks a user's outstanding change batches in two Gson-exposed lists: pendingChanges awaiting
 * delivery and failedChanges that ran out of retries. New batches enter the pending list through
 * addPendingChanges. changeFailed matches an error to a pending batch and moves it to the failed
 * list once that batch says it should not retry. Completion empties only the pending list, while
 * cleanPendingChanges empties both.
 */
package com.alvafen.app.changes;

import com.alvafen.domain.Location;
import com.alvafen.rest.PushChanges;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Pending and failed changes of the user.
 */
public class UserChanges {
    @Expose
    private List<PendingChange> pendingChanges = Lists.newArrayList();
    @Expose
    private List<PendingChange> failedChanges = Lists.newArrayList();

    public List<PendingChange> getPendingChanges() {
        return pendingChanges;
    }

    public List<PendingChange> getFailedChanges() {
        return failedChanges;
    }

    /**
     * Only the first pending batch matching the error is updated, and an error matching none is
     * ignored. Batches already in failedChanges are not searched.
     */
    public void changeFailed(final ChangeError changeError) {
        Optional<PendingChange> failChangeFound = Iterables.tryFind(pendingChanges, new Predicate<PendingChange>() {
            @Override
            public boolean apply(PendingChange pendingChange) {
                boolean result = pendingChange.equalsToChangeFromError(changeError);
                return result;
            }
        });

        if (failChangeFound.isPresent()) {
            PendingChange failChange = failChangeFound.get();
            failChange.changeFail();
            if (!failChange.shouldRetry()) {
                // Removing before adding means a batch equal to one that already failed replaces
                // it at the end instead of appearing twice.
                pendingChanges.remove(failChange);
                failedChanges.remove(failChange);
                failedChanges.add(failChange);
            }
        }
    }

    public void addPendingChanges(List<PushChanges.Change> changes) {
        // Null or empty lists add nothing. An existing pending entry equal to the new batch is
        // dropped, so the new one is appended once, at the end.
        if (changes != null && !changes.isEmpty()) {
            PendingChange pendingChange = new PendingChange(changes);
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

    /**
     * Leaves failedChanges untouched, unlike cleanPendingChanges, which empties both lists.
     */
    public void changesCompleted() {
        pendingChanges.removeAll(pendingChanges);
    }

    public void cleanPendingChanges() {
        pendingChanges.clear();
        failedChanges.clear();
    }
}
