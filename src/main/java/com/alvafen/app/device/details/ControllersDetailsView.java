/*
 * Defines the controller-details view type, which adds nothing beyond ViewModelContext.
 */
package com.alvafen.app.device.details;

import com.alvafen.app.common.viewmodel.ViewModelContext;

public interface ControllersDetailsView extends ViewModelContext
{

}
