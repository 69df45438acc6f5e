/*
 * Callbacks through which a view model reports errors, claim progress, a missing aviId and an
 * empty scan.
 */
package com.alvafen.app.device.add;

import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.Item;

public interface AddNewDeviceFragmentViewModelContext extends ViewModelContext {

    void onError(final int code);

    void onNoAviIdAvailable();

    void onClaimStart();

    void onClaimFinish(Item device);

    void onScanFinishWithoutItems();
}
