/*
 * Interface for the view behind members editing, adding a callback for when a members update
 * finishes.
 */
package com.alvafen.app.group;

import com.alvafen.app.common.viewmodel.ViewModelContext;

public interface MembersView extends ViewModelContext {

    void membersUpdateComplete();
}
