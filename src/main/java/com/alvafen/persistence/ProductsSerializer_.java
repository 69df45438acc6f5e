/*
 * Gives out one shared ProductsSerializer, created on the first request and holding the
 * application context.
 */
package com.alvafen.persistence;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductsSerializer_
    extends ProductsSerializer
{

    private Context context_;
    private static ProductsSerializer_ instance_;

    private ProductsSerializer_(Context context) {
        context_ = context;
    }

    public static ProductsSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            // The OnViewChangedNotifier is set to null during construction and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ProductsSerializer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
