/*
 * Creates the adapter with its context set; rebind points an existing instance at a new context.
 */
package com.alvafen.app.device.add;

import android.content.Context;

public final class AddNewDeviceAdapter_
    extends AddNewDeviceAdapter
{

    private Context context_;

    private AddNewDeviceAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static AddNewDeviceAdapter_ getInstance_(Context context) {
        // Returns a new adapter on every call, so callers do not share one instance.
        return new AddNewDeviceAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
