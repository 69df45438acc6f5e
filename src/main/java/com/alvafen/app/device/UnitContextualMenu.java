/*
 * Shows a row of five image buttons that act on one operable item: scene, group, schedule, edit
 * and countdown. setUnit stores the item and the mesh flag, then updateAccess enables, disables
 * and lays out the buttons from the permission checks and the item's type tag. A ConnectionEvent
 * refreshes the mesh flag and runs updateAccess again. Each click either passes the item to the
 * MembersRunner singleton or starts a screen keyed by the item's locator, then hides the menu. The
 * click handlers and updateAccess all read the item that setUnit stored, so setUnit has to run
 * before them.
 */
package com.alvafen.app.device;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.HardwareDescriptorUtils;
import com.alvafen.app.countdown.CountdownActivity_;
import com.alvafen.app.device.details.NewOperableItemSettingsActivity_;
import com.alvafen.app.device.details.OperableItemSettingsActivity_;
import com.alvafen.app.device.list.SelectSchedulesActivity_;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.app.session.MembersRunner;
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Product;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.ContextualMenu;
import com.alvafen.util.OperableItemHelper;
import com.alvafen.util.ViewUtils;

public class UnitContextualMenu extends ContextualMenu implements MembersRunner.MembersListener, Subscriber {

    private LinearLayout container;
    /**
     * Private bus for this view only; registering with it in init is what lets onEventMainThread
     * below receive connection changes.
     */
    private EventManager eventManager = new EventManager();

    private ImageButton mSceneButton;
    private ImageButton mGroupButton;
    private ImageButton mScheduleButton;
    private ImageButton mEditButton;
    private ImageButton mCountdownButton;

    /**
     * Holds this same view and is handed to the members chooser, so the chooser can call back into
     * onMembersStarted.
     */
    private MembersRunner.MembersListener membersListener;
    /**
     * Connection state that gates the countdown button; set by setUnit and replaced by each
     * ConnectionEvent.
     */
    private boolean isMeshEnabled;

    protected PermissionsManager permissionsManager;

    public UnitContextualMenu(Context context) {
        super(context);
        init(context);
    }

    public UnitContextualMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflating with attachToRoot true adds the layout's children directly under this view,
        // which is why the findViewById calls below can find the buttons.
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.contextual_menu_list_item, this, true);

        container = (LinearLayout) findViewById(R.id.container);

        mSceneButton = (ImageButton) findViewById(R.id.scene_button);
        mGroupButton = (ImageButton) findViewById(R.id.group_button);
        mScheduleButton = (ImageButton) findViewById(R.id.schedule_button);
        mEditButton = (ImageButton) findViewById(R.id.edit_button);
        mCountdownButton = (ImageButton) findViewById(R.id.countdown_button);

        eventManager.register(this);

        registerCallbacks();

        // Register membersListener.onMembersStarted()
        membersListener = this;

        // Fetched last, but before setUnit can call updateAccess, which relies on it for every
        // enable check.
        permissionsManager = PermissionsManager_.getInstance_(context);
    }

    private void registerCallbacks() {
        // In the layout editor preview there is no real item or runner, so no listeners are
        // attached.
        if (isInEditMode()) {
            return;
        }

        mSceneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases: a scene item is started directly; a device that cannot take part in
                // scenes gets an alert instead; anything else opens the member chooser in scene
                // mode.
                if (Item.Tag.SCENE.equals(mOperableItem.getTypeTag())) {
                    MembersRunner_.getInstance_(getContext()).startScene(mOperableItem);
                } else if (Item.Tag.DEVICE.equals(mOperableItem.getTypeTag())) {
                    if (!mOperableItem.isSceneable()) {
                        // A DEVICE tag is taken to mean the item is a Device, so the cast reaches
                        // its hardware descriptor. When a scenes update exists the user is offered
                        // the OTA update; otherwise the second alert is shown.
                        if (OTAHelper.isScenesUpdateAvailable(((Device) mOperableItem).getHardwareDescriptor())) {
                            OperableItemHelper
                                    .showAlert(((Activity) getContext()).getFragmentManager(),
                                            getResources().getString(R.string.update_needed_message, mOperableItem.getName()),
                                            R.string.update_needed_title,
                                            R.string.update,
                                            R.string.cancel, new Runnable() {
                                                @Override
                                                public void run() {
                                                    OTAHelper.startOTA(mOperableItem, getContext());
                                                }
                                            }, null);
                        } else {
                            OperableItemHelper
                                    .showAlert(((Activity) getContext()).getFragmentManager(),
                                            getResources().getString(R.string.drag_member_message, mOperableItem.getName()),
                                            R.string.drag_member_title,
                                            R.string.ok, null);
                        }
                    } else {
                        // A device that can join scenes goes through the same chooser as the final
                        // branch.
                        MembersRunner_.getInstance_(getContext())
                                .startMembersChooser(mOperableItem, membersListener, MembersActivity.MembersType.SCENE);
                    }
                } else {
                    MembersRunner_.getInstance_(getContext()).startMembersChooser(mOperableItem, membersListener, MembersActivity.MembersType.SCENE);
                }
                // Runs after every branch, including the ones that only show an alert, so the menu
                // always closes on click.
                setVisibility(INVISIBLE);
            }
        });

        mGroupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A group item starts the group itself; any other item opens the chooser in group
                // mode.
                if (Item.Tag.GROUP.equals(mOperableItem.getTypeTag())) {
                    MembersRunner_.getInstance_(getContext()).startGroup(mOperableItem);
                } else {
                    MembersRunner_.getInstance_(getContext()).startMembersChooser(mOperableItem, membersListener, MembersActivity.MembersType.GROUP);
                }
                setVisibility(INVISIBLE);
            }
        });

        mScheduleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectSchedulesActivity_.intent(getContext()).itemLocator(mOperableItem.getLocator()).start();

                setVisibility(INVISIBLE);
            }
        });

        mEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only items with a hardware descriptor can be checked for features. A product
                // with HUE_CCT opens the newer settings screen, and every other case opens the
                // standard one.
                if (mOperableItem.isHardwareDescriptorable()) {
                    HardwareDescriptorUtils utils = new HardwareDescriptorUtils();
                    utils.init((HardwareDescriptorable) mOperableItem);
                    if (utils.getProduct().hasFeature(Product.Feature.HUE_CCT)) {
                        NewOperableItemSettingsActivity_.intent(getContext()).locator(mOperableItem.getLocator()).start();
                    } else {
                        OperableItemSettingsActivity_.intent(getContext()).locator(mOperableItem.getLocator()).start();
                    }
                } else {
                    OperableItemSettingsActivity_.intent(getContext()).locator(mOperableItem.getLocator()).start();
                }
                setVisibility(INVISIBLE);
            }
        });

        mCountdownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CountdownActivity_.intent(getContext()).itemLocator(mOperableItem.getLocator()).start();

                setVisibility(INVISIBLE);
            }
        });
    }

    @Override
    public void setUnit(OperableItem unit, boolean isMeshEnabled) {
        // Sets the item field that the click handlers read, then refreshes button state for it.
        mOperableItem = unit;
        this.isMeshEnabled = isMeshEnabled;

        updateAccess();
    }

    private void updateAccess() {
        ViewUtils.enableDisableView(mCountdownButton, isMeshEnabled);
        // Every button is made visible first because this view can be reused. The group button may
        // still be hidden from an earlier scene item.
        mScheduleButton.setVisibility(VISIBLE);
        mGroupButton.setVisibility(VISIBLE);
        mSceneButton.setVisibility(VISIBLE);
        mCountdownButton.setVisibility(VISIBLE);
        mEditButton.setVisibility(VISIBLE);

        // Enabled when full group editing is allowed, or when the user has group access and the
        // item is not itself a group. For example, with access but no editing, a device gives
        // enabled and a group gives disabled.
        ViewUtils.enableDisableView(mGroupButton, permissionsManager.isGroupEditingAvailable()
                || (permissionsManager.hasGroupAccess() && !Item.Tag.GROUP.equals(mOperableItem.getTypeTag())));
        // This call sets the countdown state that stays in effect: the mesh must be connected and
        // countdown must be allowed for this item.
        ViewUtils.enableDisableView(mCountdownButton, isMeshEnabled && permissionsManager.isCountdownAvailable(mOperableItem));
        ViewUtils.enableDisableView(mScheduleButton,
                permissionsManager.isScheduleAvailable(mOperableItem) && mOperableItem.isScheduleable());
        // Same rule as the group button: full scene editing, or scene access on an item that is
        // not already a scene.
        ViewUtils.enableDisableView(mSceneButton, permissionsManager.isScenesEditingAvailable()
                || (permissionsManager.hasScenesAccess() && !Item.Tag.SCENE.equals(mOperableItem.getTypeTag())));

        // The weight sum matches the number of buttons shown. A scene item hides the group button,
        // so the sum drops from 5 to 4.
        float weightSum = 5.0f;
        if (Item.Tag.SCENE.equals(mOperableItem.getTypeTag())) {
            mGroupButton.setVisibility(View.GONE);
            weightSum = 4.0f;
        }

        container.setWeightSum(weightSum);
    }

    @Override
    public void onMembersStarted() {
        setVisibility(INVISIBLE);
    }

    public void onEventMainThread(ConnectionEvent connectionEvent) {
        AviOnLogger.i("ContentValues", "ConnectionEvent received, state: " + connectionEvent.isConnected());
        // Stores the new connection state and re-evaluates all buttons, so countdown turns on or
        // off as the link comes and goes.
        isMeshEnabled = connectionEvent.isConnected();
        updateAccess();
    }
}
