/*
 * Decides a component's reaction to a quick-actions event: show when the event shows its id,
 * dismiss when another id is targeted, otherwise nothing.
 */
package com.alvafen.util;

import com.alvafen.bus.QuickActionsEvent;

public class QuickActionsUtils {
    public static final int NO_ACTION = 0;
    public static final int SHOW = 1;
    public static final int DISMISS = 2;

    public static int processQuickActionsEvent(QuickActionsEvent quickActionsEvent, int id) {
        if (quickActionsEvent.isShow() && quickActionsEvent.getId() == id) return SHOW;
        if (quickActionsEvent.getId() != id) return DISMISS;

        return NO_ACTION;
    }
}
