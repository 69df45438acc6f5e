/*
 * Supplies TestMessageAdapter with its context; getInstance_ always creates a new instance, and
 * rebind swaps in another context.
 */
package com.alvafen.app.device.test;

import android.content.Context;

public final class TestMessageAdapter_
    extends TestMessageAdapter
{

    private Context injectedContext;

    private TestMessageAdapter_(Context context) {
        injectedContext = context;
        init_();
    }

    public static TestMessageAdapter_ getInstance_(Context context) {
        return new TestMessageAdapter_(context);
    }

    private void init_() {
        context = injectedContext;
    }

    /**
     * Replaces the context that new rows are built from; existing rows are untouched.
     */
    public void rebind(Context context) {
        injectedContext = context;
        init_();
    }

}
