/*
 * Callbacks for devices being added or removed and for groups being removed.
 */
package com.alvafen.domain;

public interface UserObserver {
    void onDeviceRemoved(Device device);
    void onGroupRemoved(Group group);
    void onDeviceAdded(Device device);
}
