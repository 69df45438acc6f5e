/*
 * Carries out what the annotations on SchedulesListFragment declare: it reads fragment arguments,
 * looks up the injected beans, binds views and click handlers, and routes annotated methods to the
 * main thread or a background executor. During onCreate it installs its own OnViewChangedNotifier,
 * so the listener that init_ registers attaches to it, and afterwards restores the previous
 * notifier. onViewCreated fires that notifier, which runs onViewChanged to bind views and then
 * calls afterViews; onDestroyView clears the same fields. FragmentBuilder_ writes inSelectionMode
 * and itemLocator into the argument bundle that init_ reads back.
 */
package com.alvafen.app.device.list;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.device.schedule.ScheduleViewModel_;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;

import java.util.Collection;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SchedulesListFragment_ extends SchedulesListFragment implements HasViews, OnViewChangedListener {

    /**
     * Bundle keys that FragmentBuilder_ writes and injectFragmentArguments_ reads; each matches
     * its field's name.
     */
    public final static String ITEM_LOCATOR_ARG = "itemLocator";

    public final static String IN_SELECTION_MODE_ARG = "inSelectionMode";

    /**
     * Owned by this instance; it binds the views when it fires from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * The root view from onCreateView; internalFindViewById returns null while it is unset and
     * after onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ must run while this notifier is current so its registration lands here. Because it
        // also runs before super.onCreate, arguments, beans and afterInject are all in place
        // before the parent registers on the event bus.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null) ? null: (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout returned by the parent is kept; otherwise activity_schedule_list is inflated
        // without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.activity_schedule_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Nulling the view fields is what lets the parent's null checks in updateListView,
        // updateLeftSchedules and refreshAdapter skip work between onDestroyView and the next
        // view.
        super.onDestroyView();
        contentView_ = null;
        title = null;
        subtitle = null;
        addImage = null;
        schedulesLeft = null;
        recyclerView = null;
        welcomeView = null;
        addEmpty = null;
        schedulesRepair = null;
    }

    /**
     * Arguments are read first because afterInject branches on inSelectionMode, and every bean is
     * assigned before afterInject initializes the view model and builds the adapter. Each bean
     * comes from a getInstance_ call that takes the activity.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        session = AviOnSession_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity());
        viewModel = ScheduleListFragmentViewModel_.getInstance_(getActivity());
        scheduleViewModel = ScheduleViewModel_.getInstance_(getActivity());
        saveCancelHelper = SaveCancelHelper_.getInstance_(getActivity());
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        afterInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The parent's onViewCreated runs first; then the notifier binds the views and calls
        // afterViews.
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SchedulesListFragment_.FragmentBuilder_ builder() {
        return new SchedulesListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Looks up each view and attaches click handlers only to views that exist. afterViews is
        // called last so it sees every bound field. The local addImage shadows the field and holds
        // the view with id action, which is wired to action().
        title = (TextView) hasViews.internalFindViewById(R.id.header_info);
        subtitle = (TextView) hasViews.internalFindViewById(R.id.header_info_2);
        addImage = (ImageView) hasViews.internalFindViewById(R.id.image);
        schedulesLeft = (TextView) hasViews.internalFindViewById(R.id.left_schedules);
        recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.list_schedule_view);
        welcomeView = hasViews.internalFindViewById(R.id.empty);
        addEmpty = hasViews.internalFindViewById(R.id.add_image);
        schedulesRepair = (TextView) hasViews.internalFindViewById(R.id.schedules_repair);
        View addImage = hasViews.internalFindViewById(R.id.action);
        if (addImage!= null) {
            addImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SchedulesListFragment_.this.action();
                }
            });
        }
        if (welcomeView!= null) {
            welcomeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SchedulesListFragment_.this.clickAddImage();
                }
            });
        }
        if (schedulesRepair!= null) {
            schedulesRepair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SchedulesListFragment_.this.clickSchedulesRepair();
                }
            });
        }
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // Only keys present in the bundle override the field defaults, so a missing
        // inSelectionMode stays false and a missing itemLocator stays null.
        if (args!= null) {
            if (args.containsKey(IN_SELECTION_MODE_ARG)) {
                inSelectionMode = args.getBoolean(IN_SELECTION_MODE_ARG);
            }
            if (args.containsKey(ITEM_LOCATOR_ARG)) {
                itemLocator = ((ItemLocator) args.getSerializable(ITEM_LOCATOR_ARG));
            }
        }
    }

    @Override
    protected void scrollList(final RecyclerView recyclerView, final int position) {
        // Scroll requests run the parent method on the main thread after a 500 ms delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.scrollList(recyclerView, position);
            }
        }, 500);
    }

    @Override
    protected void updateListView() {
        // This and each following main-thread override share one shape: the call is handed to
        // UiThreadExecutor with zero delay, which then runs the parent implementation on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.updateListView();
            }
        }, 0);
    }

    @Override
    public void refreshList() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.refreshList();
            }
        }, 0);
    }

    @Override
    protected void updateLeftSchedules() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.updateLeftSchedules();
            }
        }, 0);
    }

    @Override
    protected void refreshAdapter() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.refreshAdapter();
            }
        }, 0);
    }

    @Override
    protected void showRepairDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.showRepairDialog();
            }
        }, 0);
    }

    @Override
    protected void hideRepairDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.hideRepairDialog();
            }
        }, 0);
    }

    @Override
    protected void populate(final String TAG, final int deviceAviId, final Collection<? extends Item> newOperableItemList, final AviOnListAdapter aviOnListAdapter, final RecyclerView recyclerView, final boolean hasHeaders) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.populate(TAG, deviceAviId, newOperableItemList, aviOnListAdapter, recyclerView, hasHeaders);
            }
        }, 0L);
    }

    @Override
    protected void refreshListWithDelay() {
        // Runs the parent method in a BackgroundExecutor task after a 500 ms delay. Any throwable
        // is passed to the default uncaught-exception handler instead of being rethrown.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500, "") {
            @Override
            public void execute() {
                try {
                    SchedulesListFragment_.super.refreshListWithDelay();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SchedulesListFragment_.FragmentBuilder_, SchedulesListFragment> {


        @Override
        public SchedulesListFragment build() {
            // Each build creates a new fragment and gives it the accumulated argument bundle, so
            // the setters must be called before build.
            SchedulesListFragment_ fragment_ = new SchedulesListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public SchedulesListFragment_.FragmentBuilder_ inSelectionMode(boolean inSelectionMode) {
            // The setters write into the bundle under the keys above and return the builder for
            // chaining.
            args.putBoolean(IN_SELECTION_MODE_ARG, inSelectionMode);
            return this;
        }

        public SchedulesListFragment_.FragmentBuilder_ itemLocator(ItemLocator itemLocator) {
            args.putSerializable(ITEM_LOCATOR_ARG, itemLocator);
            return this;
        }

    }

}
