/*
 * Describes how a scene starts: a start mode, an enabled flag, a duration and a target scene id,
 * all marked @Expose for Gson. getChanges compares against a previous instance and, when the
 * checked fields differ, writes the whole transition into a caller-supplied change map under the
 * keys the code uses.
 */
package com.alvafen.domain;

import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;

import java.text.DecimalFormat;
import java.util.Map;

public class Transition implements Cloneable {

    @Expose
    private TransitionType selectedTransition = TransitionType.FROM_STATUS;
    @Expose
    private boolean isTransitionEnabled;
    @Expose
    private int duration;
    @Expose
    private int targetSceneId;

    public static int NO_ID;

    // 3 ways to start scene.
    public enum TransitionType {
        FROM_OFF("off"),
        FROM_STATUS("last_status"),
        FROM_SCENE("scene");

        /**
         * The string written as start_mode by getChanges.
         */
        String description;

        TransitionType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Defaults: start from last status, disabled, zero duration and NO_ID as the target.
     */
    public Transition() {
        this.selectedTransition = TransitionType.FROM_STATUS;
        this.isTransitionEnabled = false;
        this.duration = 0;
        this.targetSceneId = NO_ID;
    }

    public boolean isTransitionEnabled() {
        return isTransitionEnabled;
    }

    public void setTransitionEnabled(boolean isTransitionEnabled) {
        this.isTransitionEnabled = isTransitionEnabled;
    }

    public TransitionType getSelectedTransition() {
        return selectedTransition;
    }

    public void setSelectedTransition(TransitionType selectedTransition) {
        this.selectedTransition = selectedTransition;
    }

    public void setTargetSceneId(int targetSceneId) {
        this.targetSceneId = targetSceneId;
    }

    public int getTargetSceneId() {
        return targetSceneId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Compares all four fields; a null argument gives false.
     */
    public boolean equals(Transition t) {
        return  t != null &&
                this.targetSceneId == t.targetSceneId &&
                this.duration == t.duration &&
                this.isTransitionEnabled == t.isTransitionEnabled &&
                this.selectedTransition == t.selectedTransition;
    }

    /**
     * Only duration, start mode and the enabled flag trigger the entry; when any differs, all four
     * values, target id included, are written, and a null old leaves changes untouched. Example:
     * old duration 0 and new duration 5 puts a transition map with duration 5. The same map that
     * was passed in is returned.
     */
    public Map<String, Object> getChanges(Transition old, Map<String, Object> changes) {
        new DecimalFormat("00");

        if (old != null &&
                (this.duration != old.duration ||
                        this.selectedTransition != old.selectedTransition ||
                        this.isTransitionEnabled != old.isTransitionEnabled)) {


            Map<String, Object> transitionMap = Maps.newHashMap();
            transitionMap.put("start_mode", this.selectedTransition.getDescription());
            transitionMap.put("active", this.isTransitionEnabled);
            transitionMap.put("duration", this.duration);
            transitionMap.put("target_scene_avid", this.targetSceneId);

            changes.put("transition", transitionMap);
        }


        return changes;
    }
}
