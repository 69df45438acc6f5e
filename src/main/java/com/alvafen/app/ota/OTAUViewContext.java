/*
 * Callbacks the update view model calls on its screen: step starts and failures, completion,
 * wake-up requests, log lines and transfer progress.
 */
package com.alvafen.app.ota;

import com.alvafen.app.common.viewmodel.ViewModelContext;

public interface OTAUViewContext extends ViewModelContext {
	void step1dfu();

	void step1();

	void step2();

	void step3();

	void step4();

	void stepFinished();
	
	void failStep1();

	void failStep2();

	void failStep3();

	void failStep4();

	void showMessageLog(String message);

	void finish();

	void wakeUpForStart();
	
	void wakeUpForComplete();

	void cancelledProcess();

	void onOtaProgressUpdate(int progress);
}
