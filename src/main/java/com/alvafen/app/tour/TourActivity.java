/*
 * Shows a swipeable tour of twelve images with an underline indicator and a button that closes the
 * screen. Steps are added to the adapter after injection, before views exist, and the pager and
 * indicator are connected once the views are bound. The button reads done on the last page and
 * skip on the others. On pause, an authenticated user who has not yet seen the tour is marked as
 * having seen it, and the user is saved.
 */
package com.alvafen.app.tour;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;
import com.github.jrejaud.viewpagerindicator2.UnderlinePageIndicator;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_tour)
public class TourActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    @ViewById
    protected ViewPager pager;

    @ViewById
    protected TextView finishButton;

    @Bean
    protected TourAdapter tourAdapter;
    
    @ViewById
    protected UnderlinePageIndicator indicator;

    @AfterInject
    protected void afterInject() {
        // The order of these calls is the page order. The adapter must be filled before afterViews
        // sets it on the pager.
        tourAdapter.addStep(R.drawable.tour1);
        tourAdapter.addStep(R.drawable.tour2);
        tourAdapter.addStep(R.drawable.tour3);
        tourAdapter.addStep(R.drawable.tour4);
        tourAdapter.addStep(R.drawable.tour5);
        tourAdapter.addStep(R.drawable.tour6);
        tourAdapter.addStep(R.drawable.tour7);
        tourAdapter.addStep(R.drawable.tour8);
        tourAdapter.addStep(R.drawable.tour9);
        tourAdapter.addStep(R.drawable.tour10);
        tourAdapter.addStep(R.drawable.tour11);
        tourAdapter.addStep(R.drawable.tour12);
    }
    
    @AfterViews
    protected void afterViews() {
    	pager.setAdapter(tourAdapter);
    	indicator.setFades(false);
    	// Page changes arrive through the indicator's listener, which drives onPageSelected below.
    	indicator.setOnPageChangeListener(this);
    	indicator.setViewPager(pager);
    }

    @Click(R.id.finishButton)
    protected void clickFinishButton() {
        finish();
    }

	@Override
	protected void onPause() {
		// Runs on every pause, but writes only when the user is authenticated and not yet marked
		// as having seen the tour.
		if (User.getInstance().isAuthenticated() && !User.getInstance().hasSeenTour()) {
			User.getInstance().markTourSeen();
			UserManager.saveCurrentUser();
		}
		super.onPause();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// With 12 pages, position 11 gives 11 + 1 == 12 and shows done, while positions 0 to 10
		// show skip. The text changes only when a page is selected, so the text before any
		// selection comes from the layout.
		int btnTextId = position + 1 == pager.getAdapter().getCount() ? R.string.done : R.string.skip;
		finishButton.setText(btnTextId);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with Calligraphy's wrapper so that its font handling applies to
		// this activity's views.
		super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
	}
    
    
}
