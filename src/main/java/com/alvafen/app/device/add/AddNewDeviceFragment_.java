/*
 * Fragment subclass that supplies the base fragment's dependencies, binds its views and moves
 * calls onto the right threads. onCreate assigns the view model, adapter, REST client and helpers
 * before the base onCreate runs. After the view is created, the notifier calls onViewChanged,
 * which finds the list, empty, finding, retry and help views and then calls afterViews. Overridden
 * UI methods post their work to the main thread, and incrementErrorCount runs in the background.
 * onDestroyView clears every view reference, so it must be bound again on the next view creation.
 */
package com.alvafen.app.device.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.app.rating.AppDataManager_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AddNewDeviceFragment_ extends AddNewDeviceFragment implements HasViews, OnViewChangedListener {

    /**
     * Holds only this fragment as a listener, so view binding for this fragment never triggers
     * other objects.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Set in onCreateView and cleared in onDestroyView; view lookups return null whenever it is
     * null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in only while init_ runs, so the listener registration
        // inside init_ reaches this fragment's notifier; the previous one is restored afterwards.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView, every lookup gives null instead of throwing.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view fields after the base teardown lets the old hierarchy be released;
        // onViewChanged assigns them again when a new view is created.
        contentView_ = null;
        list = null;
        empty = null;
        finding = null;
        retry = null;
        help = null;
    }

    /**
     * Called from onCreate before the base onCreate, so every dependency field is set by the time
     * the base class uses it.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        viewModel = AddNewDeviceFragmentViewModel_.getInstance_(getActivity());
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        addNewDeviceAdapter = AddNewDeviceAdapter_.getInstance_(getActivity());
        authInterceptor = MyAuthInterceptor_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity());
        appDataCollector = AppDataCollector_.getInstance_(getActivity());
        appDataManager = AppDataManager_.getInstance_(getActivity());
        myRestClient = new RestAPI_(getActivity());
        // Runs last, after every dependency field above has been assigned.
        initAuth();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This triggers onViewChanged below, which binds the view fields and then calls
        // afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        list = ((ListView) hasViews.internalFindViewById(android.R.id.list));
        empty = hasViews.internalFindViewById(R.id.empty);
        finding = hasViews.internalFindViewById(R.id.finding);
        retry = hasViews.internalFindViewById(R.id.retry);
        help = ((TextView) hasViews.internalFindViewById(R.id.help));
        // Called only after all five view fields are assigned.
        afterViews();
    }

    @Override
    void showMessage(final String message) {
        // The base method runs on the main thread, so this may be called from any thread.
        UiThreadExecutor.runTask("",
                new Runnable() {
                    @Override
                    public void run() {
                        AddNewDeviceFragment_.super.showMessage(message);
                    }
                }, 0L);
    }

    @Override
    void publishProgress(final boolean isLoading, final OverlayDialogHelper.DialogCallback stopCallback) {
        UiThreadExecutor.runTask("",
                new Runnable() {
                    @Override
                    public void run() {
                        AddNewDeviceFragment_.super.publishProgress(isLoading, stopCallback);
                    }
                }, 0L);
    }

    @Override
    protected void incrementErrorCount() {
        // Runs the base method on a background thread; anything it throws goes to the default
        // uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AddNewDeviceFragment_.super.incrementErrorCount();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void onScanFinishWithoutItems() {
        // The following callbacks are each posted to the main thread before the base method runs,
        // so a background task can report through them.
        UiThreadExecutor.runTask("",
                new Runnable() {
                    @Override
                    public void run() {
                        AddNewDeviceFragment_.super.onScanFinishWithoutItems();
                    }
                }, 0L);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("",
                new Runnable() {
                    @Override
                    public void run() {
                        AddNewDeviceFragment_.super.refresh();
                    }
                }, 0L);
    }

    @Override
    public void updatePosition() {
        UiThreadExecutor.runTask("",
                new Runnable() {
                    @Override
                    public void run() {
                        AddNewDeviceFragment_.super.updatePosition();
                    }
                }, 0L);
    }

    @Override
    public void onError(final int code) {
        UiThreadExecutor.runTask("",
                new Runnable() {
                    @Override
                    public void run() {
                        AddNewDeviceFragment_.super.onError(code);
                    }
                }, 0L);
    }

    @Override
    public void onNoAviIdAvailable() {
        UiThreadExecutor.runTask("",
                new Runnable() {
                    @Override
                    public void run() {
                        AddNewDeviceFragment_.super.onNoAviIdAvailable();
                    }
                }, 0L);
    }

    /**
     * build creates the subclass, not the base fragment, so the set-up in onCreate above always
     * runs; the collected arguments are attached before it is returned.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, AddNewDeviceFragment> {

        @Override
        public AddNewDeviceFragment build() {
            AddNewDeviceFragment_ fragment_ = new AddNewDeviceFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
