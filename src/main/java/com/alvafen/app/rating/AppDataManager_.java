/*
 * Creates a new AppDataManager on each getInstance_ call. init_ is empty, so construction and
 * rebind only store the context.
 */
package com.alvafen.app.rating;

import android.content.Context;

public final class AppDataManager_
    extends AppDataManager
{

    private Context context_;

    private AppDataManager_(Context context) {
        context_ = context;
        init_();
    }

    public static AppDataManager_ getInstance_(Context context) {
        return new AppDataManager_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
