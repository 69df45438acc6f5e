/*
 * Extends the list fragment with dependency injection, view binding and thread dispatch. onCreate
 * injects the shared singletons and the optional filter argument before the superclass runs, and
 * onViewCreated binds the layout's views and then calls afterViews. Most list and message updates
 * are wrapped so the superclass body runs on the main thread, some after a delay. Network polling,
 * favorite reordering and delayed refresh run on a background executor. FragmentBuilder_ is the
 * way to create an instance with its filter argument.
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
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.domain.Item;

import java.util.Collection;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OperableItemListFragment_ extends OperableItemListFragment implements HasViews, OnViewChangedListener {

    /**
     * Bundle key under which the builder stores the DashboardFilter and from which
     * injectFragmentArguments reads it back.
     */
    public static final String FILTER_ARG = "filter";
    /**
     * Collects this fragment as a listener during injection; onViewCreated fires it so the view
     * fields are bound once the view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned by onCreateView; it is null before creation and after onDestroyView,
     * which makes internalFindViewById return null then.
     */
    private View contentView_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registration in injectFields attaches to it
        // rather than to whichever notifier was current; the old one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate so the superclass already sees the session,
        // managers and filter when its own onCreate runs.
        injectFields(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Looks up views only inside the current root; a call before onCreateView or after
        // onDestroyView yields null instead of throwing.
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A view supplied by the superclass wins; the list_operable_item layout is inflated only
        // when the superclass returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.list_operable_item, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping every view reference lets the destroyed hierarchy be freed; onViewChanged binds
        // fresh views the next time a view is created.
        contentView_ = null;
        recyclerView = null;
        welcomeView = null;
        title = null;
        subtitle = null;
        message = null;
        addImage = null;
        favoritesMarketing = null;
        bridgeInfo = null;
        container = null;
        itemsLeft = null;
        userMessage = null;
    }

    private void injectFields(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments();
        session = AviOnSession_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity());
        favoriteManager = FavoriteManager_.getInstance_(getActivity());
        membersRunner = MembersRunner_.getInstance_(getActivity());
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        // afterInject runs only after all five singletons and the argument are set, so it may rely
        // on them.
        afterInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged on this fragment, which binds the view fields and then calls
        // afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.list_device_view);
        welcomeView = hasViews.internalFindViewById(R.id.empty);
        title = (TextView) hasViews.internalFindViewById(R.id.title);
        subtitle = (TextView) hasViews.internalFindViewById(R.id.subtitle);
        message = (TextView) hasViews.internalFindViewById(R.id.message);
        addImage = (ImageView) hasViews.internalFindViewById(R.id.image);
        favoritesMarketing = hasViews.internalFindViewById(R.id.favorites_marketing);
        bridgeInfo = (TextView) hasViews.internalFindViewById(R.id.bridge_info);
        container = hasViews.internalFindViewById(R.id.container);
        itemsLeft = (TextView) hasViews.internalFindViewById(R.id.left_items);
        userMessage = (UserMessage) hasViews.internalFindViewById(R.id.userMessage);
        // The empty-state view may be missing from the layout, so its click handler is attached
        // only when the lookup found it.
        if (welcomeView != null) {
            welcomeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    OperableItemListFragment_.this.empty();
                }
            });
        }
        // Called last so afterViews sees every field above already bound; fields whose ids are not
        // in the layout stay null.
        afterViews();
    }

    private void injectFragmentArguments() {
        Bundle args_ = this.getArguments();
        if (args_ != null) {
            // Without the key the filter field keeps whatever value the superclass gave it.
            if (args_.containsKey(FILTER_ARG)) {
                filter = ((OperableItemListFragment.DashboardFilter) args_.getSerializable(FILTER_ARG));
            }
        }
    }

    /**
     * Builder that creates the fragment with its arguments
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, OperableItemListFragment> {
        @Override
        public OperableItemListFragment build() {
            // Builds this subclass so the injection and dispatch overrides apply, while callers
            // only see the base type.
            OperableItemListFragment fragment_ = new OperableItemListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ filter(OperableItemListFragment.DashboardFilter filter) {
            // Stored as a Serializable, which is why injectFragmentArguments casts getSerializable
            // back to DashboardFilter.
            args.putSerializable(FILTER_ARG, filter);
            return this;
        }

    }

    @Override
    protected void scrollList(final RecyclerView recyclerView, final int position) {
        // The superclass scroll runs on the main thread 500 ms after the call, which gives the
        // list time to lay out before it scrolls.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OperableItemListFragment_.super.scrollList(recyclerView, position);
            }

        }, 500);
    }

    @Override
    protected void updateBridgeInfo() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OperableItemListFragment_.super.updateBridgeInfo();
            }

        }, 0);
    }

    @Override
    protected void showCountdownFinishedMessage() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OperableItemListFragment_.super.showCountdownFinishedMessage();
            }

        }, 0);
    }

    @Override
    public void refreshList() {
        // Like the other UI wrappers here, this returns at once; the superclass body runs later on
        // the main thread, so callers must not expect the list to be refreshed on return.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OperableItemListFragment_.super.refreshList();
            }

        }, 0);
    }

    @Override
    public void updateListView() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OperableItemListFragment_.super.updateListView();
            }

        }, 0);
    }

    @Override
    protected void showMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OperableItemListFragment_.super.showMessage(message);
            }

        }, 0);
    }

    @Override
    protected void populate(final String TAG, final int deviceAviId, final Collection<? extends Item> newOperableItemList, final AviOnListAdapter adapter, final RecyclerView recyclerView, final boolean hasHeaders) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The parameters are captured as finals, so the superclass receives the values
                // given at call time even though it runs later.
                OperableItemListFragment_.super.populate(TAG, deviceAviId, newOperableItemList, adapter, recyclerView, hasHeaders);
            }
        }, 0L);
    }

    @Override
    protected void updateFavoritePosition() {
        // Runs the superclass body on a background thread, so it must not touch views directly.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    OperableItemListFragment_.super.updateFavoritePosition();
                } catch (final Throwable e) {
                    // Hands any failure to the process-wide default handler, so it is reported
                    // there rather than ending silently inside the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void pullNetworkStatus() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    OperableItemListFragment_.super.pullNetworkStatus();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void refreshListWithDelay() {
        // The 500 passed here delays the background task, so the superclass refreshListWithDelay
        // starts half a second after the call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500, "") {

            @Override
            public void execute() {
                try {
                    OperableItemListFragment_.super.refreshListWithDelay();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
