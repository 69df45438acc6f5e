package com.alvafen.app.device.list;

import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;

import java.util.List;

import org.androidannotations.annotations.EBean;

/**
 * The view model for the scene list
 */
@EBean
public class SceneListViewModel extends ItemViewModel<OperableItem, ViewModelContext> {

    /**
     * Gets the {@link Scene} items for this item in the {@link com.alvafen.app.device.list.SceneListAdapter}.
     *
     * @return The scene items
     */
    public List<Scene> getScenes() {
        // Returns null when the current item is not in the current location. Otherwise the item
        // itself is removed, so it is never offered as its own scene.
        if (session.getCurrentLocation().findItem(item.getAviId()).isPresent()) {
            // The cast assumes the found item is a Scene. Any other item type throws
            // ClassCastException.
            Scene currentItem = (Scene) session.getCurrentLocation().findItem(item.getAviId()).get();
            List<Scene> scenes = session.getCurrentLocation().getScenes();
            scenes.remove(currentItem);
            return scenes;
        }
        return null;
    }

}
