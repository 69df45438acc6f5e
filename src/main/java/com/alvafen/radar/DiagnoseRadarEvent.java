/*
 * Builds the DIAGNOSE radar event describing a check of a bridge. The time, target, bridge MAC and
 * bridge info are always recorded. When the bridge was reachable, the version, time status, date,
 * time and group ids are added as well. Each schedule and scene is also converted to its own
 * key-value map, or the string "NONE" is stored when its list is empty. SceneInfo and ScheduleInfo
 * are plain holders that the caller fills before passing them in.
 */
package com.alvafen.radar;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class DiagnoseRadarEvent extends RadarEvent {

    /**
     * Keys in the event's value map; DIAGNOSE_EVENT is instead the name returned by getEventName.
     */
    public static String BRIDGE_INFO = "BRIDGE_INFO";
    public static String BRIDGE_MAC = "BRIDGE_MAC";
    public static String DATE = "DATE";
    public static String DIAGNOSE_EVENT = "DIAGNOSE";
    public static String DIAGNOSE_TIME = "DIAGNOSE_TIME";
    public static String END_DAYS = "END_DAYS";
    public static String END_DIM = "END_DIM";
    public static String END_TIME = "END_TIME";
    public static String END_TRIGGER = "END_TRIGGER";
    public static String GROUPS = "GROUPS";
    public static String MEMBER_COLOR = "MEMBER_COLOR";
    public static String MEMBER_DIM = "MEMBER_DIM";
    public static String MEMBER_ID = "MEMBER_ID";
    public static String MEMBER_MODE = "MEMBER_MODE";
    public static String REACHABLE = "REACHABLE";
    public static String SCHEDULE_ID = "SCHEDULE_ID";
    public static String SCHEDULES = "SCHEDULES";
    public static String SCENES = "SCENES";
    public static String SCENE_ID = "SCENE_ID";
    public static String START_DAYS = "START_DAYS";
    public static String START_DIM = "START_DIM";
    public static String START_TIME = "START_TIME";
    public static String START_TRIGGER = "START_TRIGGER";
    public static String TARGET = "TARGET";
    public static String TIME = "TIME";
    public static String TIME_STATUS = "TIME_STATUS";
    public static String TRANSITION_MODE = "TRANSITION_MODE";
    public static String TRANSITION_TIME = "TRANSITION_TIME";
    public static String VERSION = "VERSION";

    /**
     * When reachable is true, scheduleList and sceneList must be non-null because isEmpty is
     * called on each. When it is false, neither list is read and nulls are accepted.
     */
    public DiagnoseRadarEvent(String time, String target, String bridgeMac, String bridgeInfo, boolean reachable, String version, String timeStatus, String date, String hourString, String lightGroupsIds, List<ScheduleInfo> scheduleList, List<SceneInfo> sceneList) {
        // Each argument is stored as given, so a null string becomes a null value under its key
        // rather than being left out.
        addValue(DIAGNOSE_TIME, time);
        addValue(TARGET, target);
        addValue(BRIDGE_MAC, bridgeMac);
        addValue(BRIDGE_INFO, bridgeInfo);
        // Stores the strings "YES" and "NO" rather than a boolean, so readers of the map see text.
        if(reachable) {
            addValue(REACHABLE, "YES");
            addValue(VERSION, version);
            addValue(TIME_STATUS, timeStatus);
            addValue(DATE, date);
            addValue(TIME, hourString);
            // lightGroupsIds is stored as one string and is not split into separate ids.
            addValue(GROUPS, lightGroupsIds);
            // SCHEDULES holds either a list of maps or the string "NONE", so a reader must check
            // the value's type. Two schedules give a list of two maps with nine keys each.
            if(!scheduleList.isEmpty()) {
                List<Map> list = Lists.newArrayList();
                for(ScheduleInfo si : scheduleList) {
                    // Object values keep the int fields boxed as Integer, while days, times and
                    // triggers stay strings.
                    Map<String, Object> sched = Maps.newHashMap();
                    sched.put(SCHEDULE_ID, si.getScheduleID());
                    sched.put(START_DAYS, si.getStartDays());
                    sched.put(START_TIME, si.getStartTime());
                    sched.put(START_DIM, si.getStartDim());
                    sched.put(START_TRIGGER, si.getStartTrigger());
                    sched.put(END_DAYS, si.getEndDays());
                    sched.put(END_TIME, si.getEndTime());
                    sched.put(END_DIM, si.getEndDim());
                    sched.put(END_TRIGGER, si.getEndTrigger());
                    list.add(sched);
                }
                addValue(SCHEDULES, list);
            } else {
                addValue(SCHEDULES, "NONE");
            }
            // SCENES follows the same rule as SCHEDULES: a list of seven-key maps, or "NONE" when
            // there are no scenes.
            if(!sceneList.isEmpty()) {
                List<Map> list = Lists.newArrayList();
                for(SceneInfo si : sceneList) {
                    Map<String, Object> scene = Maps.newHashMap();
                    scene.put(SCENE_ID, si.getSceneID());
                    scene.put(MEMBER_MODE, si.getMemberMode());
                    scene.put(MEMBER_COLOR, si.getMemberColor());
                    scene.put(MEMBER_DIM, si.getMemberDim());
                    scene.put(MEMBER_ID, si.getMemberID());
                    scene.put(TRANSITION_TIME, si.getTransitionTime());
                    scene.put(TRANSITION_MODE, si.getTransitionMode());
                    list.add(scene);
                }
                addValue(SCENES, list);
            } else {
                addValue(SCENES, "NONE");
            }
        } else {
            // An unreachable bridge records only the first four values plus REACHABLE, so no
            // version, schedule or scene keys appear.
            addValue(REACHABLE, "NO");
        }
    }

    @Override
    public String getEventName() {
        return DIAGNOSE_EVENT;
    }

    /**
     * Holds one scene entry's settings for the event. Unset ints read as 0 and unset strings as
     * null, and those values go into the scene map unchanged.
     */
    public static class SceneInfo {
        private int sceneID;
        private String memberMode;
        private String memberColor;
        private int memberDim;
        private int memberID;
        private int transitionTime;
        private String transitionMode;

        public int getSceneID() {
            return sceneID;
        }

        public void setSceneID(int id) {
            this.sceneID = id;
        }

        public String getMemberMode() {
            return memberMode;
        }

        public void setMemberMode(String memberMode) {
            this.memberMode = memberMode;
        }

        public String getMemberColor() {
            return memberColor;
        }

        public void setMemberColor(String memberColor) {
            this.memberColor = memberColor;
        }

        public int getMemberDim() {
            return memberDim;
        }

        public void setMemberDim(int memberDim) {
            this.memberDim = memberDim;
        }

        public int getMemberID() {
            return memberID;
        }

        public void setMemberID(int memberID) {
            this.memberID = memberID;
        }

        public int getTransitionTime() {
            return transitionTime;
        }

        public void setTransitionTime(int transitionTime) {
            this.transitionTime = transitionTime;
        }

        public String getTransitionMode() {
            return transitionMode;
        }

        public void setTransitionMode(String transitionMode) {
            this.transitionMode = transitionMode;
        }
    }

    /**
     * Holds one schedule's start and end settings. Fields default to 0 or null when not set, and
     * each getter feeds exactly one key of the schedule map.
     */
    public static class ScheduleInfo {
        private int scheduleID;
        private String startDays;
        private String startTime;
        private int startDim;
        private String startTrigger;
        private String endDays;
        private String endTime;
        private int endDim;
        private String endTrigger;

        public int getScheduleID() {
            return scheduleID;
        }

        public void setScheduleID(int id) {
            this.scheduleID = id;
        }

        public String getStartDays() {
            return startDays;
        }

        public void setStartDays(String startDays) {
            this.startDays = startDays;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public int getStartDim() {
            return startDim;
        }

        public void setStartDim(int startDim) {
                this.startDim = startDim;
            }

        public String getStartTrigger() {
            return startTrigger;
        }

        public void setStartTrigger(String startTrigger) {
            this.startTrigger = startTrigger;
        }

        public String getEndDays() {
            return endDays;
        }

        public void setEndDays(String endDays) {
            this.endDays = endDays;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public int getEndDim() {
            return endDim;
        }

        public void setEndDim(int endDim) {
            this.endDim = endDim;
        }

        public String getEndTrigger() {
            return endTrigger;
        }

        public void setEndTrigger(String endTrigger) {
            this.endTrigger = endTrigger;
        }
    }
}
