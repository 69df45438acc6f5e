/*
 * Coordinates logging the user out from the injected activity. When the current user has pending
 * changes and the caller did not ask to discard them, it shows a prompt and stops there. Otherwise
 * it halts change syncing, shows a progress indicator and asks the session to log out, passing
 * itself as the listener. The session's callbacks then either clear the progress and open login,
 * or restart syncing and show an error.
 */
package com.alvafen.app.session;

import android.content.DialogInterface;

import com.alvafen.R;
import com.alvafen.app.AviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class LogoutRunner implements AviOnSession.LogoutListener {
	
	private static final String TAG = LogoutRunner.class.getSimpleName(); 
	
	private static final String CONFIRMATION_LOGOUT_TAG = "com.alvafen.app.logout.CONFIRMATION";

	@RootContext
	protected AviOnActivity aviOnActivity;
	
	@Bean
	protected AviOnSession aviOnSession;
	
	@Background
	public void logout(boolean cleanPendingChanges) {
		if(User.getInstance().getChanges().hasAnyChange() && !cleanPendingChanges){
			DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming the prompt only clears any progress indicator; no logout takes
					// place on this path.
					aviOnActivity.unpublishProgress();
				}
			};
			PromptDialog dialog = new PromptDialog();
			dialog.configurePositive(onPositiveClickListener, R.string.logout_pending_changes_description, R.string.logout_pending_changes_title, R.string.ok);
			dialog.show(aviOnActivity.getFragmentManager(), TAG);
		} else {
			try {
				// Sync is stopped before the session logout, and onLogoutFailed restarts it. Any
				// exception from these three calls is routed there, so syncing is restarted even
				// if stopSyncAndAbort itself threw.
				AviOnApplication.getInstance().getChangesService().stopSyncAndAbort();
				aviOnActivity.publishProgress(R.string.logout,R.string.please_wait);
				aviOnSession.logout(this);
			} catch (Exception e) {
				AviOnLogger.i(TAG,"Error on logout");
				onLogoutFailed();
			}
		}
		
	} 
	
	@Background
	public void logout() {
		logout(false);
	}
	
	@Override
	public void onLogoutSucceed() {
		aviOnActivity.unpublishProgress();
		aviOnActivity.openLogin();
	}
	
	@Override
	public void onLogoutFailed() {
		AviOnApplication.getInstance().getChangesService().startSync();
		aviOnActivity.unpublishProgress();
		aviOnActivity.showMessage(R.string.error_logout);
	}
}
