/*
 * Abstract screen where the user picks the device, group or scene that a controller, or one of its
 * numbered slots, should control, using a carousel held by the association component. init fills
 * the carousel from the view model's lists and the current association, then sets up the "create
 * new" and "unlink" views. Bus events for carousel changes, carousel updates and filter clicks
 * keep selectedOperableItem and the view model's pending controlled item in step. A successful
 * result from the members chooser sets returnedFromCreatedEvent, rebuilds the adapters and runs
 * init again, which clears the flag. Subclasses supply afterInit and both text views.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.session.MembersRunner;
import com.alvafen.bus.CarouselItemChangeEvent;
import com.alvafen.bus.FilterCarouselClickEvent;
import com.alvafen.bus.UpdatedCarouselEvent;
import com.alvafen.domain.ControlledItem;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.util.AssociationComponent;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;

/**
 * The annotation lets AndroidAnnotations inject membersRunner and the slot extra below.
 */
@EActivity
public abstract class AssociationActivity extends BaseControllersDetailsActivity<ControllerDetailsViewModel> {

    @Bean
    protected MembersRunner membersRunner;

    /**
     * Slot number as a string; null means the controller's own operable item is edited, otherwise
     * it is parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException.
     */
    @Extra
    protected String slot;

    /**
     * Item currently chosen in the carousel; it is set from the slot, from carousel events or from
     * a newly created group or scene.
     */
    protected OperableItem selectedOperableItem;
    /**
     * Null makes the "create new" click do nothing; filter clicks and configureCreateGroupScene
     * set it to GROUP or SCENE.
     */
    protected MembersActivity.MembersType membersType = null;
    /**
     * Set by onResult just before it reruns init, which clears it; while true, carousel updates
     * repost a click change event and carousel changes do not overwrite the pending item.
     */
    protected boolean returnedFromCreatedEvent = false;

    /**
     * False by default, which keeps the unlink view hidden in configureUnlink.
     */
    protected boolean willShowUnlink = false;

    @Override
    protected ControllerDetailsViewModel createViewModel() {
        return ControllerDetailsViewModel_.getInstance_(this);
    }

    @Override
    public void init() {
        // After a group or scene is created, the carousel starts on that new item rather than on
        // the saved association.
        if (returnedFromCreatedEvent) {
            returnedFromCreatedEvent = false;
            getAssociationComponent().init(getSupportFragmentManager(), viewModel.getDevices(), viewModel.getGroups(), viewModel.getScenes(), viewModel.getNewControlledOperableItem());
            selectedOperableItem = viewModel.getNewControlledOperableItem();
        } else {
            // Copies the saved name, picture and controlled item into the pending fields so that
            // edits start from the current state.
            viewModel.setOriginalItems();
            
            if (slot == null) {
                getAssociationComponent().init(getSupportFragmentManager(), viewModel.getDevices(), viewModel.getGroups(), viewModel.getScenes(), viewModel.getItem().getOperableItem());
            } else {
                // For example, slot "2" reads the item's controlled item for slot 2 and starts the
                // carousel on its operable item.
                ControlledItem controlledItem = viewModel.getItem().getControlledItem(Integer.parseInt(slot));
                
                if (controlledItem != null) {
                    getAssociationComponent().init(getSupportFragmentManager(), viewModel.getDevices(), viewModel.getGroups(), viewModel.getScenes(), session.getCurrentLocation().getOperableItem(controlledItem.getOperableItemId()));
                    
                    selectedOperableItem = session.getCurrentLocation().getOperableItem(controlledItem.getOperableItemId());
                } else {
                    // The slot has no association, so the carousel starts with nothing selected.
                    getAssociationComponent().init(getSupportFragmentManager(), viewModel.getDevices(), viewModel.getGroups(), viewModel.getScenes(), null);
                }
            }
        }
        
        configureCreateGroupScene();
        // A null argument shows unlink whenever it is enabled and the component has a controlled
        // item.
        configureUnlink(null);
        
        getCreateNewTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (membersType != null) {
                    membersRunner.startMembersChooser(membersType, true);
                }
            }
        });
        
        getUnlinkTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlink clears the pending association and returns a null result before the
                // screen finishes.
                viewModel.setNewControlledOperableItem(null);
                sendIntentForResultAndFinish(null);
            }
        });
        
        setUpOperableItems();
        
        afterInit();
    }

    /**
     * Maps the active filter to a members type and label; under DEVICES membersType keeps its old
     * value but the view is hidden, and it is shown only when group creation is permitted.
     */
    private void configureCreateGroupScene() {
        if (AssociationComponent.ActiveFilter.GROUPS.equals(getAssociationComponent().getActiveFilter())) {
            membersType = MembersActivity.MembersType.GROUP;
            getCreateNewTextView().setText(R.string.create_new_group_title);
        } else if (AssociationComponent.ActiveFilter.SCENES.equals(getAssociationComponent().getActiveFilter())) {
            membersType = MembersActivity.MembersType.SCENE;
            getCreateNewTextView().setText(R.string.create_new_scene_title);
        }

        getCreateNewTextView().setVisibility(View.GONE);
        
        if (permissionsManager.isGroupCreateAvailable() && !AssociationComponent.ActiveFilter.DEVICES.equals(getAssociationComponent().getActiveFilter())) { 
            getCreateNewTextView().setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Hidden by default; with a non-null item, unlink stays visible only while that item equals
     * the component's controlled item, so scrolling to any other item hides it.
     */
    private void configureUnlink(OperableItem operableItem) {
        getUnlinkTextView().setVisibility(View.GONE);
        
        if (willShowUnlink && getAssociationComponent().getControlledOperableItem() != null) {
            if (operableItem != null && !getAssociationComponent().getControlledOperableItem().equals(operableItem))
                getUnlinkTextView().setVisibility(View.GONE);
            else
                getUnlinkTextView().setVisibility(View.VISIBLE);
        }
    }    
    
    /**
     * Runs only with editing permission, once the carousel's initial position is set and while the
     * device list is non-empty, even when the group or scene filter is active.
     */
    public void onEvent(CarouselItemChangeEvent event) {
        if (permissionsManager.isControllerEditingAvailable() && getAssociationComponent().isInitialPositionSet() && !viewModel.getDevices().isEmpty()) {
            // A click-driven change leaves an existing pending item alone unless the user has just
            // switched filters.
            if(!event.isFromClick() || viewModel.getNewControlledOperableItem() == null || getAssociationComponent().isUserSelectedFilter()) {
                if (AssociationComponent.ActiveFilter.DEVICES.equals(getAssociationComponent().getActiveFilter())) {
                    selectedOperableItem = viewModel.findOperableItem(getAssociationComponent().getCarouselPagerAdapterDevices().getCurrentLocator());
                } else if (AssociationComponent.ActiveFilter.GROUPS.equals(getAssociationComponent().getActiveFilter())) {
                    selectedOperableItem = viewModel.findOperableItem(getAssociationComponent().getCarouselPagerAdapterGroups().getCurrentLocator());
                } else {
                    selectedOperableItem = viewModel.findOperableItem(getAssociationComponent().getCarouselPagerAdapterScenes().getCurrentLocator());
                }
                
                // Clears the switch flag so later clicks go back to keeping the pending item.
                getAssociationComponent().setUserSelectedFilter(false);
                
                if (selectedOperableItem != null && !returnedFromCreatedEvent) {
                    viewModel.setNewControlledOperableItem(selectedOperableItem);
                    
                    getAssociationComponent().setControlStatus();
                    getAssociationComponent().getControlledItem().setText(viewModel.getNewControlledOperableItem().getName());
                    
                    configureUnlink(selectedOperableItem);
                }
            } 
            
            // Falls back to the pending item so that later steps have a selection even when the
            // carousel lookup found nothing.
            if (selectedOperableItem == null && viewModel.getNewControlledOperableItem() != null) {
                selectedOperableItem = viewModel.getNewControlledOperableItem();   
            }
            
            saveCancelHelper.enableEditMode();
            
            updateAssociatedItem();
        }
    }

    /**
     * While returning from creation, a click-style change event is posted so the new item is
     * applied; otherwise the event's item becomes pending and unlink is rechecked against it.
     */
    public void onEvent(UpdatedCarouselEvent event) {
        if(returnedFromCreatedEvent) {
            eventManager.post(new CarouselItemChangeEvent(true));
        } else {
            updateCarouselPosition(event);
            configureUnlink(event.getOperableItem());
        }
    }

    private void updateCarouselPosition(UpdatedCarouselEvent event) {
        viewModel.setNewControlledOperableItem(event.getOperableItem());
    }

    /**
     * Selecting an empty group or scene list clears the pending item, leaves edit mode and shows
     * the prompt with the controller's name; any other tag clears membersType.
     */
    public void onEvent(FilterCarouselClickEvent event) {
        if (Item.Tag.GROUP.equals(event.getItemTag())) {
            if (viewModel.getGroups().isEmpty()) {
                viewModel.setNewControlledOperableItem(null);
                saveCancelHelper.disableEditMode();
                getAssociationComponent().showAssociateText(viewModel.getItem().getName());
            }
            
            membersType = MembersActivity.MembersType.GROUP;
        } else if (Item.Tag.SCENE.equals(event.getItemTag())) {
            if (viewModel.getScenes().isEmpty()) {
                viewModel.setNewControlledOperableItem(null);
                saveCancelHelper.disableEditMode();
                getAssociationComponent().showAssociateText(viewModel.getItem().getName());
            }
            
            membersType = MembersActivity.MembersType.SCENE;
        } else {
            membersType = null;
        }
        
        setUpOperableItems();
        // Runs after setUpOperableItems so that membersType and the label follow the filter that
        // is now active.
        configureCreateGroupScene();
    }

    @OnActivityResult(970)
    void onResult(int resultCode, @OnActivityResult.Extra ItemLocator locator) {
        if (resultCode == Activity.RESULT_OK) {
            returnedFromCreatedEvent = true;
            selectedOperableItem = session.getCurrentLocation().findOperableItem(locator);
            
            viewModel.setNewControlledOperableItem(selectedOperableItem);
            
            getAssociationComponent().createAdapters(getSupportFragmentManager(), viewModel.getDevices(), viewModel.getGroups(), viewModel.getScenes(), true);
            
            init();
        }
    }

    public abstract void afterInit();
    public abstract TextView getCreateNewTextView();
    public abstract TextView getUnlinkTextView();
}
