/*
 * Compound bottom bar that inflates five tappable blocks and turns each tap into a navigation
 * action for the item held by the view model: countdown, grouping, scenes, schedules and
 * transitions. Every handler does nothing until setViewModel supplies a view model, so the owner
 * must call it after construction. The group block also needs the members runner passed there. The
 * scene and transition actions depend on the item's type.
 */
package com.alvafen.app.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.alvafen.R;
import com.alvafen.app.countdown.CountdownActivity_;
import com.alvafen.app.device.details.TransitionsDetailActivity_;
import com.alvafen.app.device.list.SelectSchedulesActivity_;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.session.MembersRunner;
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.domain.Item;
import com.alvafen.util.OperableItemHelper;

public class BottomOptionsSettings extends LinearLayout{
	
	private LinearLayout countdownBlock;
	private LinearLayout groupBlock;
	private LinearLayout sceneBlock;
	private LinearLayout scheduleBlock;
	private LinearLayout transitionBlock;
	
	private OperableItemDetailsViewModel viewModel;
	/**
	 * Used only by the group block; the scene block obtains its runner through the generated
	 * singleton instead.
	 */
	private MembersRunner membersRunner;

	public BottomOptionsSettings(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public BottomOptionsSettings(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BottomOptionsSettings(Context context) {
		super(context);
		init(context);
	}	

	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompleteDimming, 0, 0);
        a.recycle();
	}
	
	public void setViewModel(OperableItemDetailsViewModel viewModel, MembersRunner membersRunner){
		this.viewModel = viewModel;
		this.membersRunner = membersRunner;
	}
	
	/**
	 * Shared by all three constructors. Inflating with attachToRoot true makes this view the
	 * parent, so the blocks are looked up in it before their listeners are attached.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.bottom_options_settings, this, true);
		countdownBlock = (LinearLayout)view.findViewById(R.id.countdown_block);
		groupBlock = (LinearLayout)view.findViewById(R.id.group_block);
		sceneBlock = (LinearLayout)view.findViewById(R.id.scene_block);
		scheduleBlock = (LinearLayout)view.findViewById(R.id.schedule_block);
		transitionBlock = (LinearLayout)view.findViewById(R.id.transition_block);
		initComponents();
	}

	private void initComponents() {
		countdownBlock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(viewModel!=null)
					CountdownActivity_.intent(getContext()).itemLocator(viewModel.getLocator()).start();
			}
		});
		groupBlock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(viewModel!=null){
					// A group item opens its group directly, while any other item opens the
					// members chooser in GROUP mode.
					if(viewModel.isGroup())
						membersRunner.startGroup(viewModel.getItem(), 890);
					else
						membersRunner.startMembersChooser(viewModel.getItem(), MembersActivity.MembersType.GROUP);
				}
			}
		});
		sceneBlock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(viewModel!=null){
					// Scenes open directly. Devices that are not sceneable go to the scene helper,
					// which needs the context to be an Activity for its fragment manager.
					// Sceneable devices and every other type open the SCENE members chooser with a
					// listener that does nothing.
					if(Item.Tag.SCENE.equals(viewModel.getItem().getTypeTag())){
						MembersRunner_.getInstance_(getContext()).startScene(viewModel.getItem());
					}else if(Item.Tag.DEVICE.equals(viewModel.getItem().getTypeTag())){
						if(!viewModel.getItem().isSceneable()){
							OperableItemHelper.startScenes(getContext(), ((Activity)getContext()).getFragmentManager(), viewModel.getItem());
						}else{
							MembersRunner_.getInstance_(getContext()).startMembersChooser(viewModel.getItem(), new MembersRunner.MembersListener() {
								@Override
								public void onMembersStarted() {
								}
							}, MembersActivity.MembersType.SCENE);
						}
					}else
						MembersRunner_.getInstance_(getContext()).startMembersChooser(viewModel.getItem(), new MembersRunner.MembersListener() {
							@Override
							public void onMembersStarted() {
							}
						}, MembersActivity.MembersType.SCENE);
				}				
			}
		});
		scheduleBlock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens schedule selection for a result in SCENE members mode, keyed by the item's
				// locator.
				if(viewModel!=null)
					SelectSchedulesActivity_.intent(getContext()).itemLocator(viewModel.getLocator()).membersType(MembersActivity.MembersType.SCENE).startForResult(899);
			}
		});
		transitionBlock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Transitions apply only to scenes; taps on any other item are ignored.
				if(viewModel != null && viewModel.isScene())
					TransitionsDetailActivity_.intent(getContext()).locator(viewModel.getItem().getLocator()).start();
			}
		});
	}
}
