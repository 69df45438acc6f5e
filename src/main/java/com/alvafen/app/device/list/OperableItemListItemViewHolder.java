/*
 * Shows one OperableItem in a list row and keeps that row current. It observes the item's state
 * and listens on an EventManager for firmware, quick-action, sort, connection and per-item update
 * events; each of these funnels into updateView. updateView reads the item and posts the actual
 * view changes through a Handler. Dragging the dimmer changes the item and sends local broadcasts
 * carrying the level, the item id and whether the drag has ended. showItem must be called before
 * any handler that reads the item.
 */
package com.alvafen.app.device.list;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.list.ViewHolder;
import com.alvafen.app.component.RoundedImageViewWithShadow_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.bus.AvailableFirmwareEvent;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.OTALaunchEvent;
import com.alvafen.bus.QuickActionsEvent;
import com.alvafen.bus.SortItemsEvent;
import com.alvafen.bus.UpdateItemViewEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemStateObservable;
import com.alvafen.domain.ItemStateObserver;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.AnimationUtils;
import com.alvafen.util.ContextualMenu;
import com.alvafen.util.FontUtils;
import com.alvafen.util.PictureMapper;

public class OperableItemListItemViewHolder extends ViewHolder<OperableItem> implements ItemStateObserver, Subscriber {

    /**
     * Action of the local broadcast sent by sendDimming; the three keys below name its extras:
     * level, item id and end-of-drag flag.
     */
    public static String BROADCAST_ACTION_DIM = "com.alvafen.app.device.list.DeviceListItem.DIM";
    public static String BROADCAST_ACTION_DIM_EXTRA = "com.alvafen.app.device.list.DeviceListItem.DIM_CHANGE";
    public static String BROADCAST_ACTION_DIM_EXTRA_ID = "com.alvafen.app.device.list.DeviceListItem.ID";
    public static String BROADCAST_ACTION_DIM_UPDATE = "com.alvafen.app.device.list.DeviceListItem.UPDATE";
    private static String TAG = OperableItemListItemViewHolder.class.getSimpleName();
    private PermissionsManager permissionsManager;
    private View mBgLayout;
    private TextView tagLabel;
    private OperableItem operableItem;
    private TextView mLabel;
    private TextView mScheduleLabel;
    private ImageView mCountdownOnOffImage;
    private View mOnOffLedLight;
    private SeekBar mDimmer;
    private ProgressBar mProgressBar;
    private RoundedImageViewWithShadow_ mThumbnailWithShadow;
    private ContextualMenu mContextualMenu;
    private ImageView mMenuIcon;
    private ImageView mAlertIcon;
    private ImageView mDFUAlertIcon;
    private EventManager eventManager = new EventManager();
    /**
     * False only while a dimmer drag is in progress; sent as the end-of-drag extra so receivers
     * can tell in-progress values from the final one.
     */
    private boolean stopped = true;
    /**
     * Set from SortItemsEvent; when true, updateView shows the overlay and drag handle views.
     */
    private boolean onSortMode = false;
    /**
     * Bound to the looper of the thread that constructs the holder; every view change in
     * updateView is posted through it.
     */
    private final Handler uiThreadHandler = new Handler();
    private View mHandlerView;
    private View mOverView;
    private Typeface customFont = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);

    public OperableItemListItemViewHolder(View view, AviOnListAdapter adapter) {
        super(view, adapter);
        // Registers once per holder, so every constructed holder receives all posted bus events,
        // whatever item it shows.
        eventManager.register(this);
        permissionsManager = PermissionsManager_.getInstance_(view.getContext());
        mBgLayout = view.findViewById(R.id.bg_layout);
        tagLabel = ((TextView) view.findViewById(R.id.item_tag_label));
        FontUtils.applyFont(tagLabel, FontUtils.Fonts.MEDIUM, true);
        mLabel = ((TextView) view.findViewById(R.id.item_device_label));
        mScheduleLabel = ((TextView) view.findViewById(R.id.item_schedule));
        mCountdownOnOffImage = ((ImageView) view.findViewById(R.id.countdown_on_off_image));
        mOnOffLedLight = view.findViewById(R.id.item_led_light);
        mDimmer = ((SeekBar) view.findViewById(R.id.item_dimming));
        mProgressBar = ((ProgressBar) view.findViewById(R.id.item_device_image_progress));
        mThumbnailWithShadow = ((RoundedImageViewWithShadow_) view.findViewById(R.id.item_device_thumbnail_with_shadow));
        mContextualMenu = ((ContextualMenu) view.findViewById(R.id.quick_actions_menu));
        mMenuIcon = ((ImageView) view.findViewById(R.id.menu_icon));
        mAlertIcon = (ImageView) view.findViewById(R.id.firmware_on_off_image);
        mDFUAlertIcon = (ImageView) view.findViewById(R.id.dfu_alert);
        mHandlerView = ((View) view.findViewById(R.id.handler_view));
        mOverView = view.findViewById(R.id.over_view);
        mLabel.setTypeface(customFont, Typeface.BOLD);
        mScheduleLabel.setTypeface(customFont, Typeface.BOLD);
        if (mDimmer != null) {
            mDimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags change the item and broadcast. setProgress calls from
                    // updateView report fromUser as false, so a redraw never feeds back into
                    // dim(). fromUser is read first: setMax below reports progress before any item
                    // is shown.
                    if (fromUser && operableItem.supportDim()) {
                        // The item is changed first, so the broadcast and the redraw both use the
                        // new level.
                        operableItem.dim(progress);
                        // Sent with stopped false during a drag, so receivers get a stream of
                        // intermediate levels.
                        sendDimming(progress);
                        updateView();
                    }
                }


                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    stopped = false;
                }


                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    stopped = true;
                    // Re-sends the item's current level with stopped now true, marking it as the
                    // final value of the drag.
                    sendDimming(operableItem.dim());
                }

            });
            // Dim levels run from 0 to 255; updateView uses 255 as full brightness.
            mDimmer.setMax(255);
        }
        if (mMenuIcon != null) {
            mMenuIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showQuickActions();
                }
            });
        }
        if (mAlertIcon != null) {
            mAlertIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both the firmware icon and the DFU icon post the same launch event for the
                    // shown item.
                    eventManager.post(new OTALaunchEvent(operableItem));
                }
            });
        }
        if (mDFUAlertIcon != null) {
            mDFUAlertIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    eventManager.post(new OTALaunchEvent(operableItem));
                }
            });
        }
        // updateView makes this view visible only in sort mode, and its listener then takes taps
        // aimed at it.
        mOverView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // intentionally empty: consumes the click
            }
        });
    }

    /**
     * Shows an OperableItem in the item layout
     *
     * @param operableItem the OperableItem to show
     */
    @Override
    public void showItem(OperableItem operableItem) {
        // Detaching from the old item stops a reused holder from redrawing when an item it no
        // longer shows changes.
        if (this.operableItem != null) {
            this.operableItem.removeStateObserver(this);
        }
        this.operableItem = operableItem;
        // The new item must not be null; afterwards every state change of it calls onStateChanged
        // and so updateView.
        this.operableItem.addStateObserver(this);
        updateView();
    }

    /**
     * @return the shown OperableItem
     */
    @Override
    public OperableItem getItem() {
        return operableItem;
    }

    @Override
    public void onStateChanged(ItemStateObservable item) {
        updateView();
    }

    /**
     * Update the view
     */
    public void updateView() {
        if (operableItem != null) {
            // The mesh flag and the on state are read at call time; everything else is read when
            // the posted runnable runs, so a later item change can show through.
            final boolean isMeshActive = AviOnApplication.getInstance().isMeshActive();
            final boolean isOn = operableItem.isOn();
            uiThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Only devices can show a firmware alert; groups and scenes always hide
                        // it, and a device in DFU status hides it in favor of the DFU icon.
                        if (!Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
                            mAlertIcon.setVisibility(View.INVISIBLE);
                        } else if (!((Device) operableItem).getHardwareDescriptor().isOnDFUStatus()) {
                            //device not on DFU status
                            OTAHelper.showAlertIcon(((Device) operableItem).getHardwareDescriptor(), mAlertIcon, permissionsManager.isDeviceUpgradingAvailable());
                        } else {
                            //device in DFU status: hide the regular alert icon
                            mAlertIcon.setVisibility(View.INVISIBLE);
                        }
                        if (!Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
                            mDFUAlertIcon.setVisibility(View.INVISIBLE);
                        } else {
                            // For devices OTAHelper gets both icons and the DFU permission and
                            // decides their visibility.
                            OTAHelper.showDFUAlertIcon(((Device) operableItem).getHardwareDescriptor(), mDFUAlertIcon, mAlertIcon, permissionsManager.isDeviceUpgradingAvailableForDFU(operableItem));
                        }
                        AviOnLogger.d(TAG, "updating OperableItemListItemViewHolder");
                        // Any redraw closes an open quick-actions menu.
                        dismissQuickActions();
                        tagLabel.setSelected(isOn);
                        if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
                            tagLabel.setVisibility(View.INVISIBLE);
                        } else {
                            tagLabel.setVisibility(View.VISIBLE);
                            // Any non-device item that is not a group is labeled as a scene.
                            tagLabel.setText(Item.Tag.GROUP.equals(operableItem.getTypeTag()) ? R.string.group_caps : R.string.scene_caps);
                        }
                        mContextualMenu.setUnit(operableItem, isMeshActive);
                        mLabel.setText(operableItem.getName());
                        AviOnLogger.d(TAG, "OperableItem PIC: " + operableItem.getPictureID());
                        // The last argument, true when the item is off, is passed with the picture
                        // and its update time.
                        PictureMapper.setImage(mThumbnailWithShadow.getImageView(), mProgressBar, operableItem.getPicture(), operableItem.getPictureLastUpdate(), !isOn);
                        mBgLayout.setSelected(isOn);
                        mLabel.setSelected(isOn);
                        mScheduleLabel.setSelected(isOn);
                        mOnOffLedLight.setSelected(isOn);
                        mThumbnailWithShadow.setHasShadow(!isOn);
                        if (operableItem.hasActiveSchedule()) {
                            mScheduleLabel.setText(operableItem.getNextScheduleAction());
                        } else {
                            mScheduleLabel.setText(R.string.no_schedule);
                        }
                        if (operableItem.supportDim()) {
                            if (isOn) {
                                // Chooses the bar position for an on item: dim 0 with last value 0
                                // gives 255; dim 80 gives 80; dim 0 with last value 128 gives 128.
                                // Off items show 0.
                                if (operableItem.dim() == 0 && operableItem.dimLastValue() == 0) {
                                    mDimmer.setProgress(255);
                                } else if (operableItem.dim() != 0) {
                                    mDimmer.setProgress(operableItem.dim());
                                } else {
                                    mDimmer.setProgress(operableItem.dimLastValue());
                                }
                            } else {
                                mDimmer.setProgress(0);
                            }
                        }
                        if (operableItem.supportDim()) {
                            mOnOffLedLight.setVisibility(View.GONE);
                            mDimmer.setVisibility(View.VISIBLE);
                        } else {
                            mOnOffLedLight.setVisibility(View.VISIBLE);
                            mDimmer.setVisibility(View.GONE);
                        }
                        // The dimmer stays visible but disabled when the user lacks control
                        // permission for this item.
                        mDimmer.setEnabled(permissionsManager.isControlAvailable(operableItem));
                        mCountdownOnOffImage.setSelected(isOn);
                        if (operableItem.isActiveCountdown()) {
                            mCountdownOnOffImage.setVisibility(View.VISIBLE);
                        } else {
                            mCountdownOnOffImage.setVisibility(View.GONE);
                        }
                        mMenuIcon.setSelected(isOn);
                        mAlertIcon.setSelected(isOn);
                        if (onSortMode) {
                            mOverView.setVisibility(View.VISIBLE);
                            mHandlerView.setVisibility(View.VISIBLE);
                            // In sort mode the handle view becomes the drag handle for this row.
                            setDragHandleView(mHandlerView);
                        } else {
                            mOverView.setVisibility(View.GONE);
                            mHandlerView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // An exception stops the rest of this pass, leaving the remaining views as
                        // they were; it is logged, not rethrown.
                        AviOnLogger.e(TAG, "Error updating view: " + e);
                    }
                }
            });
        }
    }

    /**
     * Show quick actions from menu
     */
    @Override
    public void showQuickActions() {
        AnimationUtils.fadeIn(mContextualMenu);
        // Posts an event with this item's id; every registered holder receives it and passes it,
        // together with its own id, to onQuickActionsEvent.
        eventManager.post(QuickActionsEvent.createHideQuickActions(operableItem.getAviId()));
    }

    /**
     * Dismiss quick actions from menu
     */
    @Override
    public void dismissQuickActions() {
        AnimationUtils.fadeOut(mContextualMenu);
    }

    private void sendDimming(int dim) {
        Intent intent = new Intent(BROADCAST_ACTION_DIM);
        intent.putExtra(BROADCAST_ACTION_DIM_EXTRA, dim);
        intent.putExtra(BROADCAST_ACTION_DIM_EXTRA_ID, operableItem.getAviId());
        intent.putExtra(BROADCAST_ACTION_DIM_UPDATE, stopped);
        // A local broadcast only reaches receivers in this app process that are registered with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(itemView.getContext()).sendBroadcast(intent);
    }

    public void onEventMainThread(AvailableFirmwareEvent event) {
        updateView();
    }

    public void onEventMainThread(QuickActionsEvent event) {
        onQuickActionsEvent(event, operableItem.getAviId());
    }

    public void onEventMainThread(UpdateItemViewEvent event) {
        // Ids are compared, so only the holder showing that item redraws.
        if (event.getId() == operableItem.getAviId()) {
            updateView();
        }
    }

    public void onEventMainThread(SortItemsEvent event) {
        // Each holder takes the mode from the event and redraws, so the handles appear or
        // disappear on every row that receives it.
        this.onSortMode = event.isOnSortMode();
        updateView();
    }

    public void onEventMainThread(ConnectionEvent event) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected());
        updateView();
    }

}
