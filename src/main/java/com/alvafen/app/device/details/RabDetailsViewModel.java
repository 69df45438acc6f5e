/*
 * Shows one Rab item on a detail screen and keeps its device info current over BLE. After
 * initialisation it sends a ping and an IP read; any reply whose code is not FAIL makes the
 * attached view redraw its info section, and the IP reply is first stored in the item's hardware
 * descriptor. The getters read name, firmware, MAC, IP, SSID, configured and online state straight
 * from the item. setView must be called before initialisation or any BLE reply, because both paths
 * call the view without a null check.
 */
package com.alvafen.app.device.details;

import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.Rab;

import org.androidannotations.annotations.EBean;

@EBean
public class RabDetailsViewModel extends ItemViewModel<Rab, ViewModelContext> {

    /**
     * Set through setView; doAfterInit, changePicture and both BLE callbacks call this without a
     * null check.
     */
    private RabDetailsView view;

    public void setView(RabDetailsView view) {
        this.view = view;
    }

    @Override
    protected RabDetailsView getView() {
        return view;
    }

    public String getLocationName() {
        return item.getLocation().getName();
    }

    @Override
    public void changePicture(String imageServerID) {
        super.changePicture(imageServerID);
        view.refresh();
    }

    public HardwareDescriptor getHardwareDescriptor() {
        return getItem().getHardwareDescriptor();
    }

    public String getDeviceVersion() {
        return getHardwareDescriptor().getAvionFirmware();
    }

    public String getDeviceMAC() {
        return getHardwareDescriptor().getFormattedMacAddress();
    }

    public String getIp() {
        return getHardwareDescriptor().getIp();
    }

    @Override
    protected void doAfterInit() {
        super.doAfterInit();
        // fetchInfo only starts asynchronous requests, so this refresh draws the data the item
        // already holds, and the replies arrive later through refreshInfo.
        fetchInfo();
        view.refresh();
    }

    public void fetchInfo() {
        // Only the response code matters for the ping; the body is passed on but processPingInfo
        // ignores it.
        getBLEService().ping(getAviId(), new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                processPingInfo(response, responseCode);
            }
        });
        // The IP read is sent without waiting for the ping reply, so both requests are in flight
        // together and their replies can arrive in either order.
        fetchIp();
    }

    private void fetchIp() {
        getBLEService().readIP(item, new MessageResponseCallback<RabIPMessageResponse>() {

            @Override
            public void onMessageEnd(RabIPMessageResponse response, MessageResponseCode responseCode) {
                // Every code other than FAIL counts as success, and the response is then read
                // without a null check.
                if (!MessageResponseCode.FAIL.equals(responseCode)) {
                    Rab rab = item;
                    HardwareDescriptor descriptor = rab.getHardwareDescriptor();
                    // Writes into the descriptor object the item holds, which is where getIp reads
                    // the address back from.
                    descriptor.updateIp(response.getIp());
                    view.refreshInfo();
                }
            }
        });
    }

    @Override
    public boolean processPingInfo(MessageResponse response, MessageResponseCode responseCode) {
        // Returns true and refreshes the view for any code but FAIL; on FAIL it returns false and
        // leaves the view alone.
        if (!MessageResponseCode.FAIL.equals(responseCode)) {
            view.refreshInfo();
            return true;
        }
        return false;
    }

    public String getSSID() {
        return item.getSsid();
    }

    public Boolean isConfigured() {
        return item.isConfigured();
    }

    public Boolean isOnline() {
        return item.getHardwareDescriptor().isOnline();
    }

    @Override
    public void changeName(String name) {
        super.changeName(name);
        // After the rename the item is reported to the changes service, so the new name is tracked
        // beyond this screen.
        application.getChangesService().itemUpdated(getItem());
    }
}
