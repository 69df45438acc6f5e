/*
 * Tells receivers whether to show the toolbar logo, through a flag fixed at construction.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class ToolbarLogoEvent implements Event {

    boolean showLogo;

    public ToolbarLogoEvent(boolean showLogo) {
        this.showLogo = showLogo;
    }

    public boolean isShowLogo() {
        return showLogo;
    }
}
