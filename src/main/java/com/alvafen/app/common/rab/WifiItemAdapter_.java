/*
 * Each getInstance_ call makes a new adapter rather than a shared one; init_ copies the stored
 * context into the inherited context field, and rebind repeats that for a new context.
 */
package com.alvafen.app.common.rab;

import android.content.Context;

public final class WifiItemAdapter_
        extends WifiItemAdapter {

    private Context context_;

    private WifiItemAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static WifiItemAdapter_ getInstance_(Context context) {
        return new WifiItemAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
