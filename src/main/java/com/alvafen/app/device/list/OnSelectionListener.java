/*
 * Callback with no arguments, fired when a selection changes.
 */
package com.alvafen.app.device.list;

public interface OnSelectionListener {

	void onSelectionUpdate();

}
