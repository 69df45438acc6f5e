/*
 * Subclass that carries out what the annotations on AssociationComponent declare:
 * PermissionsManager injection, layout inflation, view binding and click wiring. Construction runs
 * init_, which injects the manager and registers this view on its own OnViewChangedNotifier.
 * Inflation in onFinishInflate then triggers onViewChanged, which fills the view fields and hooks
 * up the filter buttons. build is for creating the view in code, where onFinishInflate has to be
 * called by hand. checkPermissions is redirected to the main thread.
 */
package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.util.carousel.InfiniteCarousel;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AssociationComponent_
		extends AssociationComponent
		implements HasViews, OnViewChangedListener {

	/**
	 * Guards onFinishInflate so the layout is inflated and the views are bound only on the first
	 * call.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public AssociationComponent_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static AssociationComponent build(Context context, AttributeSet attrs) {
		AssociationComponent_ instance = new AssociationComponent_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.association_view, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// The shared notifier is swapped in only while registering and is then restored, so this
		// view's listener goes on its own notifier rather than one belonging to another component
		// being built.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		permissionsManager = PermissionsManager_.getInstance_(getContext());
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	public void onViewChanged(HasViews hasViews) {
		associateButton = (TextView) hasViews.internalFindViewById(R.id.associate_button);
		controlledItem = (TextView) hasViews.internalFindViewById(R.id.controlled_item);
		infiniteCarouselDevices = (InfiniteCarousel) hasViews.internalFindViewById(R.id.associate_item_devices);
		infiniteCarouselGroups = (InfiniteCarousel) hasViews.internalFindViewById(R.id.associate_item_groups);
		infiniteCarouselScenes = (InfiniteCarousel) hasViews.internalFindViewById(R.id.associate_item_scenes);
		devicesFilter = (Button) hasViews.internalFindViewById(R.id.devices_filter);
		groupsFilter = (Button) hasViews.internalFindViewById(R.id.groups_filter);
		scenesFilter = (Button) hasViews.internalFindViewById(R.id.scenes_filter);
		operableItemsContainer = hasViews.internalFindViewById(R.id.operable_items_container);
		associateNoItems = (TextView) hasViews.internalFindViewById(R.id.associate_no_items);
		selectText = (TextView) hasViews.internalFindViewById(R.id.select_text);

		// A click listener is attached only when the layout contains the button.
		if (devicesFilter != null) {
			devicesFilter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					AssociationComponent_.this.devicesFilter();
				}
			});
		}

		if (groupsFilter != null) {
			groupsFilter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					AssociationComponent_.this.groupsFilter();
				}
			});
		}

		if (scenesFilter != null) {
			scenesFilter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					AssociationComponent_.this.scenesFilter();
				}
			});
		}
	}

	@Override
	protected void checkPermissions() {
		// Hands the base method to UiThreadExecutor with zero delay, so permission changes touch
		// views on the main thread whichever thread triggered them.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AssociationComponent_.super.checkPermissions();
			}
		}, 0L);
	}
}
