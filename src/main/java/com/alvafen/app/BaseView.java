/*
 * Minimal view contract: terminate itself and show an error string.
 */
package com.alvafen.app;

public interface BaseView {

    void terminate();

    void showError(String error);

}
