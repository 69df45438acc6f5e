/*
 * Supplies the list screen with the current location's items: RABs as returned, controllers sorted
 * by descending aviId, and both joined with RABs first. Without a current location, each list is
 * empty. It also fills in missing controller picture IDs and reports whether any controller needs
 * a firmware update, gated by the permissions manager.
 */
package com.alvafen.app.device.list;

import android.net.Uri;

import com.alvafen.app.PermissionsManager;
import com.alvafen.app.common.ViewModel;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Item;
import com.alvafen.util.PictureMapper;
import com.alvafen.util.StringUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class ControllersListFragmentViewModel extends ViewModel {

    private static String TAG = "ControllersListFragmentViewModel";

    @Bean
    protected PermissionsManager permissionsManager;

    public List<Item> getRabs() {
        return getCurrentLocation() != null ? getCurrentLocation().getItems(Item.Tag.RAB) : Lists.<Item>newArrayList();
    }

    public List<Item> getControllers() {
        if (getCurrentLocation() == null) {
            return Lists.newArrayList();
        }
        final List<Item> controllers = getCurrentLocation().getItems(Item.Tag.CONTROLLER);
        // Sorts in place, highest aviId first, so ids 3, 7, 5 become 7, 5, 3. Integer.compare
        // avoids the overflow that subtracting ids could cause.
        Collections.sort(controllers, new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                return Integer.compare(rhs.getAviId(), lhs.getAviId());
            }
        });
        return controllers;
    }


    /**
     * RABs come first, which matches the header positions the fragment assumes when it maps
     * clicks.
     */
    protected List<Item> getRabAndControllers() {
        List<Item> rabAndControllersList = Lists.newArrayList();
        rabAndControllersList.addAll(getRabs());
        rabAndControllersList.addAll(getControllers());
        return rabAndControllersList;
    }


    public void checkValidPictureID() {
        for (final Item item : getControllers()) {
            //Check for picture that has not been copied from storage to URI
            if (!StringUtils.isNullOrEmpty(item.getPictureURL()) && StringUtils.isNullOrEmpty(item.getPictureID())) {
                // Only controllers with a picture URL but no picture ID get one, taken from the
                // output file Uri for the item's identifier; a null Uri leaves the ID empty.
                final Uri pictureOutputUri = PictureMapper.getOutputPictureFileUri(item.getIdentifier());

                if (pictureOutputUri != null) {
                    item.setPictureID(pictureOutputUri.toString());
                }
            }
        }

    }

    public boolean hasPendingUpdates() {
        // Reads the location from the session directly. The result is false when upgrading is not
        // available or there is no location.
        if(permissionsManager.isDeviceUpgradingAvailable() && session.getCurrentLocation() != null) {
            for(Controller controller : session.getCurrentLocation().getControllers()) {
                // A controller counts only when both the update-available and needs-update flags
                // are set, and the first match ends the scan.
                if(controller.getHardwareDescriptor().isFirmwareUpdateAvailable() &&
                        controller.getHardwareDescriptor().isFirmwareNeedsUpdate()) {
                    return true;
                }
            }
        }

        return false;
    }
}
