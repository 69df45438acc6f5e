/*
 * Completes GridMembersFragment. It copies the three arguments from the Bundle into the fields,
 * supplies the session and permissions singletons, keeps the content view for lookups, and calls
 * afterViews each time the view is created. FragmentBuilder_ puts the arguments into a Bundle.
 * build then creates the fragment and sets them, and setArguments injects them into the fields at
 * once. The same injection runs again in onCreate through init_.
 */
package com.alvafen.app.group;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.domain.ItemLocator;

import java.util.ArrayList;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ValidFragment")
public final class GridMembersFragment_
    extends GridMembersFragment
    implements HasViews, OnViewChangedListener
{

    public final static String GRID_MEMBER_ITEMS_ARG = "gridMemberItems";
    public final static String ON_INCLUDED_SECTION_ARG = "onIncludedSection";
    public final static String SCENE_LOCATOR_ARG = "sceneLocator";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Puts this fragment's own notifier in place while init_ runs, so its listener
        // registration goes to that notifier. The previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the arguments and beans are already in the fields.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run and after onDestroyView.
        return ((T)((contentView_ == null)?null:contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so view lookups after the view is gone return null.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        // Both beans come from singletons through the activity available at onCreate.
        session = AviOnSession_.getInstance_(getActivity());
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the base class has stored the grid in onCreateView, so afterViews finds
        // mGridView set on every new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Added by hand (AndroidAnnotations injects the arguments in onCreate only): the arguments reach
     * the fields as soon as they are set, as the members screen reads a built page's items before
     * the pager has created it (pages past the pager's neighbours are not created).
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        injectFragmentArguments_();
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * A key missing from the Bundle leaves that field at its current value. A null Bundle changes
     * nothing.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(GRID_MEMBER_ITEMS_ARG)) {
                // Takes the deserialized list as it is; the argument must really be an ArrayList
                // of GridMemberItem.
                gridMemberItems = ((ArrayList<GridMemberItem>)(args_.getSerializable(GRID_MEMBER_ITEMS_ARG)));
            }
            if (args_.containsKey(ON_INCLUDED_SECTION_ARG)) {
                onIncludedSection = args_.getBoolean(ON_INCLUDED_SECTION_ARG);
            }
            if (args_.containsKey(SCENE_LOCATOR_ARG)) {
                sceneLocator = ((ItemLocator) args_.getSerializable(SCENE_LOCATOR_ARG));
            }
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Called once per notifyViewChanged from onViewCreated.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<GridMembersFragment_.FragmentBuilder_, GridMembersFragment>
    {

        @Override
        public GridMembersFragment build() {
            // setArguments on the new fragment injects the collected arguments into its fields
            // straight away.
            GridMembersFragment_ fragment_ = new GridMembersFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public GridMembersFragment_.FragmentBuilder_ gridMemberItems(ArrayList<GridMemberItem> gridMemberItems) {
            // These literal keys must match the *_ARG constants that the injection reads.
            args.putSerializable("gridMemberItems", gridMemberItems);
            return this;
        }

        public GridMembersFragment_.FragmentBuilder_ onIncludedSection(boolean onIncludedSection) {
            args.putBoolean("onIncludedSection", onIncludedSection);
            return this;
        }

        public GridMembersFragment_.FragmentBuilder_ sceneLocator(ItemLocator sceneLocator) {
            args.putSerializable("sceneLocator", sceneLocator);
            return this;
        }

    }

}
