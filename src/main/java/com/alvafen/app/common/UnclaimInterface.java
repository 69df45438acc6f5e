/*
 * Callbacks through which the unclaim process reports its stages and results to its owner.
 */
package com.alvafen.app.common;

public interface UnclaimInterface {
    void onDeviceUnclaimProcess();
    void onBatteryDeviceUnclaimProcess();
    void onItemNotFound();
    void onUnClaimCompleted();
    void onUnClaimFail();
    void askForForceRemove();
}
