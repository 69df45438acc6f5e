package com.alvafen.util;

import android.view.View;
import android.view.animation.Animation;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;

public class AnimationUtils {

	/**
	 * Method to fade in the view
	 */
	public static void fadeIn(View view) {
		Animation fadeIn;
		fadeIn =  android.view.animation.AnimationUtils.loadAnimation(AviOnApplication.getInstance(),R.anim.fade_in);
		view.startAnimation(fadeIn);
		// There is no visibility check here, so an already visible view replays the fade.
		view.setVisibility(View.VISIBLE); //Making view visible here
	}
	
	/**
	 * Method to fade out the view
	 */
	public static void fadeOut(View view) {
		Animation fadeOut;
		
		// This skips views already INVISIBLE so repeated calls don't replay. A GONE view still
		// animates and ends INVISIBLE, not GONE.
		if(view.getVisibility() != View.INVISIBLE) {
			fadeOut =  android.view.animation.AnimationUtils.loadAnimation(AviOnApplication.getInstance(),R.anim.fade_out);
			view.startAnimation(fadeOut);
			view.setVisibility(View.INVISIBLE); //making view invisible here
		}
		
	}
	
	
}
