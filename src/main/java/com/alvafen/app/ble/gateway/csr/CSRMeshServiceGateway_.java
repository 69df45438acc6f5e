/*
 * Lazily builds a single gateway instance bound to the application context, so every caller shares
 * one object however many contexts call in. Its collaborators come from their own singleton
 * factories, and afterInject runs last, once every injected field is set.
 */
package com.alvafen.app.ble.gateway.csr;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver_;
import com.alvafen.app.ble.gateway.csr.command.CSRMessageManager_;
import com.alvafen.radar.TrackEventExecutor_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CSRMeshServiceGateway_
        extends CSRMeshServiceGateway
{

    private Context context_;
    private static CSRMeshServiceGateway_ instance_;

    private CSRMeshServiceGateway_(Context context) {
        context_ = context;
    }

    public static CSRMeshServiceGateway_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is detached while the instance is built and put
            // back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CSRMeshServiceGateway_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        messageManager = CSRMessageManager_.getInstance_(context_);
        session = AviOnSession_.getInstance_(context_);
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
        bleIssuesSolver = BLEIssuesSolver_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        context = context_;
        afterInject();
    }

}
