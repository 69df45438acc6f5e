/*
 * Row view holder that shows a controller or a Rab item: its name, its picture, a bold subtitle
 * about what it controls or its Wi-Fi state, and firmware alert icons. It observes the bound
 * item's state and also subscribes to its own EventManager, redrawing on each state change and on
 * each AvailableFirmwareEvent. Every redraw is posted to a Handler, so it runs on the looper of
 * the thread that built the holder. Tapping either alert icon posts an OTALaunchEvent for the item
 * bound at that moment.
 */
package com.alvafen.app.device.list;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.list.ViewHolder;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.bus.AvailableFirmwareEvent;
import com.alvafen.bus.OTALaunchEvent;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemStateObservable;
import com.alvafen.domain.ItemStateObserver;
import com.alvafen.domain.Rab;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.PictureMapper;

public class ControllerListItemViewHolder extends ViewHolder<Item> implements ItemStateObserver, Subscriber {
    private static String TAG = "ControllerListItemViewHolder";
    /**
     * A separate EventManager for each holder; the constructor registers this holder on it, and
     * the alert-icon clicks post to it.
     */
    private EventManager eventManager = new EventManager();
    /**
     * Bound to the looper of the thread that constructs the holder; updateView posts all view work
     * through it.
     */
    private final Handler uiThreadHandler = new Handler();
    private TextView mLabel;
    private TextView mOperableItemLabel;
    /**
     * Item currently bound; it stays null until showItem, which also moves the state observer onto
     * it.
     */
    private Item mItem;
    private View mViewItem;
    private ProgressBar mProgressBar;
    private ImageView mThumbnail;
    private ImageView mAlertIcon;
    private ImageView mDFUAlertIcon;
    private View mThumbnailContainer;
    private PermissionsManager permissionsManager;
    private AviOnSession aviOnSession;


    public ControllerListItemViewHolder(View itemView, AviOnListAdapter adapter) {
        super(itemView, adapter);
        eventManager.register(this);

        mViewItem = itemView;
        mLabel = (TextView) itemView.findViewById(R.id.item_device_label);
        mOperableItemLabel = (TextView) itemView.findViewById(R.id.item_operable_item);
        mProgressBar = (ProgressBar) itemView.findViewById(R.id.item_device_image_progress);
        mThumbnail = (ImageView) itemView.findViewById(R.id.item_device_thumbnail);
        mAlertIcon = (ImageView) itemView.findViewById(R.id.firmware_on_off_image);
        mDFUAlertIcon = (ImageView) itemView.findViewById(R.id.dfu_alert);
        mThumbnailContainer = itemView.findViewById(R.id.image_container);

        // Either alert icon may be missing from the layout, so listeners are attached only when
        // the view is found; each listener reads mItem at click time.
        if (mAlertIcon != null) {
            mAlertIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eventManager.post(new OTALaunchEvent(mItem));
                }
            });
        }

        if (mDFUAlertIcon != null) {
            mDFUAlertIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    eventManager.post(new OTALaunchEvent(mItem));
                }
            });
        }

        permissionsManager = PermissionsManager_.getInstance_(itemView.getContext());
        aviOnSession = AviOnSession_.getInstance_(itemView.getContext());

    }

    @Override
    public void dismissQuickActions() {

    }

    @Override
    public void showQuickActions() {

    }

    @Override
    public void showItem(Item item) {
        // Detaches from the previous item first, so a recycled holder stops redrawing for an item
        // it no longer shows; the item passed in must not be null, because addStateObserver is
        // called on it.
        if (mItem != null) {
            mItem.removeStateObserver(this);
        }
        mItem = item;
        mItem.addStateObserver(this);
        updateView();
    }

    @Override
    public Item getItem() {
        return mItem;
    }

    @Override
    public void onStateChanged(ItemStateObservable observable) {
        // Can be called from any thread, because updateView hands its work to the handler.
        updateView();
    }

    public void updateView() {
        // Nothing is drawn before showItem; the Runnable reads mItem when it runs, so it shows the
        // item bound at that moment, not the one bound when it was posted.
        if (mItem != null) {
            uiThreadHandler.post(new Runnable() {
                public void run() {
                    AviOnLogger.d(TAG, "updating ControllerListItemViewHolder");
                    mLabel.setText(mItem.getName());
                    PictureMapper.setImage(mThumbnail, mProgressBar, mItem.getPicture(), mItem.getPictureLastUpdate());
                    AviOnLogger.d(TAG, "Setting image: " + mItem.getPicture());

                    mLabel.setSelected(true);
                    // One span instance, used by whichever subtitle branch runs.
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    if (mItem instanceof Controller) {
                        Controller controller = (Controller) mItem;

                        boolean operableItemDefined = controller.hasOperableItem();
                        String operableItemName = operableItemDefined ? controller.getOperableItem().getName() : "";
                        // Scene controllers count controlled items instead: none means
                        // unassociated. Exactly one uses that item's name if the current location
                        // finds it, and otherwise keeps the name taken from getOperableItem. More
                        // than one shows the several_devices string.
                        if (ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controller.getControllerConfiguration().getType())) {
                            operableItemDefined = !controller.getControlledItems().isEmpty();

                            if (controller.getControlledItems().size() == 1 && aviOnSession.getCurrentLocation().findAllOperableItem(controller.getControlledItems().iterator().next().getOperableItemId()).isPresent()) {
                                operableItemName = aviOnSession.getCurrentLocation().findAllOperableItem(controller.getControlledItems().iterator().next().getOperableItemId()).get().getName();
                            } else if (controller.getControlledItems().size() > 1) {
                                operableItemName = AviOnApplication.getInstance().getString(R.string.several_devices);
                            }
                        }
                        // The row's selected state mirrors whether an association exists.
                        mViewItem.setSelected(operableItemDefined);
                        if (operableItemDefined) {
                            String subtitle = AviOnApplication.getInstance().getString(R.string.controls_device, operableItemName);
                            SpannableStringBuilder spannableSubtitle = new SpannableStringBuilder(subtitle);
                            // Bold runs from the first occurrence of the name to the end of the
                            // text; for example, if the formatted text were "Controls Lamp", only
                            // "Lamp" is bold.
                            spannableSubtitle.setSpan(boldSpan, subtitle.indexOf(operableItemName), subtitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            mOperableItemLabel.setText(spannableSubtitle);
                            mThumbnailContainer.setAlpha(1);
                        } else {
                            String subtitle = AviOnApplication.getInstance().getString(R.string.tap_to_associate);
                            SpannableStringBuilder spannableSubtitle = new SpannableStringBuilder(subtitle);
                            spannableSubtitle.setSpan(boldSpan, 0, subtitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            mOperableItemLabel.setText(spannableSubtitle);
                            // The thumbnail is dimmed to 40% only when a picture exists.
                            if (controller.getPicture() != null) {
                                mThumbnailContainer.setAlpha(0.4f);
                            }
                        }

                        mAlertIcon.setSelected(true);
                        // Outside DFU status the DFU icon is hidden, and OTAHelper sets the
                        // regular icon from the hardware descriptor and the controller-upgrade
                        // permission. In DFU status both icons go to showDFUAlertIcon with the
                        // per-controller DFU permission.
                        if(!controller.getHardwareDescriptor().isOnDFUStatus()) {
                            if (mDFUAlertIcon != null) {
                                mDFUAlertIcon.setVisibility(View.INVISIBLE);
                            }
                            OTAHelper.showAlertIcon(controller.getHardwareDescriptor(), mAlertIcon, permissionsManager.isControllerUpgradingAvailable());
                        }else {
                            OTAHelper.showDFUAlertIcon(controller.getHardwareDescriptor(), mDFUAlertIcon, mAlertIcon, permissionsManager.isDeviceUpgradingAvailableForDFU(controller));
                        }
                    } else {
                        // Any item that is not a Controller is cast to Rab, so another Item type
                        // fails here with a ClassCastException.
                        Rab rab = (Rab) mItem;
                        boolean isRabConfigured = rab.isConfigured();
                        mViewItem.setSelected(isRabConfigured);

                        if (isRabConfigured) {
                            // A configured Rab shows its SSID in bold, using the same span from
                            // indexOf to the end as the controller branch.
                            String subtitle = AviOnApplication.getInstance().getString(R.string.rab_connected, rab.getSsid());
                            SpannableStringBuilder spannableSubtitle = new SpannableStringBuilder(subtitle);
                            spannableSubtitle.setSpan(boldSpan, subtitle.indexOf(rab.getSsid()), subtitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            mOperableItemLabel.setText(spannableSubtitle);
                            mThumbnailContainer.setAlpha(1);
                        } else {
                            String subtitle = AviOnApplication.getInstance().getString(R.string.tap_to_configure_wifi);
                            SpannableStringBuilder spannableSubtitle = new SpannableStringBuilder(subtitle);
                            spannableSubtitle.setSpan(boldSpan, 0, subtitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            mOperableItemLabel.setText(spannableSubtitle);
                            if (rab.getPicture() != null) {
                                mThumbnailContainer.setAlpha(0.4f);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Redraws when an AvailableFirmwareEvent arrives, so the alert icons are worked out again from
     * the current data.
     */
    public void onEventMainThread(AvailableFirmwareEvent availableFirmwareEvent) {
        updateView();
    }

}
