/*
 * Shows one operable item's thumbnail in a list row and highlights it when that item is the active
 * one. bind stores the item, loads its picture through PictureMapper and sets the initial state.
 * After that, each AssociateItemEvent received through the holder's own EventManager re-evaluates
 * the highlight by comparing aviIds.
 */
package com.alvafen.app.device.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alvafen.R;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.bus.AssociateItemEvent;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.PictureMapper;

public class DeviceAssociateItemViewHolder extends RecyclerView.ViewHolder implements Subscriber {
    public static final float ALPHA_VALUE = 0.5f;
    public static final float NO_ALPHA = 1f;
    private ProgressBar operableItemImageProgress;
    private RoundedImageView operableItemThumbnail;
    private View view;
    private FrameLayout imageContainer;
    private OperableItem operableItem;
    /**
     * Each holder owns a separate EventManager and registers itself in the constructor.
     */
    private EventManager eventManager = new EventManager();

    public DeviceAssociateItemViewHolder(View itemView) {
        super(itemView);
        view = itemView;
        eventManager.register(this);
        operableItemImageProgress = (ProgressBar) itemView.findViewById(R.id.item_device_image_progress);
        operableItemThumbnail = (RoundedImageView) itemView.findViewById(R.id.item_device_thumbnail);
        imageContainer = (FrameLayout) itemView.findViewById(R.id.image_area);
    }

    public void bind(final OperableItem operableItem, boolean isActive) {
        this.operableItem = operableItem;
        PictureMapper.setImage(operableItemThumbnail, operableItemImageProgress, operableItem.getPicture(), operableItem.getPictureLastUpdate());
        setActive(isActive);
    }

    /**
     * An active row drops the shadow and marks the thumbnail and container selected; an inactive
     * row restores the shadow and clears both. invalidate redraws the thumbnail in its new state.
     */
    private void setActive(boolean active) {
        if (active) {
            operableItemThumbnail.setHasShadow(false);
            operableItemThumbnail.setSelected(true);
            imageContainer.setSelected(true);
            operableItemThumbnail.invalidate();
        } else {
            operableItemThumbnail.setHasShadow(true);
            operableItemThumbnail.setSelected(false);
            imageContainer.setSelected(false);
            operableItemThumbnail.invalidate();
        }
    }

    /**
     * Highlights only when activeItem has the bound item's aviId; a null activeItem or a different
     * id clears the highlight. bind must run first, since operableItem is dereferenced here.
     */
    public void updateView(OperableItem activeItem, boolean active) {
        if (activeItem != null && activeItem.getAviId() == operableItem.getAviId()) {
            setActive(true);
        } else {
            setActive(false);
        }
    }

    public void onEvent(AssociateItemEvent event) {
        updateView(event.getOperableItem(), event.isActive());
    }
}
