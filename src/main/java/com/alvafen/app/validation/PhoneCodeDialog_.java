/*
 * Subclass of PhoneCodeDialog that connects it to the fragment lifecycle. onCreate reads the
 * arguments and gets the adapter. onCreateView inflates the layout, and onViewCreated notifies
 * onViewChanged, which binds the view fields and the close button and then calls afterViews.
 * loadCountryData is sent to BackgroundExecutor and setUpCountryList to the UI thread.
 * FragmentBuilder_ creates instances carrying the selectedCountry argument.
 */
package com.alvafen.app.validation;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.util.AlphabetIndexView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhoneCodeDialog_
    extends PhoneCodeDialog
    implements HasViews, OnViewChangedListener
{

    /**
     * Bundle key shared by the builder's selectedCountry setter and injectFragmentArguments_.
     */
    public final static String SELECTED_COUNTRY_ARG = "selectedCountry";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is made current while init_ registers its listener, and the
        // previous one is restored afterwards, so the registration lands on this instance's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * onAttach runs before onCreate, so on the first attach the adapter is still null; only a
     * later attach of the retained instance reaches the rebind.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A retained instance keeps its adapter across rotation, so it is pointed at the new activity.
        if (phoneCodeAdapter != null) {
            ((PhoneCodeAdapter_) phoneCodeAdapter).rebind(activity);
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before the view is created, or after onDestroyView, every lookup returns null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base returns no view, so the layout is inflated here and kept for
        // internalFindViewById.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.phone_code_dialog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // View references are dropped once the view is gone, because a retained instance outlives
        // its views.
        super.onDestroyView();
        contentView_ = null;
        actionTitle = null;
        search = null;
        infoText = null;
        list = null;
        indexerLayout = null;
        sectionToastLayout = null;
        sectionToastText = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        phoneCodeAdapter = PhoneCodeAdapter_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the fields and then runs afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Typical use: builder().selectedCountry(name).build(), then show the dialog.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        actionTitle = ((TextView) hasViews.internalFindViewById(R.id.action_title));
        search = ((SearchView) hasViews.internalFindViewById(R.id.search));
        infoText = ((TextView) hasViews.internalFindViewById(R.id.info_text));
        list = ((ListView) hasViews.internalFindViewById(android.R.id.list));
        indexerLayout = ((AlphabetIndexView) hasViews.internalFindViewById(R.id.indexer_layout));
        sectionToastLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.section_toast_layout));
        sectionToastText = ((TextView) hasViews.internalFindViewById(R.id.section_toast_text));
        View view_close_button = hasViews.internalFindViewById(R.id.close_button);
        if (view_close_button!= null) {
            view_close_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    close();
                }

            }
            );
        }
        // Called last, so afterViews sees every field already bound.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // A missing key leaves selectedCountry null, so no country is preselected.
            if (args_.containsKey(SELECTED_COUNTRY_ARG)) {
                selectedCountry = args_.getString(SELECTED_COUNTRY_ARG);
            }
        }
    }

    @Override
    protected void setUpCountryList() {
        // Posts the base method to the UI thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PhoneCodeDialog_.super.setUpCountryList();
            }

        }
        , 0L);
    }

    @Override
    protected void loadCountryData() {
        // Runs the base method on a background executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PhoneCodeDialog_.super.loadCountryData();
                } catch (final Throwable e) {
                    // Anything thrown is passed to the default uncaught-exception handler, as it
                    // would be on an ordinary thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, PhoneCodeDialog>
    {


        @Override
        public PhoneCodeDialog build() {
            // Arguments go on a new PhoneCodeDialog_, so they are read back in onCreate.
            PhoneCodeDialog_ fragment_ = new PhoneCodeDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ selectedCountry(String selectedCountry) {
            args.putString(SELECTED_COUNTRY_ARG, selectedCountry);
            return this;
        }

    }

}
