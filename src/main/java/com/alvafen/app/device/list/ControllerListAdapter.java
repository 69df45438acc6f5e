/*
 * List adapter over Items whose entries are ControllerListAdapterItems, each tagged with one of
 * two headers: Rab items get rabHeader and all other items get controllerHeader.
 */
package com.alvafen.app.device.list;

import com.alvafen.domain.Item;
import com.alvafen.domain.Rab;

import java.util.Collection;

public class ControllerListAdapter extends AviOnListAdapter<ControllerListAdapterItem, Item> {
    private BasicHeader rabHeader;
    private BasicHeader controllerHeader;

    public ControllerListAdapter(Collection<Item> items, BasicHeader rabHeader, BasicHeader controllerHeader) {
        super(items, rabHeader);
        this.rabHeader = rabHeader;
        this.controllerHeader = controllerHeader;
    }

    @Override
    public ControllerListAdapterItem createAdapterItem(Item item) {
        ControllerListAdapterItem controllerListAdapterItem = new ControllerListAdapterItem(item);
        // The check is made per item, so a mixed collection is split between the two headers.
        if (item instanceof Rab) {
            controllerListAdapterItem.setHeader(rabHeader);
        } else {
            controllerListAdapterItem.setHeader(controllerHeader);
        }
        return controllerListAdapterItem;
    }
}
