/*
 * Subclass of PhoneCodeAdapter that supplies its context field. getInstance_ builds a new adapter
 * on each call, and rebind swaps in another context.
 */
package com.alvafen.app.validation;

import android.content.Context;

public final class PhoneCodeAdapter_ extends PhoneCodeAdapter {

    private Context context_;

    private PhoneCodeAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static PhoneCodeAdapter_ getInstance_(Context context) {
        return new PhoneCodeAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
