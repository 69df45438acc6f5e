/*
 * Adapter item contract that also names a layout for its content part.
 */
package com.alvafen.app.device.list;

public interface IComposedAviOnAdapter extends IAviOnAdapter {

    int getContentItemLayout();

}
