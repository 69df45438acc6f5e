/*
 * Callbacks through which OTA code reports connection, bonding, OTA phase, progress and values
 * read from the device. Here, ConnectionHandler passes raw codes to onConnectionStateUpdate (2
 * connected, 3 disconnected, -1 unknown services) and to onBondStateUpdate, and calls
 * onOtauStarted.
 */
package com.alvafen.app.ota;

public interface IOtaMessageListener {

    public void onConnectionStateUpdate(int msgId);

    public void onBondStateUpdate(int msgId);

    public void onOtaStateUpdate(State.OtaState otaState);

    public void onOtaProgressUpdate(int xChunk, int xMaxChunk, int percent);

    public void onCsrOtaVersionUpdate(String version);

    public void onIdentityRootUpdate(String root);

    public void onEncryptionRootUpdate(String root);

    public void onBtAddressUpdate(String btaddress);

    public void onOtaMessageUpdate(int msg);

    public void onCrystalTrimUpdate(int msg);

    public void onCsBlockData(byte[] buffer);

    public void onOtaTransferControlStatus(short status);

    public void onSoftwareVersionUpdate(String version);

    public void onBootloaderVersionUpdate(String version);

    public void onApplicationVersionUpdate(String version);

    public void onOtauStarted();

    public void onOtauEnabled(boolean enabled);

}
