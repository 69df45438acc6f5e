/*
 * Inflates the clone configuration row and builds its view holder with the clone adapter held
 * here, not the adapter passed into createViewHolder.
 */
package com.alvafen.app.device.list

import android.view.View

import com.alvafen.R
import com.alvafen.app.common.list.AdapterItem
import com.alvafen.domain.Controller

class CloneControllerListAdapterItem (item: Controller, private val adapter: CloneConfigurationListAdapter) : AdapterItem<Controller, CloneConfigurationListItemViewHolder>(item) {

    override fun getLayoutRes(): Int = R.layout.item_list_clone_configuration

    override fun createViewHolder(adapter: AviOnListAdapter<*, *>, view: View): CloneConfigurationListItemViewHolder {
        return CloneConfigurationListItemViewHolder(view, this.adapter)
    }
}
