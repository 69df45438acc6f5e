/*
 * Makes the details view model usable from a Context: getInstance_ creates it and init_ fills the
 * inherited collaborators, and rebind swaps the Context and fills them again. The four background
 * actions are overridden to queue the superclass method on BackgroundExecutor, so the caller
 * returns at once and the work runs off the calling thread.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.device.details.OperableItemDetailsView;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.domain.OperableItem;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class OperableItemDetailsViewModel_<T extends OperableItem, V extends OperableItemDetailsView>
        extends OperableItemDetailsViewModel<T, V>
{

    /**
     * Context used to resolve the collaborators; rebind replaces it.
     */
    private Context context_;

    private OperableItemDetailsViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static <T extends OperableItem, V extends OperableItemDetailsView> OperableItemDetailsViewModel_<T, V> getInstance_(Context context) {
        return new OperableItemDetailsViewModel_<T, V>(context);
    }

    /**
     * Each collaborator is fetched from the Context, plus favoriteManager and
     * scheduleAndScenesHelper, which this subclass adds over OperableItemViewModel_.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        favoriteManager = FavoriteManager_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_);
    }

    /**
     * Resolves every collaborator again for a new Context; existing item and scene state stay as
     * they are.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public void addFavorite() {
        // Queues the superclass call with no delay, so any state it reads, such as item, is read
        // when the task runs.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    OperableItemDetailsViewModel_.super.addFavorite();
                } catch (Throwable e) {
                    // Errors from the background work go to the default uncaught-exception handler
                    // and are not lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void removeFavorite() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    OperableItemDetailsViewModel_.super.removeFavorite();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void removeScene() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    OperableItemDetailsViewModel_.super.removeScene();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void removeGroup(final boolean removeFromMesh) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    // removeFromMesh is final so that the queued task can capture it.
                    OperableItemDetailsViewModel_.super.removeGroup(removeFromMesh);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
