/*
 * Lazily creates the single handler on an application context and fills appDataManager and
 * appDataCollector from their singletons. No delegate is set here, so callers still need
 * setHandler.
 */
package com.alvafen.app;

import android.content.Context;

import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.app.rating.AppDataManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AviOnUncaughtHandler_
        extends AviOnUncaughtHandler
{

    private Context context_;

    private static AviOnUncaughtHandler_ instance_;

    private AviOnUncaughtHandler_(Context context) {
        context_ = context;
    }

    public static AviOnUncaughtHandler_ getInstance_(Context context_) {
        if (instance_ == null) {
            // Swaps out and restores the view-change notifier around construction.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AviOnUncaughtHandler_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        appDataManager = AppDataManager_.getInstance_(context_);
        appDataCollector = AppDataCollector_.getInstance_(context_);
    }

}
