/*
 * Subclass of DiagnoseTool holding an Android Context, created by getInstance_ and pointed at
 * another Context through rebind.
 */
package com.alvafen.app.common;

import android.content.Context;

public final class DiagnoseTool_
        extends DiagnoseTool
{

    private Context context_;

    private DiagnoseTool_(Context context) {
        context_ = context;
        init_();
    }

    public static DiagnoseTool_ getInstance_(Context context) {
        return new DiagnoseTool_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
