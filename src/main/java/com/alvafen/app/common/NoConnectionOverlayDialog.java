/*
 * Full-screen overlay dialog that cannot be cancelled by touch. It keeps the screen on, offers a
 * logout link, and on resume starts a 30-second timer. If the timer is not stopped first, it shows
 * an info dialog whose text depends on two flags: whether a BLE device was found and whether
 * location services were reported enabled. Bus events set those flags while the dialog is
 * registered with its EventManager, which happens in onResume and is undone in onPause and
 * onDestroyView. onResume also launches background location checks. Dismissing the info dialog
 * while both flags are false asks to enable location and re-checks after 15 seconds.
 */
package com.alvafen.app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.session.LogoutRunner;
import com.alvafen.bus.BLEDeviceFoundEvent;
import com.alvafen.bus.LocationServicesEvent;
import com.alvafen.bus.UpdateMeshInfoEvent;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.CustomDialogBuilder;
import com.alvafen.util.FontUtils;
import com.alvafen.util.PermissionsHelper;
import com.alvafen.util.ScreenUtils;
import com.alvafen.util.ViewUtils;
import com.crashlytics.android.Crashlytics;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.no_connection_layout)
public class NoConnectionOverlayDialog extends DialogFragment implements Subscriber {

	@App
	public AviOnApplication aviOnApplication;

	@ViewById
	protected ImageView logo;
	@ViewById
	protected TextView title;

	@ViewById
	protected TextView message;

	@ViewById
	protected TextView logout;

	@ViewById(R.id.mesh_status)
	protected TextView meshStatus;

	@Bean
	protected LogoutRunner logoutRunner;

	@Bean
	protected AviOnSession session;

	@Bean
	protected PermissionsHelper permissionsHelper;


	/**
	 * Stays null until setActivity is called; checkForLocationService passes this field, not
	 * getActivity(), to the permissions helper.
	 */
	private AuthorizedAviOnActivity activity;

	/**
	 * Most recent info dialog; it is dismissed on pause and when the overlay itself is dismissed,
	 * so it never stays above a hidden overlay.
	 */
	private AlertDialog infoDialog;

	private TextView customMessage, customTitle;

	/**
	 * Each overlay owns its own EventManager; the onEvent and onEventMainThread methods receive
	 * events only between register in onResume and the later unregister.
	 */
	private final EventManager eventManager = new EventManager();

	/**
	 * 30 * 1000 = 30000 ms, the wait before the info dialog appears.
	 */
	private static final int CONNECTION_TIMEOUT = 30 * 1000; // 30 seconds
	private static final int CHECK_LOCATION_SERVICES_DELAY_TIME = 15 * 1000; //15 seconds

	private static final String TAG = NoConnectionOverlayDialog.class.getSimpleName();

	/**
	 * Set by the first back press; a second press at any later time closes the activity. It is
	 * reset only in onResume.
	 */
	private boolean isBackAlreadyPressed = false;

	private boolean locationServicesEnabled = false;

	/**
	 * Both flags are cleared in onResume and set only by bus events, so they describe what
	 * happened since the overlay last became visible.
	 */
	private boolean hasFoundDevicesOnScan = false;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = new Dialog(getActivity(), R.style.OverlayDialogTheme);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Blocks cancel by back or outside touch; back presses are handled by the key listener
		// below instead.
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawableResource(R.color.connecting_overlay_background_90);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Retaining the instance is what makes onDestroyView clear the dismiss message, since that
		// branch checks getRetainInstance().
		setRetainInstance(true);

		ScreenUtils.keepScreenON(TAG, dialog.getWindow(), true);

		// Returns true for every key, so no key event reaches the dialog's default handling.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				// Only ACTION_UP is counted, so one physical press (down plus up) counts once.
				if ((keyCode == KeyEvent.KEYCODE_BACK)  && event.getAction() == KeyEvent.ACTION_UP) {
					if (isBackAlreadyPressed) {
						dialog.dismiss();
						// Second press: closes the overlay and finishes the host activity. The
						// first press only shows a hint toast.
						getActivity().finish();
					}
					else {
						isBackAlreadyPressed = true;
						Toast.makeText(getActivity(), R.string.press_back, Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			}
		});
		return dialog;
	}

	@AfterViews
	protected void afterViews() {
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AviOnLogger.d(TAG, "Logging out");
				logoutRunner.logout();
			}
		});
		// Checked once when views are bound: for an authenticated test account, a long press on
		// the logo dismisses the overlay and the mesh status text is shown.
		if (session.isAuthenticated() && User.getInstance().getCredentials().isTestAccount()) {
			logo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					dismiss();
					Toast.makeText(getActivity(), "Mock connection for test role!", Toast.LENGTH_SHORT).show();
					return true;
				}
			});
			meshStatus.setVisibility(View.VISIBLE);
		}

		FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);
		FontUtils.applyFont(message, FontUtils.Fonts.LIGHT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setCancelable(false); // Prevent from being canceled onTouch outside
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the retained dialog from dismissing the fragment when
		// its view is torn down on a configuration change. The screen is also allowed to turn off
		// again.
		if (getDialog() != null && getRetainInstance()) {
			// Clear the dismiss message of the retained dialog
			getDialog().setDismissMessage(null);
			ScreenUtils.keepScreenON(TAG, getDialog().getWindow(), false);
		}
		eventManager.unregister(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resetting the flags before starting the timer and registering means that only events
		// from this visible period affect the message choice.
		isBackAlreadyPressed = false;
		locationServicesEnabled = false;
		hasFoundDevicesOnScan = false;
		handleConnectionTimer(true);
		eventManager.register(this);
		checkForLocationService();
		checkForLocationServicesEnabled();
	}


	@Override
	public void onPause() {
		super.onPause();
		handleConnectionTimer(false);
		eventManager.unregister(this);
		if (infoDialog != null) {
			infoDialog.dismiss();
		}
	}

	// Connection timeout handling

	public void handleConnectionTimer(boolean start) {
		if (start) {
			// Each start posts the runnable again; removeCallbacks in the stop branch removes
			// every pending post of it.
			mConnectionTimeoutHandler.postDelayed(mConnectionTimeoutRunnable, CONNECTION_TIMEOUT);
		}
		else if (mConnectionTimeoutHandler != null) {
			mConnectionTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable);
		}
	}


	/**
	 * Bound to the main looper so the timeout runnable runs on the UI thread.
	 */
	private Handler mConnectionTimeoutHandler = new Handler(Looper.getMainLooper());

	/**
	 * Fires only if neither onPause nor onDismiss stopped the timer within 30 seconds. It shows
	 * the info dialog and records a non-fatal exception with Crashlytics.
	 */
	private Runnable mConnectionTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// If the user needs more than 30 seconds to get connected, show the info dialog

			AviOnLogger.i(TAG, "Connection took more than 30 sec.");
			showInfoDialog();
			Crashlytics.logException(new InterruptedException("Connection took more than 30 sec."));
		}
	};


	@UiThread
	protected void showInfoDialog() {

		Log.i(TAG, "showInfoDialog, hasFoundDevicesOnScan: " + hasFoundDevicesOnScan + " locationServicesEnabled: " + locationServicesEnabled);

		customTitle = new TextView(getActivity());
		customTitle.setText(R.string.no_connection_title);
		customTitle.setGravity(Gravity.CENTER);
		customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		customTitle.setTypeface(Typeface.DEFAULT_BOLD);
		customTitle.setTextColor(getResources().getColor(R.color.grey_1));
		customTitle.setPadding(0, ViewUtils.dpToPixels(getActivity(), 40), 0, 0);

		customMessage = new TextView(getActivity());

		// The location-required text is used only when both flags are false. For example,
		// hasFoundDevicesOnScan=false with locationServicesEnabled=true gives the generic message.
		if (!hasFoundDevicesOnScan && !locationServicesEnabled) {
			customMessage.setText(R.string.no_connection_msg_location_services_required);
		}
		else {
			customMessage.setText(R.string.no_connection_msg);
		}

		customMessage.setGravity(Gravity.CENTER);
		customMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
		customMessage.setTextColor(getResources().getColor(R.color.grey_1));
		customMessage.setPadding(ViewUtils.dpToPixels(getActivity(), 10), ViewUtils.dpToPixels(getActivity(), 20), ViewUtils.dpToPixels(getActivity(), 10), 0);

		infoDialog = new CustomDialogBuilder(getActivity())
			.setCustomTitle(customTitle)
			.setView(customMessage)
			.setPositiveButton(getString(R.string.ok), null) // null listener is because the Dialog will self dismiss
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Same condition as the message choice. It prompts to enable location
					// (checkSystemLocation with true) and schedules the 15-second re-check with
					// false.
					if (!hasFoundDevicesOnScan && !locationServicesEnabled) {
						askForLocationServicesEnabled();
						checkForLocationServiceWithDelay();
					}
				}
			}).create();

		// Shown before the lookup, since the dialog's views exist only after show. If no
		// android.R.id.message view exists, the resulting NullPointerException is ignored.
		infoDialog.show();

		// Center and color the dialog's message text
		try {
			((TextView) infoDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
			((TextView) infoDialog.findViewById(android.R.id.message)).setTextColor(getResources().getColor(R.color.grey_1));
		}
		catch (NullPointerException ignored) {

		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Stops the timeout and closes any info dialog, so neither outlives the overlay.
		handleConnectionTimer(false);
		if (infoDialog != null) {
			infoDialog.dismiss();
		}
	}


	/**
	 * Bus
	 */
	public void onEventMainThread(UpdateMeshInfoEvent updateMeshInfoEvent) {
		// Puts the newest mesh info on top with a "# " marker and strips the marker from earlier
		// entries. For example, "# A" followed by B becomes "# B\n\nA". A NullPointerException,
		// such as when meshStatus is null after the view is destroyed, is ignored.
		try {
			meshStatus.setText("# " + updateMeshInfoEvent.getMeshInfo() + "\n\n" + meshStatus.getText().toString().replaceAll("# ", ""));
		}
		catch (NullPointerException ignored) {

		}
	}

	public void setActivity(final AuthorizedAviOnActivity activity) {
		this.activity = activity;
	}

	/**
	 * Checks the location permission through the PermissionsHelper.
	 */
	@Background
	public void checkForLocationService() {
		AviOnLogger.i(TAG, "checkForLocationService()");
		// Uses the field set by setActivity, so the check depends on setActivity having been
		// called before resume.
		permissionsHelper.checkForLocation(activity);
	}

	/**
	 * Checks, after a delay, whether system location services are enabled.
	 */
	@Background(delay = CHECK_LOCATION_SERVICES_DELAY_TIME)
	public void checkForLocationServiceWithDelay() {
		AviOnLogger.i(TAG, "checkForLocationServiceWithDelay()");
		// Same call as checkForLocationServicesEnabled, run only after
		// CHECK_LOCATION_SERVICES_DELAY_TIME.
		aviOnApplication.checkSystemLocation(getActivity(), false);
	}

	@Background
	protected void checkForLocationServicesEnabled() {
		AviOnLogger.i(TAG, "checkForLocationServicesEnabled()");
		aviOnApplication.checkSystemLocation(getActivity(), false);
	}

	@Background
	protected void askForLocationServicesEnabled() {
		AviOnLogger.i(TAG, "askForLocationServicesEnabled()");
		// Differs from the two check methods only by passing true to checkSystemLocation.
		aviOnApplication.checkSystemLocation(getActivity(), true);
	}

	public void onEvent(BLEDeviceFoundEvent event) {
		// Once set, the flag stays true until the next onResume; only the first event is logged.
		if (!hasFoundDevicesOnScan) {
			AviOnLogger.i(TAG, "BLEDeviceFoundEvent, no need to ask to enable location services");
			hasFoundDevicesOnScan = true;
		}
	}

	public void onEvent(LocationServicesEvent event) {
		// Overwritten on every event, so a later disabled event clears an earlier enabled state.
		locationServicesEnabled = event.isEnabled();
		AviOnLogger.i(TAG, "LocationServicesEvent enabled: " + locationServicesEnabled);
	}
}
