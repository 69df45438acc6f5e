/*
 * Builds a single RabGateway_ on the first getInstance_ call, bound to the application context,
 * and fills in the application and session fields that RabGateway's methods depend on.
 */
package com.alvafen.app.ble.gateway.rab;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RabGateway_
    extends RabGateway
{

    private static RabGateway_ instance_;
    private Context context;

    private RabGateway_(Context context) {
        this.context = context;
    }

    public static RabGateway_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current notifier is set aside while the instance is built and restored
            // afterwards, so construction reports to no notifier that happened to be active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RabGateway_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context);
    }

}
