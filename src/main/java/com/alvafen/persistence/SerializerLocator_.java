/*
 * Creates a new SerializerLocator with the given context on every request, so it is not shared;
 * rebind swaps the context and runs init_ again.
 */
package com.alvafen.persistence;

import android.content.Context;

public final class SerializerLocator_
    extends SerializerLocator
{

    private Context context_;

    private SerializerLocator_(Context context) {
        context_ = context;
        init_();
    }

    public static SerializerLocator_ getInstance_(Context context) {
        return new SerializerLocator_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
