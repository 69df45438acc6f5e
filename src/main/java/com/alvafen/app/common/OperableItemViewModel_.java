/*
 * Builds an OperableItemViewModel from a Context: getInstance_ creates the instance, init_ fills
 * the inherited collaborators from that Context, and rebind swaps the Context and fills them
 * again. Unlike the details variant, it adds no favourite or scene helpers and no background
 * methods.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.OperableItem;
import com.alvafen.persistence.FirmwareManager_;

public final class OperableItemViewModel_<T extends OperableItem, V extends ViewModelContext>
        extends OperableItemViewModel<T, V>
{

    private Context context_;

    private OperableItemViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static <T extends OperableItem, V extends ViewModelContext> OperableItemViewModel_<T, V> getInstance_(Context context) {
        return new OperableItemViewModel_<T, V>(context);
    }

    /**
     * Fills the application, session, location service, hardware descriptor utilities and firmware
     * manager, each taken from the current Context.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
    }

    /**
     * Resolves the collaborators again for the new Context; the held item and view stay unchanged.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
