/*
 * Receives the result code once a server call about changes finishes.
 */
package com.alvafen.app.changes;

public interface ChangesResponseCallback {
    public void onServerCallEnd(ChangesResponseCode result);
}
