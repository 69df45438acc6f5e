/*
 * Runs a diagnostic on one item over Bluetooth LE as a chain of asynchronous requests, each sent
 * from the previous request's callback: ping, then date, then time, and for items tagged DEVICE
 * also the group count, schedule count and schedule reads, then scene count and scene reads. Each
 * answer is written into instance fields, and the last callback in the chain calls sendDataToRadar
 * once. That call builds a DiagnoseRadarEvent for the TrackEventExecutor and posts a FINISHED
 * DiagnoseToolEvent carrying the same values as text. A failed ping skips every later request and
 * reports at once with reachable false. The report fields are reset when a run starts, and the two
 * lists are replaced when a run reports.
 */
package com.alvafen.app.common;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.gateway.csr.InvalidMACAddressException;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadSceneMessageResponse;
import com.alvafen.app.ble.response.ReadScheduleMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.bus.DiagnoseToolEvent;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.event.EventManager;
import com.alvafen.radar.DiagnoseRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DateUtils;
import com.google.common.base.Optional;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class DiagnoseTool {
    private static String TAG = DiagnoseTool.class.getSimpleName();

    /**
     * Label of the item under test, built as "ID: <aviId> NAME: <name>"; null until the first
     * diagnose call.
     */
    private String target;
    /**
     * String form of DateUtils' current time, taken when diagnose starts.
     */
    private String diagnoseTime;
    /**
     * Filled only while the mesh is active, from the BLE service's last connected device.
     */
    private String bridgeMAC;
    private String bridgeInfo;
    private boolean reachable;
    private String version;
    /**
     * Text chosen from the ordinal of the ping response's flags; stays empty if the ping fails or
     * the ordinal is outside 0 to 3.
     */
    private String dateTimeStatus;
    private String date;
    private String time;
    /**
     * Stays "NONE" unless a group count response arrives.
     */
    private String groups;
    /**
     * Appended by fetchSchedules, one entry per successful read; replaced by a new empty list
     * after each report.
     */
    private List<DiagnoseRadarEvent.ScheduleInfo> scheduleInfoList;
    private List<DiagnoseRadarEvent.SceneInfo> sceneInfoList;
    /**
     * Device id that every request of the current run is sent to; 0 until diagnose is called.
     */
    private int aviId;

    /**
     * Posts the STARTED and FINISHED DiagnoseToolEvents for each run.
     */
    private EventManager eventManager = new EventManager();

    public DiagnoseTool() {
        aviId = 0;
        resetReport();
        scheduleInfoList = new ArrayList<>();
        sceneInfoList = new ArrayList<>();
    }

    /** Puts the report's values back to their defaults, so no run shows an earlier item's. */
    private void resetReport() {
        // The two info lists are not cleared here; sendDataToRadar replaces them after reporting,
        // which is what keeps them empty at the start of the next run.
        bridgeMAC = "";
        bridgeInfo = "";
        reachable = false;
        version = "";
        dateTimeStatus = "";
        date = "";
        time = "";
        groups = "NONE";
    }

    /**
     * Looked up from the application singleton on every call rather than cached; being protected,
     * a subclass can override where the service comes from.
     */
    protected BluetoothLeService getBLEService() {
        final AviOnApplication application = AviOnApplication.getInstance();
        return application.getBLEService();
    }

    /**
     * Returns as soon as the ping is sent and STARTED is posted; every later result arrives
     * through nested callbacks. item must not be null, while a null aviOnSession or location only
     * skips the bridge lookup.
     */
    public void diagnose(final Item item, final AviOnSession aviOnSession, final TrackEventExecutor trackEventExecutor) {
        aviId = item.getAviId();
        diagnoseTime = DateUtils.get().now().toString();
        target = "ID: " + item.getAviId() +" NAME: " + item.getName();
        resetReport();

        /* For Ping there is not requirement for if service is in mesh. We try to send always, but we search for the name
         * of the bridge, if we are in the mesh */
        getBLEService().ping(aviId, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(final MessageResponse messageResponse, final MessageResponseCode responseCode) {
                // Bridge details are gathered for any ping outcome, but only while the mesh is
                // active; otherwise bridgeMAC and bridgeInfo keep their empty defaults.
                if(getBLEService().isMeshActive()){
                    bridgeMAC = AviOnApplication.getInstance().getBLEService().getLastConnectedDeviceMACAddress();
                    bridgeInfo = "NOT IN MESH";
                    if(aviOnSession != null && aviOnSession.getCurrentLocation() != null) {
                        Optional<HardwareDescriptorable> hardwareDescriptorableOptional = Optional.absent();
                        try {
                            // The MAC is sanitized before lookup; an InvalidMACAddressException is
                            // printed and leaves the Optional absent, so bridgeInfo keeps its
                            // placeholder text.
                            hardwareDescriptorableOptional = aviOnSession.getCurrentLocation().getHardwareDescriptorable(MACAddressSanitizer.sanitizeAddressFromAnotherAddress(bridgeMAC));
                        } catch (InvalidMACAddressException e) {
                            e.printStackTrace();
                        }
                        // bridgeInfo is replaced only when the current location has a hardware
                        // descriptor for that address.
                        if (hardwareDescriptorableOptional.isPresent()) {
                            final HardwareDescriptorable hardwareDescriptorable = hardwareDescriptorableOptional.get();
                            bridgeInfo = "ID: " + hardwareDescriptorable.getAviId() + " NAME: " + hardwareDescriptorable.getName();
                        }
                    }
                }
                // Only a successful ping continues the chain; any other code goes straight to the
                // report.
                if (responseCode.isSuccess()) {
                    reachable = true;
                    final PingMessageResponse pingMessageResponse = (PingMessageResponse)messageResponse;
                    version= pingMessageResponse.toString();
                    // Ordinals map in order, for example ordinal 2 gives "No Date - Time
                    // configured"; a value outside 0 to 3 matches no case and leaves
                    // dateTimeStatus empty.
                    switch (pingMessageResponse.getFlags().ordinal()) {
                        case 0:
                            dateTimeStatus = "No Date - No time";
                            break;
                        case 1:
                            dateTimeStatus = "Date configured - No time";
                            break;
                        case 2:
                            dateTimeStatus = "No Date - Time configured";
                            break;
                        case 3:
                            dateTimeStatus = "Date configured - Time configured";
                            break;
                    }
                    // The date result never stops the chain: readTime is sent from this callback
                    // whatever readDate returned.
                    getBLEService().readDate(aviId, new MessageResponseCallback() {
                        @Override
                        public void onMessageEnd(final MessageResponse messageResponse, final MessageResponseCode responseCode) {
                            if (MessageResponseCode.SUCCESS.equals(responseCode)) {
                                final ReadDateMessageResponse readDateMessageResponse = (ReadDateMessageResponse) messageResponse;
                                // Formats as a US English month abbreviation, two-digit day and
                                // four-digit year joined by hyphens; date stays empty on a failed
                                // read.
                                final SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy", Locale.US);
                                date = formatter.format(readDateMessageResponse.getDateFromDevice());
                            }
                            getBLEService().readTime(aviId, new MessageResponseCallback() {
                                @Override
                                public void onMessageEnd(final MessageResponse messageResponse, final MessageResponseCode responseCode) {
                                    if (MessageResponseCode.SUCCESS.equals(responseCode)) {
                                        final ReadTimeMessageResponse readTimeMessageResponse = (ReadTimeMessageResponse) messageResponse;
                                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
                                        // Resulting shape is "HH:mm:ss TZ <zone> sign <sign>",
                                        // with the zone and its sign given as the response reports
                                        // them.
                                        time = formatter.format(readTimeMessageResponse.getTimeFromDevice()) + " TZ " + readTimeMessageResponse.getTimeZone() + " sign " + readTimeMessageResponse.getTimeZoneSign();
                                    }
                                    // Only items tagged DEVICE go on to groups, schedules and
                                    // scenes; any other item reports right after the time read.
                                    if (Item.Tag.DEVICE.equals(item.getTypeTag())) {
                                        /* SCHEDULE GROUPS */
                                        getBLEService().getGroupCount(aviId, new MessageResponseCallback<CountMessageResponse>() {
                                            @Override
                                            public void onMessageEnd(final CountMessageResponse countMessageResponse, final MessageResponseCode responseCode) {
                                                // The response code is not checked here: any
                                                // non-null count object sets groups, while a null
                                                // one leaves "NONE".
                                                if (countMessageResponse != null) {
                                                    groups = String.valueOf(countMessageResponse.getCount());
                                                }

                                                getBLEService().countSchedule(aviId, new MessageResponseCallback<CountMessageResponse>() {
                                                    @Override
                                                    public void onMessageEnd(final CountMessageResponse countMessageResponse, final MessageResponseCode responseCode) {
                                                        // A failed read or missing count gives 0, so
                                                        // fetchSchedules calls back at once without reading
                                                        // any schedule.
                                                        int scheduleCount = 0;
                                                        if (responseCode.isSuccess() && countMessageResponse != null) {
                                                            scheduleCount = countMessageResponse.getCount();
                                                        }
                                                        // The callback runs once, after all schedule reads,
                                                        // and ignores its arguments; scenes are only counted
                                                        // after that.
                                                        fetchSchedules(scheduleCount, 0, new MessageResponseCallback() {
                                                            @Override
                                                            public void onMessageEnd(final MessageResponse messageResponse, final MessageResponseCode responseCode) {
                                                                getBLEService().countScene(aviId, new MessageResponseCallback<CountMessageResponse>() {
                                                                    @Override
                                                                    public void onMessageEnd(final CountMessageResponse countMessageResponse, final MessageResponseCode responseCode) {
                                                                        int sceneCount = 0;
                                                                        if (responseCode.isSuccess() && countMessageResponse != null) {
                                                                            sceneCount = countMessageResponse.getCount();
                                                                        }
                                                                        // Same pattern as schedules: a zero count skips
                                                                        // straight to the report.
                                                                        fetchScenes(sceneCount, 0, new MessageResponseCallback() {
                                                                            @Override
                                                                            public void onMessageEnd(final MessageResponse messageResponse, final MessageResponseCode responseCode) {
                                                                                // Last step of the device chain, reached whatever
                                                                                // the schedule and scene reads returned.
                                                                                sendDataToRadar(trackEventExecutor);
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        sendDataToRadar(trackEventExecutor);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    sendDataToRadar(trackEventExecutor);
                }
            }
        });
        // Posted after the ping request is handed to the service, so STARTED follows the send
        // rather than preceding it.
        eventManager.post(new DiagnoseToolEvent(DiagnoseToolEvent.DiagnoseState.STARTED, ""));
    }

    /**
     * Snapshots every report field into one DiagnoseRadarEvent, so it must run only after the last
     * callback of the chain has filled them.
     */
    private void sendDataToRadar(final TrackEventExecutor trackEventExecutor) {

        final DiagnoseRadarEvent diagnoseRadarEvent = new DiagnoseRadarEvent(diagnoseTime, target, bridgeMAC, bridgeInfo, reachable, version, dateTimeStatus, date, time, groups, scheduleInfoList, sceneInfoList);
        trackEventExecutor.trackEvent(diagnoseRadarEvent);
        // New lists are assigned after the event is built, so the next run starts empty and does
        // not add to the list objects handed to this event.
        scheduleInfoList = new ArrayList<>();
        sceneInfoList = new ArrayList<>();
        // Plain map text is the fallback; when the JSONObject conversion succeeds it is replaced
        // by JSON indented two spaces, and a JSONException keeps the fallback.
        String output = diagnoseRadarEvent.getValues().toString();
        try {
            output = new JSONObject(diagnoseRadarEvent.getValues()).toString(2);
        } catch (JSONException ignored){}

        eventManager.post(new DiagnoseToolEvent(DiagnoseToolEvent.DiagnoseState.FINISHED, output));
    }

    /**
     * Reads schedules one at a time in id order, each read started from the previous read's
     * callback, until the list holds scheduleCount entries or id 20 has been tried. Example: count
     * 3, reads of ids 1, 2 and 4 succeed and 3 fails; after id 4 the list holds 3, so the call for
     * id 5 stops and runs the callback. If fewer than scheduleCount reads succeed, it stops after
     * id 20.
     */
    protected void fetchSchedules(final int scheduleCount, final int lastScheduleId, final MessageResponseCallback callback) {
        int next = lastScheduleId + 1;
        // schedule ids run from 1 to 20
        if (next != 21 && scheduleCount != scheduleInfoList.size()) {
            // A new ScheduleInfo per id; it is added to the list only when its read succeeds.
            final DiagnoseRadarEvent.ScheduleInfo scheduleInfo = new DiagnoseRadarEvent.ScheduleInfo();
            scheduleInfo.setScheduleID(next);
            getBLEService().readSchedule(aviId, next, new MessageResponseCallback() {
                @Override
                public void onMessageEnd(final MessageResponse messageResponse, final MessageResponseCode responseCode) {
                    if (MessageResponseCode.SUCCESS.equals(responseCode) && messageResponse != null) {
                        final ReadScheduleMessageResponse readScheduleMessageResponse = (ReadScheduleMessageResponse) messageResponse;
                        scheduleInfo.setStartDays(scheduleDays(readScheduleMessageResponse.getStartDays()));
                        scheduleInfo.setStartTime(scheduleTime(readScheduleMessageResponse.getStartHour(), readScheduleMessageResponse.getStartMinute()));
                        scheduleInfo.setStartDim(scheduleDim(readScheduleMessageResponse.getStartDim()));
                        scheduleInfo.setStartTrigger(scheduleTrigger(readScheduleMessageResponse.getStartTrigger()));
                        scheduleInfo.setEndDays(scheduleDays(readScheduleMessageResponse.getEndDays()));
                        scheduleInfo.setEndTime(scheduleTime(readScheduleMessageResponse.getEndHour(), readScheduleMessageResponse.getEndMinute()));
                        scheduleInfo.setEndDim(scheduleDim(readScheduleMessageResponse.getEndDim()));
                        scheduleInfo.setEndTrigger(scheduleTrigger(readScheduleMessageResponse.getEndTrigger()));
                        scheduleInfoList.add(scheduleInfo);
                    }

                    // lastScheduleId + 1 equals next, so the walk advances even after a failed
                    // read and that id is simply missing from the list.
                    fetchSchedules(scheduleCount, lastScheduleId + 1, callback);
                }
            });
        } else {
            // Completion is reported with a null response and SUCCESS, whatever the individual
            // reads returned.
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Bit 0x01 is Sunday and bits 0x02 to 0x40 are Monday to Saturday; each set day adds its name
     * and a space. Example: 0x41 gives "SUN SAT ", 0x3E gives "MON TUES WED THUR FRI ".
     */
    private String scheduleDays(final int data) {
        String days = "";
        final int mon = data & 0x02;
        final int tue = data & 0x04;
        final int wed = data & 0x08;
        final int thu = data & 0x10;
        final int fri = data & 0x20;
        final int sat = data & 0x40;
        final int sun = data & 0x01;
        if (sun > 0) {
            days += "SUN ";
        }
        if (mon > 0) {
            days += "MON ";
        }
        if (tue > 0) {
            days += "TUES ";
        }
        if (wed > 0) {
            days += "WED ";
        }
        if (thu > 0) {
            days += "THUR ";
        }
        if (fri > 0) {
            days += "FRI ";
        }
        if (sat > 0) {
            days += "SAT ";
        }
        // No day bit set, as with 0 or only 0x80, gives "UNKNOWN " plus the raw value, e.g.
        // "UNKNOWN 128".
        if ("".equals(days)) {
            days = "UNKNOWN " + data;
        }
        return days;
    }

    /**
     * An hour of 0x40 or 0x20 is a marker and the minute is ignored; any other hour is
     * zero-padded, e.g. 7 and 5 give "07:05".
     */
    private String scheduleTime(final int hr, final int min) {
        String time;
        switch (hr) {
            case 0x40:
                time = "SUNSET";
                break;
            case 0x20:
                time = "SUNRISE";
                break;
            default:
                time = String.format("%02d:%02d", hr, min);
        }
        return time;
    }

    /**
     * -1 is reported as 0xFF (255); every other value passes through unchanged.
     */
    private int scheduleDim(final int dim) {
        return (dim == -1) ? 0xFF : dim;
    }

    /**
     * 0x20 and 0x40 have their own labels, 1 to 20 (0x14) become "Scene n", and 0 or any other
     * value becomes "NONE" plus the number, e.g. 21 gives "NONE 21".
     */
    private String scheduleTrigger(final int data) {
        String format;
        switch (data) {
            case 0x00:
                format = "NONE " + data;
                break;
            case 0x20:
                format = "DIM";
                break;
            case 0x40:
                format = "LAST DIM";
                break;
            default:
                if (data >= 0x01 && data <= 0x14) {
                    format = "Scene " + data;
                } else {
                    format = "NONE " + data;
                }
                break;
        }
        return format;
    }

    /**
     * Walks scene ids 1 to 20 exactly as fetchSchedules walks schedules: one read at a time,
     * stopping once sceneCount scenes were stored or id 20 was tried.
     */
    protected void fetchScenes(final int sceneCount, final int lastSceneId, final MessageResponseCallback callback) {
        int next = lastSceneId + 1;
        // scene ids run from 1 to 20
        if (next != 21 && sceneCount != sceneInfoList.size()) {
            final DiagnoseRadarEvent.SceneInfo info = new DiagnoseRadarEvent.SceneInfo();
            info.setSceneID(next);
            getBLEService().readScene(aviId, next, new MessageResponseCallback() {
                @Override
                public void onMessageEnd(final MessageResponse messageResponse, final MessageResponseCode responseCode) {
                    if (MessageResponseCode.SUCCESS.equals(responseCode) && messageResponse != null) {
                        final ReadSceneMessageResponse readSceneMessageResponse = (ReadSceneMessageResponse) messageResponse;
                        String memberMode;
                        switch (readSceneMessageResponse.getMemberMode()) {
                            case 0:
                                memberMode = "color_none";
                                break;
                            case 1:
                                memberMode = "RGB";
                                break;
                            case 2:
                                memberMode = "White";
                                break;
                            case 3:
                                memberMode = "HSL";
                                break;
                            default:
                                memberMode = "UNDEFINED code: " + readSceneMessageResponse.getMemberMode();
                                break;
                        }
                        info.setMemberMode(memberMode);
                        String memberColorFormat;
                        int mask;
                        // Mode 2 keeps the low 16 bits as four hex digits, e.g. 0x12ABCD gives
                        // "0xABCD"; every other mode keeps 24 bits as six digits, e.g. 0x12ABCD
                        // gives "0x12ABCD".
                        if (readSceneMessageResponse.getMemberMode() == 2) {
                            memberColorFormat = "0x%04X";
                            mask = 0x00FFFF;
                        } else {
                            memberColorFormat = "0x%06X";
                            mask = 0xFFFFFF;
                        }
                        info.setMemberColor(String.format(memberColorFormat, (readSceneMessageResponse.getMemberColor() & mask)));
                        info.setMemberDim(readSceneMessageResponse.getMemberDim());
                        info.setMemberID(readSceneMessageResponse.getMemberID());
                        info.setTransitionTime(readSceneMessageResponse.getTransitionTime());
                        String transitionModelFormat;
                        // 0 and 0xFF have their own labels, 1 to 20 name a scene id, and any other
                        // value is reported as undefined with its number.
                        switch (readSceneMessageResponse.getTransitionMode()) {
                            case 0:
                                transitionModelFormat = "current_status, dimming & color";
                                break;
                            case 0xFF:
                                transitionModelFormat = "dimming_Off  &  current_color";
                                break;
                            default:
                                if (readSceneMessageResponse.getTransitionMode() >= 0x01 && readSceneMessageResponse.getTransitionMode() <= 0x14) {
                                    transitionModelFormat = "SCENEID " + readSceneMessageResponse.getTransitionMode();
                                } else {
                                    transitionModelFormat = "UNDEFINED code: " + readSceneMessageResponse.getTransitionMode();
                                }
                                break;
                        }
                        info.setTransitionMode(transitionModelFormat);
                        sceneInfoList.add(info);
                    }
                    // Advances past this id even when the read failed, as fetchSchedules does.
                    fetchScenes(sceneCount, lastSceneId + 1, callback);
                }
            });
        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }
}
