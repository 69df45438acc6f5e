/*
 * Subclass that wires FirmwareManager's dependencies from a Context and runs checkFirmware on a
 * background executor. Each getInstance_ call builds a new instance. rebind swaps the context and
 * re-creates every dependency, including a new REST client.
 */
package com.alvafen.persistence;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;

public final class FirmwareManager_
    extends FirmwareManager
{

    private Context context_;

    private FirmwareManager_(Context context) {
        context_ = context;
        init_();
    }

    public static FirmwareManager_ getInstance_(Context context) {
        return new FirmwareManager_(context);
    }

    /**
     * Fills the superclass's injected fields; this must run before any method that uses them.
     */
    private void init_() {
        authInterceptor = MyAuthInterceptor_.getInstance_(context_);
        aviOnSession = AviOnSession_.getInstance_(context_);
        permissionsHelper = PermissionsHelper_.getInstance_(context_);
        context = context_;
        myRestClient = new RestAPI_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void checkFirmware() {
        // Submits the superclass body with zero delay, so this call returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                                       @Override
                                       public void execute() {
                                           try {
                                               FirmwareManager_.super.checkFirmware();
                                           } catch (final Throwable e) {
                                               // Any throwable is handed to the default
                                               // uncaught-exception handler instead of being lost
                                               // on the executor thread.
                                               Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                                           }
                                       }
        });
    }

}
