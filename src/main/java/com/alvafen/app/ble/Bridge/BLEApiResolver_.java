/*
 * Concrete resolver that stores the given context, copies it into the injected context field and
 * runs init; getInstance_ builds a new instance per call.
 */
package com.alvafen.app.ble.Bridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class BLEApiResolver_
        extends BLEApiResolver {

    private Context context_;

    private BLEApiResolver_(Context context) {
        context_ = context;
        init_();
    }

    public static BLEApiResolver_ getInstance_(Context context) {
        return (new BLEApiResolver_(context));
    }

    private void init_() {
        context = context_;
        init();
    }

    /**
     * Replaces the context and repeats Bluetooth setup.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
