/*
 * Queues radar events and uploads them to the radar service in one batch, keeping only the 50 most
 * recent. trackEvent appends an event and hands RadarManager a snapshot of the whole queue.
 * uploadData sends the queue with the device's Android ID, applies any renewed credentials, then
 * clears the queue and resets the manager. A lifecycle broadcast saves the queue offline when the
 * app goes to the background and restores it when the app returns. Every method that changes the
 * queue runs under the same serial background id, so those changes happen one after another.
 */
package com.alvafen.radar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alvafen.app.AviOnLifecycleHandler;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;
import com.alvafen.net.RemoteExecutor;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.CreateTrackEventResponse;
import com.alvafen.rest.RadarAPI;
import com.alvafen.util.StringUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.EvictingQueue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Queue;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.web.client.RestTemplate;

@EBean(scope = EBean.Scope.Singleton)
public class TrackEventExecutor extends RemoteExecutor {
    private static String TAG = "TrackEventExecutor";
    /**
     * Once the queue holds 50 events, adding a 51st drops the oldest.
     */
    private static final Integer MAX_CAPACITY = 50;

    @Bean
    protected RadarManager radarManager;

    @RestService
    protected RadarAPI radarRestClient;

    /**
     * Held for the singleton's whole life; within this class only trackEventAndResetBridgeInfo
     * resets it.
     */
    private ConnectionInfo connectionInfo = new ConnectionInfo();
    private Queue<RadarData> queue = EvictingQueue.create(MAX_CAPACITY);

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected RestTemplate getRestTemplate() {
        return radarRestClient.getRestTemplate();
    }

    @Override
    protected void initAuth() {
        super.initAuth();
        // The receiver registered here is unregistered in destroy, so the two must stay paired.
        LocalBroadcastManager.getInstance(context).registerReceiver(statusChangedReceiver, new IntentFilter(AviOnLifecycleHandler.STATUS_CHANGED));
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    @Background(serial = "radar-track-event-executor")
    public void uploadData() {
        // lock() is taken only once a non-empty queue is found, so an empty queue never locks.
        if (isLocked()) {
            return;
        }
        if (User.isAuthenticated()) {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            try {
                if (!queue.isEmpty()) {
                    AviOnLogger.d(TAG, "Uploading radar data to server");
                    lock();
                    // The Android ID is passed to trackEvent to identify the device sending the
                    // batch.
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    AviOnLogger.d(TAG, "ANDROID ID: " + androidId);
                    CreateTrackEventResponse response = radarRestClient.trackEvent(androidId, getEvents());

                    // Renewed credentials are applied to the session user, who is then made
                    // current and saved, so later requests use them.
                    if (response.getCredentials() != null) {
                        CreateSessionResponse.Credentials credentials = response.getCredentials();
                        User user = session.getUser();
                        user.updateCredentials(credentials);
                        User.setCurrentUser(user);
                        UserManager.saveCurrentUser();
                    }

                    if (queue.size() == 1) {
                        AviOnLogger.d(TAG, "Event tracked: " + queue.peek().getEvent() + " - " + queue.peek().getData().toString());
                    } else {
                        AviOnLogger.d(TAG, queue.size() + " events tracked");
                    }
                    AviOnLogger.d(TAG, gson.toJson(getEvents()));
                    // The queue is cleared only after a successful call; on any exception the
                    // catch leaves it intact for a later upload.
                    queue.clear();
                    radarManager.reset();
                } else {
                    AviOnLogger.d(TAG, "No need to upload radar data to server");
                }
            } catch (Exception e) {
                if (!StringUtils.isNullOrEmpty(e.getMessage())) {
                    Log.e(TAG, e.getMessage());
                }
                if (queue.size() == 1) {
                    AviOnLogger.d(TAG, "Error tracking event: " + queue.peek().getEvent() + " - " + queue.peek().getData().toString());
                } else {
                    AviOnLogger.d(TAG, "Error tracking " + queue.size() + " events: ");
                }
                AviOnLogger.d(TAG, gson.toJson(getEvents()));
            } finally {
                // Runs on success and on failure, whether or not lock() was reached.
                unlockIfNeeded();
            }
        }
    }

    @Background(serial = "radar-track-event-executor")
    public void trackEvent(RadarEvent event) {
        AviOnLogger.d(TAG, "Track event " + event);
        // Each new event is appended, and the manager receives a snapshot of the whole queue. An
        // empty queue first takes back the events stored offline, so that snapshot keeps them.
        if (queue.isEmpty()) {
            queue.addAll(radarManager.getEvents().getEventsList());
        }
        RadarData data = new RadarData(event);
        queue.add(data);
        radarManager.update(getEvents());
    }

    @Background(serial = "radar-track-event-executor")
    public void trackEventAndResetBridgeInfo(RadarEvent event) {
        // On the TrackEventExecutor_ instance this trackEvent call is itself submitted as a new
        // serial task, so the event is queued after this task ends, with the info already reset.
        connectionInfo.reset();
        trackEvent(event);
    }

    @Override
    public void destroy() {
        super.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(statusChangedReceiver);
    }

    /**
     * A BACKGROUND status stores the events; any other status, including a missing extra that
     * reads as null, restores them.
     */
    private final BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AviOnLifecycleHandler.AppStatus status = (AviOnLifecycleHandler.AppStatus) intent.getSerializableExtra(AviOnLifecycleHandler.STATUS_EXTRA);
            if (AviOnLifecycleHandler.AppStatus.BACKGROUND.equals(status)) {
                AviOnLogger.i(TAG, "Storing events before going to background");
                // storeEvents is a serial background task, so the receiver returns without waiting
                // for the save.
                storeEvents();
            } else {
                AviOnLogger.i(TAG, "Restoring events when returning to foreground");
                restoreEvents();
            }
        }
    };

    private List<RadarData> getEvents() {
        // Copies the queue from oldest to newest, so the returned list is unaffected by later
        // queue changes.
        return Lists.newArrayList(queue.iterator());
    }

    @Background(serial = "radar-track-event-executor")
    protected void storeEvents() {
        // An empty queue writes nothing, so events saved by an earlier call are left as they were.
        if (!queue.isEmpty()) {
            Events events = new Events();
            events.setEventsList(getEvents());
            radarManager.saveEvents(events);
            AviOnLogger.i(TAG, queue.size() + " events saved offline");
            // Cleared after saving; restoreEvents or the next trackEvent loads them back from the
            // manager.
            queue.clear();
        }
    }

    @Background(serial = "radar-track-event-executor")
    protected void restoreEvents() {
        // Restored only into an empty queue: a queued event has already written the whole queue to
        // the manager, and a repeated foreground signal finds the restored events still queued.
        if (queue.isEmpty() && !radarManager.getEvents().isEmpty()) {
            queue.addAll(radarManager.getEvents().getEventsList());
            AviOnLogger.i(TAG, queue.size() + " events were restored and are now pending to upload");
        }
    }
}
