/*
 * Subclass that wires the overlay. onCreate registers for view-change notifications and fills the
 * application, logout runner, session and permissions helper. onCreateView supplies the layout,
 * and onViewCreated triggers onViewChanged, which binds the five views and then calls afterViews.
 * showInfoDialog is routed to the UI thread, and the four location checks are routed to
 * BackgroundExecutor. builder() creates new instances.
 */
package com.alvafen.app.common;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.session.LogoutRunner_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NoConnectionOverlayDialog_
    extends NoConnectionOverlayDialog
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view returned by onCreateView. It is null before that call and after onDestroyView, and
     * internalFindViewById returns null in both states.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is swapped in only while init_ runs, so
        // registerOnViewChangedListener attaches this fragment to it. The previous notifier is
        // restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The base call falls through to Fragment's default, which returns null unless overridden,
        // so the layout is normally inflated here without attaching to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.no_connection_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The base teardown runs first while views still exist. After this, bus events reaching
        // onEventMainThread hit its NullPointerException catch.
        super.onDestroyView();
        contentView_ = null;
        logo = null;
        title = null;
        message = null;
        logout = null;
        meshStatus = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        // Collaborators are created with the host activity as their context, which is available by
        // onCreate.
        logoutRunner = LogoutRunner_.getInstance_(getActivity());
        session = AviOnSession_.getInstance_(getActivity());
        permissionsHelper = PermissionsHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after super means the view passed to onCreateView is already the root, so
        // lookups find the five views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static NoConnectionOverlayDialog_.FragmentBuilder_ builder() {
        return new NoConnectionOverlayDialog_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        logo = ((ImageView) hasViews.internalFindViewById(R.id.logo));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        message = ((TextView) hasViews.internalFindViewById(R.id.message));
        logout = ((TextView) hasViews.internalFindViewById(R.id.logout));
        meshStatus = ((TextView) hasViews.internalFindViewById(R.id.mesh_status));
        // Runs only after all five view fields are assigned, because afterViews touches logout,
        // logo, meshStatus, title and message.
        afterViews();
    }

    @Override
    protected void showInfoDialog() {
        // Posts the base showInfoDialog to the UI thread with zero delay; this is how the timeout
        // and any other caller reach it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NoConnectionOverlayDialog_.super.showInfoDialog();
            }

        }
        , 0);
    }

    @Override
    public void checkForLocationService() {
        // Runs the base method on BackgroundExecutor with no delay. Any Throwable is passed to the
        // default uncaught-exception handler instead of being lost in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    NoConnectionOverlayDialog_.super.checkForLocationService();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkForLocationServiceWithDelay() {
        // 15L * SECOND_IN_MILLIS = 15000 ms, matching CHECK_LOCATION_SERVICES_DELAY_TIME; the
        // re-check starts that long after scheduling.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", (15L* DateUtils.SECOND_IN_MILLIS), "") {


            @Override
            public void execute() {
                try {
                    NoConnectionOverlayDialog_.super.checkForLocationServiceWithDelay();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void checkForLocationServicesEnabled() {
        // Immediate background run of the check started from onResume, with the same exception
        // forwarding as the other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    NoConnectionOverlayDialog_.super.checkForLocationServicesEnabled();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void askForLocationServicesEnabled() {
        // Immediate background run of the prompt triggered when the info dialog is dismissed.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    NoConnectionOverlayDialog_.super.askForLocationServicesEnabled();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds plain NoConnectionOverlayDialog_ instances; any arguments collected in the builder
     * are attached before return.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<NoConnectionOverlayDialog_.FragmentBuilder_, NoConnectionOverlayDialog>
    {


        @Override
        public NoConnectionOverlayDialog build() {
            NoConnectionOverlayDialog_ fragment = new NoConnectionOverlayDialog_();
            // Arguments must be set here, before the fragment is added, since setArguments is not
            // allowed once it is attached.
            fragment.setArguments(args);
            return fragment;
        }

    }

}
