/*
 * Binds a Controller to a list row showing its name, thumbnail and check box, keeping the box in
 * step with the adapter's selection. showItem must run before getItem, since the controller is
 * only set there. Tapping the box flips its state, adds or removes the controller in the adapter's
 * selection and posts a CloneConfigurationEvent. A boolean array indexed by adapter position
 * mirrors each row's checked state beside that selection.
 */
package com.alvafen.app.device.list

import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.alvafen.R
import com.alvafen.app.common.list.ViewHolder
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.CloneConfigurationEvent
import com.alvafen.domain.Controller
import com.alvafen.event.EventManager
import com.alvafen.util.PictureMapper

class CloneConfigurationListItemViewHolder(view: View?, private val adapter: CloneConfigurationListAdapter) : ViewHolder<Controller>(view, adapter) {
    private val TAG = ScheduleListItemViewHolder::class.java.simpleName

    /**
     * Each holder builds its own EventManager, and clicks post through it.
     */
    private val eventManager = EventManager()

    private val mNameLabel: TextView
    private val mCheckedTextView: CheckedTextView
    private val mThumbnail: ImageView
    private val mProgressBar: ProgressBar

    /**
     * Set only in showItem, so getItem throws until a non-null controller has been shown.
     */
    private lateinit var mController: Controller

    private val isChecked: BooleanArray

    override fun getItem(): Controller = mController

    init {
        mNameLabel = view?.findViewById<View>(R.id.item_name_label) as TextView
        mCheckedTextView = view.findViewById<View>(R.id.item_check) as CheckedTextView
        mThumbnail = view.findViewById<View>(R.id.item_device_thumbnail) as ImageView
        mProgressBar = view.findViewById<View>(R.id.item_device_image_progress) as ProgressBar
        // Sized once from the adapter's item count when the holder is built; a position at or past
        // that size lands in showItem's catch, and the click listener skips the array write.
        isChecked = BooleanArray(adapter.itemCount)
    }

    override fun showItem(controller: Controller?) {
        if (controller != null) {
            this.mController = controller
            mNameLabel.text = mController.name
            PictureMapper.setImage(mThumbnail, mProgressBar, mController.picture, mController.pictureLastUpdate)

            // If the position lookup or the array access throws, the check box is set straight
            // from the adapter's selection and a debug line is logged.
            try {
                isChecked[adapter.getPosition(controller)] = adapter.selectedControllers.contains(controller)
                mCheckedTextView.isChecked = (isChecked[adapter.getPosition(controller)])
            } catch (e: Exception) {
                mCheckedTextView.isChecked = adapter.selectedControllers.contains(controller)
                AviOnLogger.d(TAG, "location not set")
            }

            // Replaced on every bind and captures this controller; it inverts the box's current
            // state, so an unchecked box becomes checked, the controller joins the adapter's
            // selection and the event carries true.
            mCheckedTextView.setOnClickListener {
                val checkBox = it as CheckedTextView
                val checked = !checkBox.isChecked
                val position = adapter.getPosition(controller)
                if (position in isChecked.indices) isChecked[position] = checked
                if (!checked) {
                    checkBox.isChecked = (false)
                    adapter.removeControllerToSelection(mController)
                } else {
                    checkBox.isChecked = (true)
                    adapter.addControllerToSelection(mController)
                }
                AviOnLogger.d(TAG, "checked: ${checkBox.isChecked}")
                eventManager.post(CloneConfigurationEvent(controller, checkBox.isChecked))
            }
        }
    }

    override fun showQuickActions() {}

    override fun dismissQuickActions() {}
}
