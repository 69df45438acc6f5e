/*
 * Wires a view model's dependencies from a Context and moves two of its operations onto background
 * threads. Construction goes through getInstance_, which stores the context and calls init_ to
 * fill the inherited fields; rebind swaps the context and fills them all again.
 * addTestItemMinDelay and claim each queue a task that later calls the superclass method, so the
 * callers return at once. Errors from those tasks go to the thread's default uncaught exception
 * handler.
 */
package com.alvafen.app.device.add;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.persistence.ProductsManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class AddNewDeviceFragmentViewModel_<T extends Item & HardwareDescriptorable> extends AddNewDeviceFragmentViewModel<T> {

    private Context context_;

    private AddNewDeviceFragmentViewModel_(Context context) {
        this.context_ = context;
        init_();
    }

    public static <T extends Item & HardwareDescriptorable> AddNewDeviceFragmentViewModel_<T> getInstance_(Context context) {
        return new AddNewDeviceFragmentViewModel_<>(context);
    }

    /**
     * Fills the inherited fields each time it runs, so rebind refreshes every dependency from the
     * new context, not only the context field.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        productsManager = ProductsManager_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void addTestItemMinDelay(final int uuidFirst) {
        // The task waits 500 ms before calling the superclass method; claim below uses no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {
            @Override
            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.addTestItemMinDelay(uuidFirst);
                } catch (Throwable throwable) {
                    // Anything thrown on the background thread is passed to the default handler,
                    // so it is treated like an uncaught crash instead of being lost.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void claim() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.claim();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

}
