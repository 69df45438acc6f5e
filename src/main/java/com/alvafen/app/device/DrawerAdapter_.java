/*
 * Supplies DrawerAdapter with its context: getInstance_ returns a new adapter on each call, and
 * rebind swaps the context afterwards.
 */
package com.alvafen.app.device;

import android.content.Context;

public final class DrawerAdapter_
    extends DrawerAdapter
{

    private Context context_;

    private DrawerAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static DrawerAdapter_ getInstance_(Context context) {
        return new DrawerAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
