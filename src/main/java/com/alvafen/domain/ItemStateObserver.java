package com.alvafen.domain;

public interface ItemStateObserver {
    /**
     * Called by Item.notifyStateChange, with that item as the argument.
     */
    void onStateChanged(ItemStateObservable observed);
}
