/*
 * Adds operable-item behaviour to ItemViewModel: getItem cast to the item type, on/off state and
 * toggling passed to the item, a hardware descriptor offered only for devices, and a setter that
 * lets subclasses replace the held item.
 */
package com.alvafen.app.common;

import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.OperableItem;
import com.google.common.base.Optional;

import org.androidannotations.annotations.EBean;

@EBean
public class OperableItemViewModel<T extends OperableItem, V extends ViewModelContext> extends ItemViewModel<T, V> {

    @Override
    public void changePicture(String image) {
        super.changePicture(image);
        view.refresh();
    }

    @Override
    public T getItem() {
        return (T) super.getItem();
    }

    /**
     * Absent for groups and scenes; for a device it wraps the descriptor, so the device must
     * return a non-null one.
     */
    public Optional<HardwareDescriptor> getHardwareDescriptor() {
        Optional<HardwareDescriptor> hardwareDescriptor1 = Optional.absent();
        if (isDevice()) {
            hardwareDescriptor1 = Optional.of(((HardwareDescriptorable) getItem()).getHardwareDescriptor());
        }
        return hardwareDescriptor1;
    }

    public boolean isOn() {
        return getItem().isOn();
    }

    public void toggle() {
        getItem().toggle();
    }

    /**
     * Replaces item with an unchecked cast; OperableItemDetailsViewModel uses it to swap in a
     * scene's copy.
     */
    protected void setOperableItem(OperableItem operableItem){
        item = (T) operableItem;
    }

}
