/*
 * Activity subclass that performs TourActivity's injection and view binding, and offers an intent
 * builder for starting the tour. onCreate installs its own view-change notifier around init_.
 * init_ registers this activity for view changes, creates the adapter and runs afterInject. The
 * previous notifier is then restored and the layout is set. Each setContentView override notifies
 * listeners, so onViewChanged looks up the pager, button and indicator, wires the click and calls
 * afterViews.
 */
package com.alvafen.app.tour;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvafen.R;
import com.github.jrejaud.viewpagerindicator2.UnderlinePageIndicator;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TourActivity_
    extends TourActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must surround init_ so that registerOnViewChangedListener adds this activity to
        // this instance's own notifier. The previous notifier is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate. Its override fires onViewChanged, so
        // afterViews runs once the views exist.
        setContentView(R.layout.activity_tour);
    }

    @Override
    public  < T extends View > T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Each activity instance gets a new adapter, which afterInject fills with steps before any
        // view exists.
        tourAdapter = TourAdapter_.getInstance_(this);
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView call triggers onViewChanged. A second call therefore looks up the
        // views again and calls afterViews again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TourActivity_.IntentBuilder_ intent(Context context) {
        return new TourActivity_.IntentBuilder_(context);
    }

    public static TourActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new TourActivity_.IntentBuilder_(fragment);
    }

    public static TourActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragmentSupport) {
        return new TourActivity_.IntentBuilder_(fragmentSupport);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        finishButton = ((TextView) hasViews.internalFindViewById(R.id.finishButton));
        indicator = ((UnderlinePageIndicator) hasViews.internalFindViewById(R.id.indicator));
        // The click is wired only when the button exists in the layout, but afterViews is called
        // either way.
        if (finishButton!= null) {
            finishButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickFinishButton();
                }

            });
        }
        afterViews();
    }

    /**
     * Builds the intent for TourActivity_ and chooses who starts it: a support fragment, a
     * platform fragment, or the context.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<TourActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TourActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), TourActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TourActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Precedence is a support fragment first, then a platform fragment, then an Activity
            // context. The support fragment path does not pass lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity gets a plain startActivity, and
                        // requestCode is ignored.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
