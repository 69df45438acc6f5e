/*
 * Subclass of ChangeErrorParser that holds a Context; rebind swaps that Context, and init_ injects
 * nothing.
 */
package com.alvafen.app.changes;

import android.content.Context;

public final class ChangeErrorParser_
    extends ChangeErrorParser
{

    private Context context;

    private ChangeErrorParser_(Context context) {
        this.context = context;
        init_();
    }

    /**
     * Not cached: every call returns a new parser.
     */
    public static ChangeErrorParser_ getInstance_(Context context) {
        return new ChangeErrorParser_(context);
    }

    public void rebind(Context context) {
        this.context = context;
        init_();
    }

    private void init_() {
    }

}
