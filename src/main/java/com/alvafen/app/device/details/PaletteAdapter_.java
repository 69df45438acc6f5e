/*
 * Supplies PaletteAdapter with its context and session. getInstance_ builds a new adapter on each
 * call, and rebind swaps the context and fetches the session again.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

public final class PaletteAdapter_ extends PaletteAdapter {


    private Context context_;

    private PaletteAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static PaletteAdapter_ getInstance_(Context context) {
        return new PaletteAdapter_(context);
    }

    private void init_() {
        session = AviOnSession_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
