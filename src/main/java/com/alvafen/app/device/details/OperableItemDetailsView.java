/*
 * View callbacks for an item's details screen: reload, refresh, and react to removed group members
 * or scenes.
 */
package com.alvafen.app.device.details;

import com.alvafen.app.common.viewmodel.ViewModelContext;

public interface OperableItemDetailsView  extends ViewModelContext {


    void loadViewComponents();
    void refreshInfo();
    void refreshColorInfo();
    void groupMembersRemoved();
    void sceneRemoved();
}
