/*
 * Subclass that builds a TourAdapter from a Context, with a new instance on each getInstance_
 * call. rebind only replaces the stored context, because init_ wires nothing; the parent's
 * inflater and Glide context keep the constructor's context.
 */
package com.alvafen.app.tour;

import android.content.Context;

public final class TourAdapter_
    extends TourAdapter
{

    private Context context_;

    private TourAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static TourAdapter_ getInstance_(Context context) {
        return new TourAdapter_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
