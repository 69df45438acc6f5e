/*
 * Receives whether an asynchronous picture load succeeded or failed.
 */
package com.alvafen.util;

public interface PictureMapperListener {
    void onLoadComplete();
    void onLoadError();
}
