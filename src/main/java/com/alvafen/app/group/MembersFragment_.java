package com.alvafen.app.group;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.domain.ItemLocator;
import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MembersFragment_
    extends MembersFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Each key is written by FragmentBuilder_ and read by injectFragmentArguments_, so both sides
     * must keep the same string or that field stays at its default.
     */
    public final static String FINISH_WITH_CREATED_EVENT_ARG = "finishWithCreatedEvent";
    public final static String ITEM_LOCATOR_ARG = "itemLocator";
    public final static String NEW_NAME_ARG = "newName";
    public final static String MEMBERS_TYPE_ARG = "membersType";
    /**
     * Root view, set only between onCreateView and onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is made current while init_ runs, so
        // registerOnViewChangedListener attaches to it; the previous notifier is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs first so the base onCreate already sees the arguments and beans.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onAttach(Context context) {
        // On the first attach onCreate has not run yet, so saveCancelHelper is still null and the
        // rebinding below is skipped.
        super.onAttach(context);
        // A retained instance keeps its beans across rotation, so they are pointed at the new activity.
        if (saveCancelHelper != null) {
            ((MembersFragmentViewModel_) viewModel).rebind(context);
            ((OverlayDialogHelper_) overlayDialogHelper).rebind(context);
            ((SaveCancelHelper_) saveCancelHelper).rebind(context);
            // The host activity must be an AuthorizedAviOnActivity or this cast throws.
            saveCancelHelper.init((AuthorizedAviOnActivity) context, this);
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Outside the view lifetime, lookups yield null instead of failing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment machinery adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_members, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fields are dropped so a fragment that outlives its view does not hold the old
        // layout; onViewChanged fills them again for the next view.
        contentView_ = null;
        bgGroupPager = null;
        onGroupIndicator = null;
        onGroupPager = null;
        notInGroupIndicator = null;
        notInGroupPager = null;
        dragHelp = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registration here is what lets notifyViewChanged in onViewCreated reach onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read before the beans are created, so afterInject sees both.
        injectFragmentArguments_();
        application = AviOnApplication_.getInstance();
        viewModel = MembersFragmentViewModel_.getInstance_(getActivity());
        session = AviOnSession_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity());
        saveCancelHelper = SaveCancelHelper_.getInstance_(getActivity());
        // Called last, once every injected field is set.
        afterInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base onViewCreated and leads to onViewChanged, then afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        bgGroupPager = hasViews.internalFindViewById(R.id.bg_group_pager);
        onGroupIndicator = ((CirclePageIndicator) hasViews.internalFindViewById(R.id.groupPagerIndicator));
        onGroupPager = ((ViewPager) hasViews.internalFindViewById(R.id.groupPager));
        notInGroupIndicator = ((CirclePageIndicator) hasViews.internalFindViewById(R.id.notGroupPagerIndicator));
        notInGroupPager = ((ViewPager) hasViews.internalFindViewById(R.id.notGroupPager));
        dragHelp = ((TextView) hasViews.internalFindViewById(R.id.member_drag_help));
        // afterViews runs only after all six lookups; an id missing from the layout leaves its
        // field null.
        afterViews();
    }

    private void injectFragmentArguments_() {
        // With no Bundle, or a key absent, the field keeps whatever value it already had.
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(ITEM_LOCATOR_ARG)) {
                itemLocator = ((ItemLocator) args_.getSerializable(ITEM_LOCATOR_ARG));
            }
            if (args_.containsKey(NEW_NAME_ARG)) {
                newName = args_.getString(NEW_NAME_ARG);
            }
            if (args_.containsKey(MEMBERS_TYPE_ARG)) {
                membersType = ((MembersActivity.MembersType) args_.getSerializable(MEMBERS_TYPE_ARG));
            }
            if (args_.containsKey(FINISH_WITH_CREATED_EVENT_ARG)) {
                finishWithCreatedEvent = args_.getBoolean(FINISH_WITH_CREATED_EVENT_ARG);
            }
        }
    }

    @Override
    protected void showMessage(final String message) {
        // Posted to the UI thread with no delay, so it returns before the message is shown.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MembersFragment_.super.showMessage(message);
            }

        }
        , 0L);
    }

    @Override
    protected void performAnimation(final boolean isGroupPager) {
        // Posted to the UI thread after a 200 ms delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MembersFragment_.super.performAnimation(isGroupPager);

            }
        }, 200L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MembersFragment>
    {


        @Override
        public MembersFragment build() {
            MembersFragment_ fragment_ = new MembersFragment_();
            // The arguments must be set here, before the fragment is attached, since onCreate
            // reads them through getArguments.
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ itemLocator(ItemLocator itemLocator) {
            args.putSerializable(ITEM_LOCATOR_ARG, itemLocator);
            return this;
        }

        public FragmentBuilder_ newName(String newName) {
            args.putString(NEW_NAME_ARG, newName);
            return this;
        }

        public FragmentBuilder_ membersType(MembersActivity.MembersType membersType) {
            args.putSerializable(MEMBERS_TYPE_ARG, membersType);
            return this;
        }

        public FragmentBuilder_ finishWithCreatedEvent(boolean finishWithCreatedEvent) {
            args.putBoolean(FINISH_WITH_CREATED_EVENT_ARG, finishWithCreatedEvent);
            return this;
        }

    }

}
