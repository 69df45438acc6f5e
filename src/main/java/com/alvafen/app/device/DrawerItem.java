/*
 * Value object for one drawer row: its label, icon resource, selection and divider flags, whether
 * it shows a switch and that switch's state, and whether the row is enabled. Instances are created
 * only through DrawerItemBuilder; after that only the selected and switch-active flags can change.
 */
package com.alvafen.app.device;

public class DrawerItem {

    private String itemName;

    private int itemIconId;

    private boolean selected;

    private boolean hasSwitch;

    private boolean isSwitchActive;

    private boolean topDividerEnabled;

    private boolean bottomDividerEnabled;

    /**
     * DrawerAdapter.isEnabled reads this flag, so false makes the row unclickable in the list, and
     * DrawerItemView draws its text grey.
     */
    private boolean itemEnabled;


    private DrawerItem(DrawerItemBuilder builder) {
        this.itemName = builder.itemName;
        this.itemIconId = builder.itemIconId;
        this.selected = builder.selected;
        this.hasSwitch = builder.hasSwitch;
        this.isSwitchActive = builder.isSwitchActive;
        this.topDividerEnabled = builder.topDividerEnabled;
        this.bottomDividerEnabled = builder.bottomDividerEnabled;
        this.itemEnabled = builder.itemEnabled;
    }

    public String getItemName() {
        return itemName;
    }

    public int getItemIconId() {
        return itemIconId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isTopDividerEnabled() {
        return topDividerEnabled;
    }

    public boolean isBottomDividerEnabled() {
        return bottomDividerEnabled;
    }

    public boolean isHasSwitch() {
        return hasSwitch;
    }

    public boolean isSwitchActive() {
        return isSwitchActive;
    }

    /**
     * DrawerItemView calls this when the user toggles the switch, keeping the item in step with
     * the widget so a later bind shows the same state.
     */
    public void setSwitchActive(boolean switchActive) {
        isSwitchActive = switchActive;
    }

    public boolean isItemEnabled() {
        return itemEnabled;
    }

    /**
     * Only name and icon are required; every flag defaults to false except itemEnabled, which
     * defaults to true. For example new DrawerItemBuilder(name, iconId).hasSwitch(true).build()
     * gives an enabled, unselected row with an unchecked switch and no dividers.
     */
    public static class DrawerItemBuilder {
        private String itemName;
        private int itemIconId;
        private boolean selected = false;
        private boolean hasSwitch = false;
        private boolean isSwitchActive = false;
        private boolean topDividerEnabled = false;
        private boolean bottomDividerEnabled = false;
        private boolean itemEnabled = true;


        public DrawerItemBuilder(String itemName, int itemIconId) {
            this.itemName = itemName;
            this.itemIconId = itemIconId;
        }

        public DrawerItemBuilder selected(boolean val) {
            selected = val;
            return this;
        }

        public DrawerItemBuilder hasSwitch(boolean val) {
            hasSwitch = val;
            return this;
        }

        public DrawerItemBuilder isSwitchActive(boolean val) {
            isSwitchActive = val;
            return this;
        }

        public DrawerItemBuilder topDividerEnabled(boolean val) {
            topDividerEnabled = val;
            return this;
        }

        public DrawerItemBuilder bottomDividerEnabled(boolean val) {
            bottomDividerEnabled = val;
            return this;
        }

        public DrawerItemBuilder itemEnabled(boolean val) {
            this.itemEnabled = val;
            return this;
        }

        public DrawerItem build() {
            return new DrawerItem(this);
        }

    }
}
