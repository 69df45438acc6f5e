/*
 * Fills the service's bean fields before its creation logic runs, and offers a builder for intents
 * that start it. onCreate runs init_ first and then hands over to BluetoothLeService.onCreate.
 */
package com.alvafen.app.ble;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.ble.Bridge.BridgeController_;
import com.alvafen.app.ble.gateway.NullMeshServiceGateway_;
import com.alvafen.app.ble.gateway.rab.RabGateway_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

/**
 * Generated subclass of the @EService BluetoothLeService: the manifest names this class. Its beans
 * are injected in onCreate, before initializeGateway registers the service with the application.
 */
public final class BluetoothLeService_
    extends BluetoothLeService
{

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    /**
     * initializeGateway is called last, once session, bridgeController and both gateway fields are
     * assigned, so it can use any of them.
     */
    private void init_() {
        session = AviOnSession_.getInstance_(this);
        bridgeController = BridgeController_.getInstance_(this);
        mRabGateway = RabGateway_.getInstance_(this);
        mNullMeshServiceGateway = NullMeshServiceGateway_.getInstance_(this);
        initializeGateway();
    }

    public static BluetoothLeService_.IntentBuilder_ intent(Context context) {
        return new BluetoothLeService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<BluetoothLeService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            // The intent targets this subclass, the class the manifest names.
            super(context, BluetoothLeService_.class);
        }
    }
}
