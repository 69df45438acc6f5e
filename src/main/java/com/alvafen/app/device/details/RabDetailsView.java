/*
 * Adds a refreshInfo callback to the ViewModelContext contract.
 */
package com.alvafen.app.device.details;

import com.alvafen.app.common.viewmodel.ViewModelContext;

public interface RabDetailsView extends ViewModelContext {
  void refreshInfo();
}
