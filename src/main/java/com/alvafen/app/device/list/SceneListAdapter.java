/*
 * Keeps a list of scenes with one selected scene and the id of the last selected scene, and
 * reports every selection change to the listener given at construction. Each row item is built
 * from one scene and is handed this adapter, so its row can read and change the selection.
 */
package com.alvafen.app.device.list;

import com.alvafen.domain.Scene;

import java.util.Collection;

public class SceneListAdapter extends AviOnListAdapter<SceneItemListAdapterItem, Scene> {

    private OnSelectionListener listener;
    private int lastSelectedSceneId;

    /**
     * Constructor
     *
     * @param items             the items
     * @param lastSelectedSceneId
     */
    public SceneListAdapter(Collection<Scene> items, int lastSelectedSceneId, OnSelectionListener listener) {
        super(items);
        this.lastSelectedSceneId = lastSelectedSceneId;
        this.listener = listener;
    }

    /**
     * @See OnSelectionListener
     */
    @Override
    public void setSelectedItem(Scene item) {
        this.selectedItem = item;
        // Clearing the selection with null resets the id to 0.
        this.lastSelectedSceneId = item != null ? item.getAviId() : 0;
        listener.onSelectionUpdate();
    }

    @Override
    public SceneItemListAdapterItem createAdapterItem(Scene item) {
        return new SceneItemListAdapterItem(item, this);
    }

    public int getLastSelectedSceneId() {
        return lastSelectedSceneId;
    }

}
