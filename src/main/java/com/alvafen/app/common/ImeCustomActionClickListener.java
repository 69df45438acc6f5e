/*
 * Listener whose single method, onImeActionClick, takes no arguments and returns nothing.
 */
package com.alvafen.app.common;

public interface ImeCustomActionClickListener {
    void onImeActionClick();
}
