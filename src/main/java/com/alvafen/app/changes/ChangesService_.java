/*
 * Hands each operation overridden here to BackgroundExecutor as a task with no delay, which calls
 * the ChangesService method on a pool thread, so the caller returns before the work runs. Sync,
 * log and radar sends, location purges, and schedule, countdown and model updates are tagged
 * CANCELABLE, so they can be cancelled together through BackgroundExecutor.cancelAll. startSync,
 * the location and item notifications, picture downloads and device commands such as power, dim,
 * colour, scene and candlelight are submitted with an empty id instead. A Throwable from a wrapped
 * call reaches the default uncaught-exception handler.
 */
package com.alvafen.app.changes;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.dimming.RemoteResponseListener_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.CreateUserResponse;

import java.util.List;
import java.util.Set;

import org.androidannotations.api.BackgroundExecutor;

/**
 * The service as the manifest names it: beans are wired before ChangesService.onCreate, and each
 * background method runs on the background executor (the cancelable ones under CANCELABLE).
 */
public final class ChangesService_
    extends ChangesService
{

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    /**
     * Only assigns the seven bean fields; no further setup method is called from here.
     */
    private void init_() {
        changesExecutor = ChangesExecutor_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        session = AviOnSession_.getInstance_(this);
        productsManager = ProductsManager_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        locationsManager = LocationsManager_.getInstance_(this);
        listener = RemoteResponseListener_.getInstance_(this);
    }

    /**
     * startSync is not tagged with CANCELABLE, so a cancel by that id does not target it, while
     * updateChanges and getChanges are targeted.
     */
    @Override
    public void startSync() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.startSync();
                } catch (Throwable e) {
                    // The caller has already returned, so the Throwable goes to the default
                    // handler on the pool thread instead of being rethrown.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Tagged CANCELABLE: a cancel by that id before the task starts keeps super.updateChanges from
     * running at all.
     */
    @Override
    public void updateChanges() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.updateChanges();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * sendLogData and sendRadarData share the CANCELABLE id, so one cancel call covers both.
     */
    @Override
    public void sendLogData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.sendLogData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void sendRadarData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.sendRadarData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * getChanges is cancelable like updateChanges, and since it has no delay it starts as soon as
     * a pool thread is free.
     */
    @Override
    public void getChanges() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.getChanges();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The Location reference is captured rather than copied, so super.purgeLocation sees the
     * object as it stands when the task runs.
     */
    @Override
    public void purgeLocation(final Location location) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.purgeLocation(location);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * locationUpdated and the item notifications below carry no CANCELABLE id, so a cancel by that
     * id leaves them to run.
     */
    @Override
    public void locationUpdated(final Location location) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.locationUpdated(location);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void itemCreated(final Item item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.itemCreated(item);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The same Item object is handed on, so edits made to it after this call but before the task
     * runs reach super.itemUpdated.
     */
    @Override
    public void itemUpdated(final Item item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.itemUpdated(item);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void itemDeleted(final Item item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.itemDeleted(item);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Takes a HardwareDescriptorable rather than an Item, and likewise runs without the CANCELABLE
     * id.
     */
    @Override
    public void itemVersionUpdated(final HardwareDescriptorable item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.itemVersionUpdated(item);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Both sets and the keepSchedules flag are captured as passed. The sets are the caller's own
     * objects, so changing them before the task runs changes what super.associateSchedules
     * receives.
     */
    @Override
    public void associateSchedules(final OperableItem operableItem, final Set<OperableItem> newAffectedItems, final Set<OperableItem> newAffectedGroupItems, final boolean keepSchedules) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.associateSchedules(operableItem, newAffectedItems, newAffectedGroupItems, keepSchedules);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Schedule creation, update and deletion are all tagged CANCELABLE.
     */
    @Override
    public void scheduleCreate(final Schedule schedule) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.scheduleCreate(schedule);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void scheduleUpdate(final Schedule schedule) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.scheduleUpdate(schedule);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The callback is not invoked here; it is handed to super.scheduleDelete on the pool thread,
     * so whatever that method does with it happens off the caller's thread.
     */
    @Override
    public void scheduleDelete(final Schedule schedule, final Location location, final ChangesResponseCallback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.scheduleDelete(schedule, location, callback);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Countdown creation and deletion are cancelable, like the schedule changes.
     */
    @Override
    public void countdownCreate(final OperableItem operableItem) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.countdownCreate(operableItem);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void countdownDelete(final OperableItem operableItem) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.countdownDelete(operableItem);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The two updateModel overloads differ only in the response type, CreateSessionResponse or
     * CreateUserResponse, and both run under CANCELABLE.
     */
    @Override
    public void updateModel(final CreateSessionResponse response, final String email) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.updateModel(response, email);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void updateModel(final CreateUserResponse response, final String email) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(CANCELABLE, 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.updateModel(response, email);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Calls to downloadPictures from inside ChangesService dispatch to this override, so they too
     * return before the work starts.
     */
    @Override
    protected void downloadPictures() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.downloadPictures();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Device commands such as this one carry no CANCELABLE id, so cancelling sync work does not
     * drop a pending power change.
     */
    @Override
    public void powerOperableItem(final OperableItem operableItem) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.powerOperableItem(operableItem);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The SceneAction value is captured with the item and applied only when the task runs.
     */
    @Override
    public void sceneChangeAction(final OperableItem operableItem, final BluetoothLeService.SceneAction sceneAction) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.sceneChangeAction(operableItem, sceneAction);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Like power, dimming runs on a pool thread with no delay and without the CANCELABLE id.
     */
    @Override
    public void dimOperableItem(final OperableItem operableItem) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.dimOperableItem(operableItem);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The type string and value list are passed on unchanged. The list is the caller's object, so
     * changes made to it before the task runs are seen by the superclass.
     */
    @Override
    public void colorOperableItem(final OperableItem operableItem, final String type, final List<Integer> values) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.colorOperableItem(operableItem, type, values);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The rgb list is captured by reference, as in colorOperableItem.
     */
    @Override
    public void candlelight(final OperableItem operableItem, final List<Integer> rgb) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.candlelight(operableItem, rgb);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
