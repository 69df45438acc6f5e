/*
 * Callbacks that report whether each of the first three wizard steps succeeded.
 */
package com.alvafen.app.common;

import com.alvafen.app.common.viewmodel.ViewModelContext;

public interface WizardActivityContext extends ViewModelContext {

	public void onStep1Finish(boolean success);

	public void onStep2Finish(boolean success);

	public void onStep3Finish(boolean success);
}
