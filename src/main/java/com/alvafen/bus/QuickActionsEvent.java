/*
 * Tells receivers to show or hide quick actions, optionally for an item id. The private
 * constructors can only be reached through the static factories.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class QuickActionsEvent implements Event {

    /**
     * Stays -1 when createHideQuickActions() is called without an id, so -1 marks a hide that is
     * not tied to any id.
     */
    private int id = -1;

    private boolean show;

    private QuickActionsEvent(boolean show) {
        this.show = show;
    }

    private QuickActionsEvent(int id, boolean show) {
        this.id = id;
        this.show = show;
    }

    public int getId() {
        return id;
    }

    public boolean isShow() {
        return show;
    }

    public static QuickActionsEvent createHideQuickActions() {
        return new QuickActionsEvent(false);
    }

    public static QuickActionsEvent createHideQuickActions(int id) {
        return new QuickActionsEvent(id, false);
    }

    public static QuickActionsEvent createShowQuickActions(int id) {
        return new QuickActionsEvent(id, true);
    }

}
