package com.alvafen.domain;

/**
 * Marker type: Item implements it, and observers receive it.
 */
public interface ItemStateObservable {

}
