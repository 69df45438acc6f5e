/*
 * Lets the user copy one controller's configuration onto other controllers chosen from a list.
 * afterInject initializes the view model with the extra item locator and this activity as its
 * callback context. It then builds the adapter from the view model's controllers, so the adapter
 * already exists when afterViews attaches it to the recycler view. Row selections arrive as
 * CloneConfigurationEvent and switch save mode on or off. Saving passes the selection to the view
 * model, which reports start and completion through the callbacks that show the saving dialog and
 * finally close the screen.
 */
package com.alvafen.app.device.list

import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.SaveCancelHelper
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.CloneConfigurationEvent
import com.alvafen.domain.Controller
import com.alvafen.domain.ItemLocator
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_clone_configuration)
open class CloneConfigurationActivity : AuthorizedAviOnActivity(), SaveCancelHelper.SaveCancelInterface, CloneConfigurationViewModelContext {

    private val TAG = CloneConfigurationActivity::class.java.simpleName

    @ViewById(R.id.items_list_view)
    protected lateinit var recyclerView: RecyclerView
    protected var linearLayoutManagerWithSmoothScroller: LinearLayoutManagerWithSmoothScroller? = null

    @Bean
    protected lateinit var viewModel: CloneConfigurationViewModel
    @Bean
    protected lateinit var saveCancelHelper: SaveCancelHelper
    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    /**
     * Must be supplied with the intent; afterInject passes it to the view model.
     */
    @Extra
    protected lateinit var itemLocator: ItemLocator
    private var configurationListAdapter: CloneConfigurationListAdapter? = null
    private lateinit var dividerItemDecoration: DividerItemDecoration

    @AfterInject
    protected fun afterInject() {
        viewModel.initialize(itemLocator, this)
        populateAdapter()
        saveCancelHelper.init(getActivity() as AuthorizedAviOnActivity, this)
    }

    @AfterViews
    protected fun afterViews() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setActionBarTitle(getString(R.string.title_activity_clone_settings))
        recyclerView.adapter = configurationListAdapter
        recyclerView.setHasFixedSize(true)
        linearLayoutManagerWithSmoothScroller = LinearLayoutManagerWithSmoothScroller(getActivity())
        dividerItemDecoration = DividerItemDecoration(resources.getDrawable(R.drawable.divider_list))
        recyclerView.layoutManager = linearLayoutManagerWithSmoothScroller
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    protected fun populateAdapter() {
        val items = viewModel.getControllers()
        // The view model's item must be a Controller or the cast throws; it becomes the adapter's
        // controllerItem.
        configurationListAdapter = CloneConfigurationListAdapter(items, viewModel.item as Controller)
    }

    fun onEvent(e: CloneConfigurationEvent) {
        AviOnLogger.d(TAG, "CloneConfigurationEvent received, controller: " + e.controller.name + " selected: " + e.isSelected)
        // canSave is null when there is no adapter, true for a non-empty selection and false for
        // an empty one.
        val canSave = configurationListAdapter?.let {
            it.controllersSelection?.let {
                !it.isEmpty()
            }
        }

        // A null result leaves edit mode as it is.
        if (canSave == true) {
            saveCancelHelper.enableEditMode()
        } else if (canSave == false) {
            saveCancelHelper.disableEditMode()
        }
    }

    override fun refresh() {

    }

    override fun onSaveSelected() {
        // Without an adapter there is no selection, and save does nothing.
        configurationListAdapter?.let {
            viewModel.cloneConfiguration(it.controllersSelection)
        }
    }

    override fun onCancelSelected() {
        finish()
    }

    override fun onCloneConfigurationStarted() {
        overlayDialogHelper.showSavingDialog(fragmentManager, getString(R.string.apply_multiple_sensor_settings), true)
    }

    override fun onCloneConfigurationCompleted() {
        // The screen closes only once the dialog has finished hiding.
        overlayDialogHelper.hideDialog(object : OverlayDialogHelper.DialogCallback() {
            override fun onFinish() {
                finish()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
