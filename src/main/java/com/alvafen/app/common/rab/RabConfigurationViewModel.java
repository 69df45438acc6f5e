/*
 * Drives RAB WiFi setup over BLE through wizard steps. step1 pings the device, step2 asks it to
 * scan networks, and step3 sends the chosen network's SSID, channel, password and auth mode. Scan
 * results and status pushes arrive as events while the model is registered on its EventManager,
 * and each event is ignored unless it belongs to the current item. A timer re-reads the device
 * status if no push settles the outcome. A status response updates and saves the item, stops
 * listening and reports to the view through onStep3Finish. step3 and the scan event share a lock,
 * so a password entered before the scan completes is sent once it does.
 */
package com.alvafen.app.common.rab;

import android.content.Context;

import com.alvafen.app.ble.gateway.csr.command.parser.RabStatusResponseParser;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.RabStatusMessageResponse;
import com.alvafen.app.ble.response.Wifi;
import com.alvafen.app.ble.response.WifiScanMessageResponse;
import com.alvafen.app.ble.response.event.RabStatusPushEvent;
import com.alvafen.app.ble.response.event.WifiScanPushEvent;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.NewRabFirmwareVersionEvent;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.Rab;
import com.alvafen.domain.RemoteStatus;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class RabConfigurationViewModel extends ItemViewModel<Rab, RabConfigurationContext> implements Subscriber {
    private static final String TAG = RabConfigurationViewModel.class.getSimpleName();
    /**
     * Minimum password length for non-open networks, enforced by isValidPassword.
     */
    private static int passwordMinimunLength = 8;
    /**
     * Timer delays in milliseconds: 30000 (30 s) after the device reports CONNECTING, and 100000
     * (100 s) after a password is sent.
     */
    private static int wifiConfigurationConnectingTimeout = 30000;
    private static int wifiConfigurationTimeout = 100000;

    private EventManager eventManager = new EventManager();
    private Timer ssidConfigurationTimer;
    /**
     * Integer.MAX_VALUE means no network is selected; any other value indexes wifiList in its
     * strongest-first order, the same order as the names given to the view.
     */
    private int wifiSelectedIndex = Integer.MAX_VALUE;
    /**
     * Together with pendingPassword, coordinated under the instance lock in onEvent and step3.
     */
    private boolean scanCompleted;
    private String pendingPassword;
    private List<Wifi> wifiList;
    /**
     * Last status seen, used to tell a first CONNECTING report from a repeated one.
     */
    private RabStatusResponseParser.BLERabStatus  currentstatus = RabStatusResponseParser.BLERabStatus.OFFLINE;

    @RootContext
    protected Context context;

    public void start() {
        setWifiSelectedIndex(Integer.MAX_VALUE);
    }

    public void setWifiSelectedIndex(int wifiSelectedIndex) {
        this.wifiSelectedIndex = wifiSelectedIndex;
    }

    public int getWifiSelectedIndex() {
        return wifiSelectedIndex;
    }

    public boolean hasSelectedSSID(){
        return getWifiSelectedIndex()!= Integer.MAX_VALUE;
    }

    public String getSelectedSSID() {
        Wifi ssidData = getSSIDData();
        return ssidData!=null?ssidData.getName():null;
    }

    private Wifi getSSIDData() {
        // Null when nothing is selected or the scan list is missing or empty; otherwise the
        // selected index must lie within the list, since get throws for an out-of-range index.
        return hasSelectedSSID() && wifiList!=null && wifiList.size() > 0?wifiList.get(getWifiSelectedIndex()):null;
    }

    public Boolean isOpenWIFI(){
        Boolean defaultResult = false;
        Wifi ssidData = getSSIDData();
        // Compares the raw auth-mode number with OPEN's ordinal; with no selection the answer is
        // false.
        return ssidData!=null?ssidData.getAuthMode()== Rab.AuthenticationMethod.OPEN.ordinal():defaultResult;
    }

    public void onEvent(final WifiScanPushEvent event) {
        if (event.belongsTo(getItem())) {
            wifiList = ((WifiScanMessageResponse) event.getResponse()).getWifiList();

            // Reversing the ascending signal ordering puts the strongest first; e.g. signals -70,
            // -40, -55 become -40, -55, -70, so index 0 is the -40 network.
            Collections.sort(wifiList,new OrderingBySignalStrength().reverse());

            // Guava's transform returns a lazy view backed by the sorted list, so no names are
            // copied.
            List<String> wifiNames = Lists.transform(wifiList,new Function<Wifi, String>() {
                @Override
                public String apply(Wifi wifi) {
                    return wifi.getName();
                }
            });

            view.wifiListUpdated(wifiNames);

            // Shares the lock with step3: if the password arrived before the last scan batch, it
            // waits in pendingPassword and is sent here once isWifisCompleted reports true.
            synchronized (this) {
                scanCompleted = event.getResponse().isWifisCompleted();
                if(scanCompleted && pendingPassword!=null){
                    sendPassword(pendingPassword);
                }
            }
        }
    }

    private void wifiConfigurationSucceeded() {
        item.setSsid(getSelectedSSID());
        // Maps the raw auth-mode number back to the enum by ordinal, the inverse of the comparison
        // in isOpenWIFI; a network must still be selected.
        item.setAuthenticationMethod(Rab.AuthenticationMethod.values()[getSSIDData().getAuthMode()]);
        item.getHardwareDescriptor().setRemoteStatus(RemoteStatus.OFFLINE);
        eventManager.post(new NewRabFirmwareVersionEvent(getAviId()));
        view.onStep3Finish(true);
    }

    /**
     * Clears the stored network and resets auth to OPEN, so the saved item keeps no settings from
     * the failed attempt.
     */
    private void wifiConfigurationFailed() {
        item.setSsid(null);
        item.setAuthenticationMethod(Rab.AuthenticationMethod.OPEN);
        item.getHardwareDescriptor().setRemoteStatus(RemoteStatus.OFFLINE);
        currentstatus = RabStatusResponseParser.BLERabStatus.OFFLINE;
        view.onStep3Finish(false);
    }

    private void rabStatusUpdated(RabStatusMessageResponse response) {
        // Any status answer ends the pending timeout; CONNECTING restarts it below.
        cancelSSIDConfigurationTimeout();
        switch (response.status) {
            case ONLINE:
            case CONNECTED_TO_SERVER:
                wifiConfigurationSucceeded();
                currentstatus = response.status;
                break;
            case OFFLINE:
                wifiConfigurationFailed();
                currentstatus = RabStatusResponseParser.BLERabStatus.OFFLINE;
                break;
            case CONNECTING:
                // A first CONNECTING starts the 30 s wait; if the timer's readRabStatus still
                // returns CONNECTING, the repeat counts as failure. E.g. push CONNECTING, then 30
                // s later read CONNECTING: status becomes OFFLINE and step 3 fails.
                if(!currentstatus.equals(RabStatusResponseParser.BLERabStatus.CONNECTING)){
                    currentstatus = response.status;
                    waitSSIDConfiguration(true);
                }else{
                    currentstatus = RabStatusResponseParser.BLERabStatus.OFFLINE;
                    view.onStep3Finish(false);
                }
                break;
            case UNKNOWN:
                currentstatus = response.status;
                view.onStep3Finish(false);
                break;
        }

        // Runs for every status, CONNECTING included, so after CONNECTING the outcome comes only
        // from the timer's readRabStatus and not from pushes.
        save();
        stopListenEvents();
        ChangesListener.getInstance().notifyChanges(item);
        application.getChangesService().itemUpdated(item);
    }

    public void waitSSIDConfiguration(boolean connectingSignal) {
        // Only one timer is pending at a time; each call replaces it with a new Timer.
        cancelSSIDConfigurationTimeout();
        SSIDConfigurationTimeOutTask task = new SSIDConfigurationTimeOutTask();
        ssidConfigurationTimer = new Timer();
        // connectingSignal true gives 30000 ms and false gives 100000 ms; on expiry the task reads
        // the status on the timer's own thread.
        ssidConfigurationTimer.schedule(task, connectingSignal ? wifiConfigurationConnectingTimeout : wifiConfigurationTimeout);
    }

    public void cancelSSIDConfigurationTimeout() {
        if (ssidConfigurationTimer != null) {
            ssidConfigurationTimer.cancel();
            // purge drops cancelled tasks, and nulling the field makes a later cancel a no-op.
            ssidConfigurationTimer.purge();
            ssidConfigurationTimer = null;
        }
    }

    public void onEvent(RabStatusPushEvent event) {
        if (event.belongsTo(getItem())) {
            rabStatusUpdated((RabStatusMessageResponse) event.getResponse());
        }
    }

    private class SSIDConfigurationTimeOutTask extends TimerTask {
        @Override
        public void run() {
            // Polls the device instead of waiting for a push; the response goes through
            // rabStatusUpdated like a pushed status.
            readRabStatus();
        }
    }

    private HardwareDescriptor getHardwareDescriptor() {
        return getItem().getHardwareDescriptor();
    }

    @Background
    public void step1() {
        getBLEService().ping(getAviId(), new MessageResponseCallback<PingMessageResponse>() {
            @Override
            public void onMessageEnd(PingMessageResponse response, MessageResponseCode responseStatus) {
                boolean success = responseStatus.isSuccess();
                ((RabConfigurationContext) view).onStep1Finish(success);
            }
        });
    }

    @Background protected void ScanWifi(){
        // Reset before each scan so step3 defers the password until the new scan reports
        // completion.
        scanCompleted = false;
        getBLEService().scanWifi(getAviId(), new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode responseStatus) {
                boolean success = responseStatus.isSuccess();
                ((RabConfigurationContext) view).onStep2Finish(success);
                // Registers only after the device acknowledges the scan request; the results then
                // arrive as WifiScanPushEvent.
                if (responseStatus.isSuccess()) {
                    listenEvents();
                }

            }
        });
    }

    @Background
    public void step2() {
        ScanWifi();
    }

    public boolean isValidPassword(String password){
        // Open networks accept any password; otherwise at least 8 characters are needed, e.g. 7
        // fails and 8 passes. The password must be non-null unless the network is open.
        return isOpenWIFI() || password.length()>=passwordMinimunLength;
    }

    @Background protected void sendPassword(String password){
        // The 100 s timeout starts before the configure request, so a device that never answers
        // still leads to a status read.
        waitSSIDConfiguration(false);

        Wifi ssidData = getSSIDData();
        if(ssidData!=null) {
            // The network's number is what is passed as the channel.
            int channel = ssidData.getNumber();
            int authMode = ssidData.getAuthMode();
            AviOnLogger.i(TAG, "Connecting SSID: " + getSelectedSSID());
            getBLEService().configureRab(getAviId(), getSelectedSSID(), channel, password, authMode);
            listenEvents();
        }else{
            // With no selected network nothing is sent, and step 3 is reported as failed.
            stopListenEvents();
            view.onStep3Finish(false);
        }

        pendingPassword = null;
    }

    @Background
    public void step3(String password) {

        // The view is told configuration has started even when the password is deferred.
        view.configuringWifi();

        synchronized (this) {
            if(scanCompleted){
                sendPassword(password);
            }else{
                pendingPassword = password;
            }
        }
    }

    private void listenEvents() {
        eventManager.register(this);
    }

    public void readRabStatus() {
        getBLEService().readRabStatus(getAviId(), new MessageResponseCallback<RabStatusMessageResponse>() {
            @Override
            public void onMessageEnd(RabStatusMessageResponse response, MessageResponseCode responseStatus) {
                // A failed read reports step 3 as failed without touching or saving the item.
                if(responseStatus.isSuccess()) {
                    rabStatusUpdated(response);
                } else {
                    ((RabConfigurationContext) view).onStep3Finish(false);
                }
            }
        });
    }

    public void stopListenEvents() {
        eventManager.unregister(this);
    }

    private class OrderingBySignalStrength extends Ordering<Wifi> {
        @Override
        public int compare(Wifi wifi, Wifi other) {
            return com.google.common.primitives.Ints.compare(wifi.getSignal(), other.getSignal());
        }
    }

    /**
     * Same sentinel as start, so getSelectedSSID returns null afterwards.
     */
    public void unselectSSID() {
        wifiSelectedIndex = Integer.MAX_VALUE;
    }
}
