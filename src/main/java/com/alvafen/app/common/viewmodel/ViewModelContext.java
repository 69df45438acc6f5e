/*
 * Declares one callback, refresh, taking no arguments and returning nothing.
 */
package com.alvafen.app.common.viewmodel;

public interface ViewModelContext {
	public void refresh();
}
