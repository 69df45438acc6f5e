/*
 * Subclass of HardwareDescriptorUtils holding an Android Context, created by getInstance_ and
 * pointed at another Context through rebind.
 */
package com.alvafen.app.common;

import android.content.Context;

public final class HardwareDescriptorUtils_
        extends HardwareDescriptorUtils
{

    private Context context_;

    private HardwareDescriptorUtils_(Context context) {
        context_ = context;
        init_();
    }

    public static HardwareDescriptorUtils_ getInstance_(Context context) {
        return new HardwareDescriptorUtils_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
