/*
 * Extends OverlayDialog with argument injection, view binding and click wiring. FragmentBuilder_
 * packs the title, description, overlay type, item name and saving flag into the fragment's
 * arguments Bundle, and onCreate copies them into the superclass fields before the superclass's
 * own onCreate runs. onCreateView keeps the inflated root so internalFindViewById can search it.
 * onViewCreated then triggers onViewChanged, which looks up each child view, attaches click
 * handlers to five of them and finally calls afterViews. onDestroyView drops every view reference,
 * so the views are bound again on the next view creation.
 */
package com.alvafen.app.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OverlayDialog_ extends OverlayDialog
    implements HasViews, OnViewChangedListener
{

    /**
     * These Bundle keys are shared by FragmentBuilder_ when writing and by
     * injectFragmentArguments_ when reading. Renaming one side alone silently stops that argument
     * from arriving.
     */
    public final static String TITLE_ARG = "titleArg";
    public final static String DESCRIPTION_ARG = "descriptionArg";
    public final static String OVERLAY_TYPE_ARG = "overlayType";
    public final static String ITEM_NAME_ARG = "itemName";
    public final static String BLE_SAVING_PLEASE_WAIT_ARG = "bleSavingPleaseWait";
    /**
     * Holds the root returned by onCreateView. It is null before that call and after
     * onDestroyView, and in both windows internalFindViewById returns null.
     */
    private View contentView_;
    /**
     * Per-instance notifier that collects the listener registered during onCreate. It fires from
     * onViewCreated each time a view is created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier as the current one, so the registration inside init_
        // lands on it. The previous notifier is put back afterwards so other components keep their
        // own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Arguments are injected before super.onCreate, so the parent's onCreate already sees
        // titleArg, overlayType and the other fields.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The cast is unchecked and yields whatever type the caller assigns to. A mismatched view type
     * only surfaces as a ClassCastException at the caller's assignment.
     */
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the parent class takes priority, and the default layout is inflated
        // only when the parent returns null. attachToRoot is false because the fragment system
        // adds the view to the container itself.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (this.contentView_ == null) {
            this.contentView_ = inflater.inflate(R.layout.overlay_dialog_layout, container, false);
        }
        return this.contentView_;
    }

    @Override
    public void onDestroyView() {
        // Views are cleared after super so the parent's teardown can still use them. Until
        // onViewChanged runs again, every one of these fields reads null.
        super.onDestroyView();
        contentView_ = null;
        title = null;
        messageTitle = null;
        message = null;
        wakeUpText = null;
        wakeUpText2Lines = null;
        image = null;
        imgheader = null;
        unclaim = null;
        broken_controller = null;
        close = null;
        closeFull = null;
        unclaiming = null;
        discard = null;
        configuring = null;
        progress = null;
        spinner = null;
        saving = null;
        centerTitle = null;
        centerMessage = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which is the one onCreate installed just
        // before calling init_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated so that setup is finished first. It ends in
        // onViewChanged with this fragment as the view source.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Typical use is builder().titleArg(t).overlayType(type).build(), which returns an
     * OverlayDialog_ with those arguments set.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Any lookup returns null when the layout lacks that id, and each click listener below is
     * attached only if its view was found. afterViews is called last so it sees every bound field
     * and handler.
     */
    public void onViewChanged(HasViews hasViews) {
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        messageTitle = ((TextView) hasViews.internalFindViewById(R.id.message_title));
        message = ((TextView) hasViews.internalFindViewById(R.id.message));
        wakeUpText = ((TextView) hasViews.internalFindViewById(R.id.wake_up_text));
        wakeUpText2Lines = ((TextView) hasViews.internalFindViewById(R.id.wake_up_text_2_lines));
        image = ((ImageView) hasViews.internalFindViewById(R.id.image));
        imgheader = ((ImageView) hasViews.internalFindViewById(R.id.imgheader));
        unclaim = ((TextView) hasViews.internalFindViewById(R.id.unclaim));
        broken_controller = ((TextView) hasViews.internalFindViewById(R.id.broken_controller));
        close = ((TextView) hasViews.internalFindViewById(R.id.close));
        closeFull = ((TextView) hasViews.internalFindViewById(R.id.close_full));
        unclaiming = ((TextView) hasViews.internalFindViewById(R.id.unclaiming));
        discard = ((TextView) hasViews.internalFindViewById(R.id.discard));
        configuring = ((TextView) hasViews.internalFindViewById(R.id.configuring));
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        spinner = ((ProgressBar) hasViews.internalFindViewById(R.id.spinner));
        saving = ((TextView) hasViews.internalFindViewById(R.id.saving));
        centerTitle = ((TextView) hasViews.internalFindViewById(R.id.center_title));
        centerMessage = ((TextView) hasViews.internalFindViewById(R.id.center_message));
        {
            // Each handler forwards the click to the OverlayDialog method of the same name and
            // ignores the clicked view.
            View.OnClickListener click1 = new View.OnClickListener() {

                public void onClick(View view) {
                    OverlayDialog_.this.close();
                }
            }
            ;
            if (close!= null) {
                close.setOnClickListener(click1);
            }
        }
        {
            View.OnClickListener click2 = new View.OnClickListener() {

                public void onClick(View view) {
                    OverlayDialog_.this.closeFull();
                }
            }
            ;
            if (closeFull!= null) {
                closeFull.setOnClickListener(click2);
            }
        }
        {
            View.OnClickListener click3 = new View.OnClickListener() {

                public void onClick(View view) {
                    OverlayDialog_.this.unclaim();
                }
            }
            ;
            if (unclaim!= null) {
                unclaim.setOnClickListener(click3);
            }
        }
        {
            View.OnClickListener click4 = new View.OnClickListener() {

                public void onClick(View view) {
                    OverlayDialog_.this.broken_controller();
                }
            }
            ;
            if (broken_controller!= null) {
                broken_controller.setOnClickListener(click4);
            }
        }
        {
            View.OnClickListener click5 = new View.OnClickListener() {

                public void onClick(View view) {
                    OverlayDialog_.this.discard();
                }
            }
            ;
            if (discard!= null) {
                discard.setOnClickListener(click5);
            }
        }
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Without an arguments Bundle every field keeps its OverlayDialog default. Each key is
        // also checked on its own, so a missing key leaves that field unchanged instead of writing
        // null or false.
        if (args_ != null) {
            if (args_.containsKey(TITLE_ARG)) {
                titleArg = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(DESCRIPTION_ARG)) {
                descriptionArg = args_.getString(DESCRIPTION_ARG);
            }
            if (args_.containsKey(OVERLAY_TYPE_ARG)) {
                // The stored value is cast to OverlayType, so any other serializable under this
                // key throws a ClassCastException here.
                overlayType = ((OverlayDialog.OverlayType) args_.getSerializable(OVERLAY_TYPE_ARG));
            }
            if (args_.containsKey(ITEM_NAME_ARG)) {
                itemName = args_.getString(ITEM_NAME_ARG);
            }
            if (args_.containsKey(BLE_SAVING_PLEASE_WAIT_ARG)) {
                bleSavingPleaseWait = args_.getBoolean(BLE_SAVING_PLEASE_WAIT_ARG);
            }
        }
    }

    /**
     * Each setter writes one key into the inherited args Bundle and returns the builder for
     * chaining. build attaches that same Bundle to a new fragment.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, OverlayDialog>
    {


        @Override
        public OverlayDialog build() {
            // The declared return type is OverlayDialog, but the subclass is what gets
            // instantiated, so injection and view binding still take place.
            OverlayDialog_ fragment_ = new OverlayDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ titleArg(String titleArg) {
            args.putString(OverlayDialog_.TITLE_ARG, titleArg);
            return this;
        }

        public FragmentBuilder_ descriptionArg(String descriptionArg) {
            args.putString(OverlayDialog_.DESCRIPTION_ARG, descriptionArg);
            return this;
        }

        public FragmentBuilder_ overlayType(OverlayDialog.OverlayType overlayType) {
            args.putSerializable(OverlayDialog_.OVERLAY_TYPE_ARG, overlayType);
            return this;
        }

        public FragmentBuilder_ itemName(String itemName) {
            args.putString(OverlayDialog_.ITEM_NAME_ARG, itemName);
            return this;
        }

        public FragmentBuilder_ bleSavingPleaseWait(boolean bleSavingPleaseWait) {
            args.putBoolean(OverlayDialog_.BLE_SAVING_PLEASE_WAIT_ARG, bleSavingPleaseWait);
            return this;
        }

    }

}
