/*
 * Callbacks reporting when a configuration clone starts and when it completes.
 */
package com.alvafen.app.device.list

import com.alvafen.app.common.viewmodel.ViewModelContext

interface CloneConfigurationViewModelContext : ViewModelContext {
    fun onCloneConfigurationStarted()

    fun onCloneConfigurationCompleted()
}
