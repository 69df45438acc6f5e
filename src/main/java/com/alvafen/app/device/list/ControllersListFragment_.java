/*
 * Concrete fragment that carries out the view binding and threading declared by
 * ControllersListFragment's annotations. onCreate wires the session, overlay helper and view model
 * before the parent's onCreate runs, and onCreateView inflates list_controller when the parent
 * supplies no view. onViewCreated fires the notifier, whose callback looks up the views, attaches
 * the click handlers and calls afterViews. UI methods are reposted to the main thread, scrollList
 * after 500 ms, while populateWithDelay runs on a background executor after 500 ms; onDestroyView
 * clears the view references so later calls see null.
 */
package com.alvafen.app.device.list;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.domain.Item;

import java.util.Collection;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ControllersListFragment_ extends ControllersListFragment implements HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this fragment's own notifier makes the registration in init_ land here. The
        // previous notifier is restored afterwards, so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ must run before super.onCreate, because the parent's onCreate builds the adapter
        // from viewModel.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null until onCreateView stores the content view, and again after onDestroyView
        // clears it.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // If the parent supplies no view, the layout is inflated without attaching it to
        // container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.list_controller, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing these makes the null checks in updateListView and refreshList skip their work
        // once the view is gone.
        recyclerView = null;
        welcomeView = null;
        ctaAction = null;
        userMessage = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier onCreate installed, so onViewChanged is called when this
        // fragment's views are created.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        session = AviOnSession_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity());
        viewModel = ControllersListFragmentViewModel_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged for this fragment now that the content view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ControllersListFragment_.FragmentBuilder_ builder() {
        return new ControllersListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.list_controller_view));
        welcomeView = hasViews.internalFindViewById(R.id.empty);
        ctaAction = ((TextView) hasViews.internalFindViewById(R.id.action));
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        // Click handlers are attached only to views that are present in the layout.
        if (welcomeView != null) {
            welcomeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ControllersListFragment_.this.empty();
                }
            });
        }
        if (ctaAction != null) {
            ctaAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ControllersListFragment_.this.action();
                }
            });
        }
        // afterViews runs last, once every field is assigned, because it uses recyclerView and
        // userMessage.
        afterViews();
    }

    @Override
    protected void scrollList(final RecyclerView recyclerView, final int position) {
        // The parent's scroll runs on the main thread after a 500 ms delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersListFragment_.super.scrollList(recyclerView, position);
            }
        }, 500L);
    }

    @Override
    protected void updateListView() {
        // Hands the parent's body to the main thread executor with no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersListFragment_.super.updateListView();
            }
        }, 0L);
    }

    @Override
    public void refreshList() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersListFragment_.super.refreshList();
            }
        }, 0L);
    }

    @Override
    protected void populate(final String TAG, final int deviceAviId, final Collection<? extends Item> newOperableItemList, final AviOnListAdapter adapter, final RecyclerView recyclerView, final boolean hasHeaders) {
        // The final parameters are captured by the task, so the parent's populate runs on the main
        // thread with the same arguments.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersListFragment_.super.populate(TAG, deviceAviId, newOperableItemList, adapter, recyclerView, hasHeaders);
            }
        }, 0L);
    }

    @Override
    protected void populateWithDelay() {
        // The task waits 500 ms on the background executor, and any throwable is passed to the
        // default uncaught handler of the current thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {
            @Override
            public void execute() {
                try {
                    ControllersListFragment_.super.populateWithDelay();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_ extends FragmentBuilder<ControllersListFragment_.FragmentBuilder_, ControllersListFragment> {

        @Override
        public ControllersListFragment build() {
            // Builds the concrete subclass with the collected arguments, so callers get the wired
            // fragment and not the bare base class.
            ControllersListFragment_ fragment_ = new ControllersListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
