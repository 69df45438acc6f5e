/*
 * Opens member-related screens from the injected activity. The startGroup and startScene variants
 * launch the members activity for an item's locator with GROUP or SCENE type, optionally for a
 * result. The startMembersChooser variants show a members action dialog on the activity's fragment
 * manager, either for an item's locator or for a type alone with a forResult flag.
 */
package com.alvafen.app.session;

import com.alvafen.app.AviOnActivity;
import com.alvafen.app.group.MembersActionDialog_;
import com.alvafen.app.group.MembersActivity.MembersType;
import com.alvafen.app.group.MembersActivity_;
import com.alvafen.domain.OperableItem;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class MembersRunner {

	public interface MembersListener {
		public void onMembersStarted();
	}
	
	private static final String TAG = MembersRunner.class.getSimpleName();
	
	/**
	 * Sentinel meaning "start without a result". A caller that passes -1 explicitly as
	 * targetResultCode also gets a plain start.
	 */
	private static final int NO_RESULT_CODE = -1;
	
	@RootContext
	protected AviOnActivity aviOnActivity;
	
	public void startGroup(OperableItem aviOnTwinkleGroup){
		startMembersActivity(aviOnTwinkleGroup, MembersType.GROUP, NO_RESULT_CODE);
	}
	
	public void startGroup(OperableItem aviOnTwinkleGroup, int targetResultCode){
		startMembersActivity(aviOnTwinkleGroup, MembersType.GROUP, targetResultCode);
	}
	
	public void startScene(OperableItem aviOnTwinkleGroup){
		startMembersActivity(aviOnTwinkleGroup, MembersType.SCENE, NO_RESULT_CODE);
	}
	
	public void startScene(OperableItem aviOnTwinkleGroup, int targetResultCode){
		startMembersActivity(aviOnTwinkleGroup, MembersType.SCENE, targetResultCode);
	}
	
	public void startMembersChooser(OperableItem twinkleZone, MembersListener listener, MembersType membersType){
		startMembersChooser(twinkleZone, membersType);
		// The listener is notified right after show() is called, not when the dialog is dismissed
		// or an item is chosen.
		listener.onMembersStarted();
	}
	
	public void startMembersChooser(OperableItem twinkleZone, MembersType membersType) {
		MembersActionDialog_.builder().itemLocator(twinkleZone.getLocator()).membersType(membersType).build().show(aviOnActivity.getFragmentManager(), TAG);
	}
	
	public void startMembersChooser(MembersType membersType) {
		// Defaults the forResult flag to false.
		startMembersChooser(membersType, false);
	}
	
	public void startMembersChooser(MembersType membersType, boolean chooserEnabledAll) {
		MembersActionDialog_.builder().membersType(membersType).forResult(chooserEnabledAll).build().show(aviOnActivity.getFragmentManager(), TAG);
	}
	
	private void startMembersActivity(OperableItem item, MembersType membersType, int targetResultCode) {
		// For example, startGroup(item) passes -1 and takes the plain start branch.
		// startGroup(item, 5) starts for result with request code 5, and the result goes to the
		// injected activity.
		if(targetResultCode == NO_RESULT_CODE){
			MembersActivity_
			.intent(aviOnActivity)
			.itemLocator(item.getLocator())
			.membersType(membersType)
			.start();
		}else{
			MembersActivity_
			.intent(aviOnActivity)
			.itemLocator(item.getLocator())
			.membersType(membersType)
			.startForResult(targetResultCode);
		}
	}
}
