/*
 * Process-wide registry that accumulates detected field changes for each observed object. register
 * stores a clone as a baseline snapshot with an empty change map. notifyChanges diffs the live
 * object against that snapshot through its own getChanges, merges the result into the stored map
 * and replaces the snapshot with a fresh clone. hasChanges and getChanges read the accumulated
 * map, and getChanges can also reset it. Every lookup relies on the observables' equals and
 * hashCode, so a clone must compare equal to its source.
 */
package com.alvafen.app.changes;

import android.util.Log;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChangesListener {

    private static String TAG = "ChangesListener";
    private static ChangesListener mInstance = null;
    /**
     * Static, but created in the private constructor, so it stays null until getInstance is first
     * called.
     */
    private static Map<ChangesObservable, Map<String, Object>> observables;

    private ChangesListener() {
        observables = Maps.newHashMap();
    }

    public static ChangesListener getInstance() {
        if (mInstance == null) {
            mInstance = new ChangesListener();
        }
        return mInstance;
    }

    public void register(ChangesObservable changesObservable) {

        HashMap<String, Object> changesDetected = Maps.newHashMap();

        try {
            // Storing a clone keeps the baseline a separate object from the caller's live one.
            observables.put((ChangesObservable) changesObservable.clone(), changesDetected);
        } catch (CloneNotSupportedException e) {
            Log.w(TAG, "Observable couldn't be not registered");
        }
    }

    public void unregister(ChangesObservable changesObservable) {
        observables.remove(changesObservable);
    }

    public void clear() {
        observables.clear();
    }

    /**
     * A linear scan that returns the stored key equal to the argument, which is the snapshot and
     * not the caller's object; it returns null when nothing is registered.
     */
    private ChangesObservable getBaseObservable(ChangesObservable changesObservable) {
        boolean foundIt = false;
        ChangesObservable baseObservable = null;
        Iterator<ChangesObservable> it = observables.keySet().iterator();
        while (!foundIt && it.hasNext()) {
            baseObservable = it.next();
            if (baseObservable.equals(changesObservable)) {
                foundIt = true;
            }
        }
        return foundIt ? baseObservable : null;
    }

    public void notifyChanges(ChangesObservable changesObservable) {
        Map<String, Object> changesDetected = changesObservable.getChanges(getBaseObservable(changesObservable));
        Map<String, Object> currentChanges = observables.get(changesObservable);
        // The old key is removed first because put on an equal key would keep the old snapshot
        // object as the key.
        observables.remove(changesObservable);
        // register must have been called first, or currentChanges is null here; a later value for
        // the same field overwrites an earlier one.
        currentChanges.putAll(changesDetected);
        try {
            observables.put((ChangesObservable) changesObservable.clone(), currentChanges);
        } catch (CloneNotSupportedException e) {
            Log.w(TAG, "Observable couldn't be not updated");
        }
    }

    public boolean hasChanges(ChangesObservable changesObservable) {
        Map<String, Object> changes = observables.get(changesObservable);
        return (changes != null && !changes.isEmpty());
    }

    public Map<String, Object> getChanges(ChangesObservable changesObservable) {
        return getChanges(changesObservable, false);
    }

    public Map<String, Object> getChanges(ChangesObservable changesObservable, boolean reset) {
        Map<String, Object> currentChanges = observables.get(changesObservable);
        // The old map is still returned, so the caller keeps what had accumulated; when no equal
        // key exists, put stores the caller's own object as the key.
        if (reset) {
            HashMap<String, Object> changes = Maps.newHashMap();
            observables.put(changesObservable, changes);
        }
        return currentChanges;
    }

}
