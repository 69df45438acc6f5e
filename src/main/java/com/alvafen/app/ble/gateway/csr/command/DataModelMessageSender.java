/*
 * Logs an outgoing CSRMessage body in hex, records its target id through FabricCustomKeys, and
 * passes the message to DataSender on the main thread.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.util.DataUtils;
import com.alvafen.util.FabricCustomKeys;
import com.calterex.csrmesh2.DataSender;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class DataModelMessageSender
        implements MessageSender
{


    private static final String TAG = "DataModelMessageSender";



    @UiThread
    @Override
    public void send(CSRMessage message) {
        AviOnLogger.i(TAG, "Send message to device " + message.getTargetId() + ": " + DataUtils.bytesToHex(message.getBody()));

        FabricCustomKeys.setDeviceID(message.getTargetId());

        // The third argument is true only for CSRDataStreamMessage instances, so stream messages
        // reach DataSender flagged as such.
        DataSender.sendData(message.getTargetId(),
                            message.getBody(),
                            message instanceof CSRDataStreamMessage);
    }
}
