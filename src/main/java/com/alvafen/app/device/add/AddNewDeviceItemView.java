/*
 * Row view for a discovered device, with a check state that behaves differently for known and
 * unrecognized devices. bind decides which case applies: a device whose product is found and whose
 * aviId is not -1 gets the product name and a tap-to-add action, and anything else is shown as
 * unrecognized and disabled. setChecked and toggle pass the state to every Checkable child, which
 * onFinishInflate collects from the inflated layout. For test accounts, the row also shows the MAC
 * address and, for unrecognized items, the item name.
 */
package com.alvafen.app.device.add;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Product;
import com.alvafen.domain.User;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EViewGroup(R.layout.item_list_add_device)
public class AddNewDeviceItemView extends RelativeLayout
        implements Checkable {

    @StringRes(R.string.tap_to_start)
    String tapToStart;

    @StringRes(R.string.tap_to_add)
    String tapToAdd;

    /**
     * The row's own check state; the checkable children follow it only for known devices.
     */
    boolean isChecked;

    @ViewById(R.id.item_name)
    TextView itemName;

    @ViewById(R.id.item_action)
    TextView itemAction;

    @ViewById(R.id.item_device_mac)
    TextView macAddress;

    @ViewById(R.id.item_selected)
    CheckedTextView checkItem;

    @ViewById(R.id.bg_layout)
    View bgLayout;

    /**
     * Filled once by onFinishInflate; stays empty if that never runs, in which case setChecked
     * changes no children.
     */
    List<Checkable> checkableViews;

    /**
     * Starts true, so a row is treated as unrecognized until bind finds a matching product.
     */
    boolean unknown = true;

    /**
     * Text shown in the action slot for unrecognized rows; set only for test accounts when the
     * device is an Item.
     */
    String unknownData = "";

    public AddNewDeviceItemView(Context context) {
        super(context);
        initialise(null);
    }

    public AddNewDeviceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise(attrs);
    }

    /**
     * The product lookup must match and the aviId must not be -1 for the row to be enabled; either
     * failing makes it unrecognized.
     */
    public void bind(final HardwareDescriptorable device) {

        final Optional<Product> match = AviOnApplication
                .getInstance()
                .getProductsManager()
                .find(device);

        // only a known product with an aviId can be added
        if (match.isPresent() && device.getAviId() != -1) {
            // keep track as this state changes the row select functionality
            unknown = false;
            itemName.setText(match.get().getName());
            itemAction.setText(R.string.tap_to_add);
            bgLayout.setEnabled(true);
            setEnabled(true);
        } else {
            unknown = true;
            itemName.setText(getContext().getString(R.string.unrecognized));
            itemAction.setText("");
            if (device instanceof Item) {
                if(User.getInstance().getCredentials().isTestAccount()) {
                    unknownData = ((Item)device).getName();
                }
            }
            bgLayout.setEnabled(false);
            setEnabled(false);
            // protect against recycle rows setting isChecked for unknowns
            setChecked(false);
        }

        if (User.getInstance().getCredentials().isTestAccount()) {
            macAddress.setVisibility(View.VISIBLE);
            if (!device.getHardwareDescriptor().getFormattedMacAddress().isEmpty()) {
                // Colons are removed before the sanitizer runs and the result is uppercased; an
                // empty formatted address leaves the previous text in place.
                macAddress.setText(MACAddressSanitizer.changeOriginalFormat(device.getHardwareDescriptor()
                        .getFormattedMacAddress().replace(":", "")).toUpperCase());
            }
        } else {
            macAddress.setVisibility(View.GONE);
        }

        // Every bind leaves the row unselected; only setChecked(true) on a known row selects it.
        setSelected(false);
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setChecked(boolean isChecked) {

        this.isChecked = isChecked;

        // Children are checked only when the row is known, so an unrecognized row never shows a
        // check mark even if isChecked is true.
        for (Checkable checkable : checkableViews)
            checkable.setChecked(isChecked && !unknown);

        if (isChecked) {
            // itemAction may still be null if this is called before the views are bound.
            if (itemAction != null)
                itemAction.setText(unknownData.isEmpty() || !unknown ? tapToStart : unknownData);
            if (!unknown)
                setSelected(true);
        } else {
            if (itemAction != null)
                itemAction.setText(unknownData.isEmpty() || !unknown ? tapToAdd : unknownData);
            setSelected(false);
        }
    }

    /**
     * Flips each child's own state rather than setting it from isChecked, and leaves the action
     * text and selection unchanged.
     */
    @Override
    public void toggle() {
        isChecked = !isChecked;

        for (Checkable checkable : checkableViews)
            checkable.toggle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs after the children exist, so the search finds every Checkable in the inflated
        // layout.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            findCheckableChildren(getChildAt(i));
        }
    }

    private void initialise(AttributeSet attrs) {
        isChecked = false;
        checkableViews = Lists.newArrayList();
    }

    /**
     * Depth-first; a ViewGroup that is itself Checkable is added and its children are searched
     * too.
     */
    private void findCheckableChildren(View view) {

        if (view instanceof Checkable)
            checkableViews.add((Checkable) view);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();

            for (int i = 0; i < childCount; i++) {
                findCheckableChildren(viewGroup.getChildAt(i));
            }
        }
    }
}
