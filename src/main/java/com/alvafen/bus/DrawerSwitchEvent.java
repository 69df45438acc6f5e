/*
 * Pairs a drawer item with an active flag. The item is a public field, while the flag is private
 * and read through isActive().
 */
package com.alvafen.bus;

import com.alvafen.app.device.DrawerItem;
import com.alvafen.event.Event;

public final class DrawerSwitchEvent implements Event {


    private boolean isActive;
    public DrawerItem  item;

    public DrawerSwitchEvent(boolean isActive,DrawerItem item){
        this.isActive = isActive;
        this.item = item;
    }

    public boolean isActive(){
        return isActive;
    }


}
