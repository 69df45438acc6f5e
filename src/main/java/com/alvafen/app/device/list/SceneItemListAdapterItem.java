/*
 * Binds a scene item to the item_list_scene layout and builds its SceneListItemViewHolder with the
 * scene adapter held here.
 */
package com.alvafen.app.device.list;

import android.view.View;

import com.alvafen.R;
import com.alvafen.domain.OperableItem;

/**
 * Scene item list adapter item
 */
public class SceneItemListAdapterItem extends BaseItemListAdapterItem {

    private SceneListAdapter adapter;

    /**
     * @param operableItem the item this adapter item displays
     */
    public SceneItemListAdapterItem(OperableItem operableItem, SceneListAdapter adapter) {
        super(operableItem);
        this.adapter = adapter;
    }

    @Override
    protected SceneListItemViewHolder createViewHolder(View itemView, View headerView, AviOnListAdapter adapter) {
        // Uses the stored SceneListAdapter rather than the adapter argument, so the holder gets
        // the scene-specific adapter.
        return new SceneListItemViewHolder(itemView, headerView, this.adapter);
    }

    @Override
    public int getItemContent() {
        return R.layout.item_list_scene;
    }
}
