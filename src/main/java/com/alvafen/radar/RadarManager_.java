/*
 * Creates a new RadarManager_ on every getInstance_ call, holding the given context; rebind swaps
 * that context and reruns init_, whose body is empty.
 */
package com.alvafen.radar;

import android.content.Context;

public final class RadarManager_
        extends RadarManager {

    private Context context_;

    private RadarManager_(Context context) {
        context_ = context;

        init_();
    }

    public static RadarManager_ getInstance_(Context context) {
        return new RadarManager_(context);
    }

    public void rebind(Context context) {
        context_ = context;

        init_();
    }

    private void init_() {
    }

}
