/*
 * Creates PresetManager instances bound to a Context. getInstance_ returns a new object on every
 * call, rebind swaps the stored Context, and both run the empty init_.
 */
package com.alvafen.app.common;

import android.content.Context;

public final class PresetManager_
    extends PresetManager
{

    private Context context;

    private PresetManager_(Context context) {
        this.context = context;
        init_();
    }

    public static PresetManager_ getInstance_(Context context) {
        return new PresetManager_(context);
    }

    public void rebind(Context context) {
        this.context = context;
        init_();
    }

    private void init_() {
    }

}
