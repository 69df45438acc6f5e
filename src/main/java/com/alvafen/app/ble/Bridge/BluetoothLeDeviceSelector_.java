/*
 * Provides the single BluetoothLeDeviceSelector instance. getInstance_ creates it once with the
 * application context, and init_ takes the TrackEventExecutor from that class's own single
 * instance and sets the context. No after-injection step runs for this class.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

import com.alvafen.radar.TrackEventExecutor_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BluetoothLeDeviceSelector_ extends BluetoothLeDeviceSelector {
    
    private Context context_;
    
    private static BluetoothLeDeviceSelector_ instance_;
    
    private BluetoothLeDeviceSelector_(Context context) {
        context_ = context;
    }
    
    public static BluetoothLeDeviceSelector_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new BluetoothLeDeviceSelector_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }
    
    private void init_() {
        // Set before the instance is returned, since increaseTryCounter reads it.
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
        context = context_;
    }
    
}
