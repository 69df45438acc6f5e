/*
 * Shows one scene controller slot, either as an empty placeholder with its slot label or as a
 * filled row with an item's picture, name and type tag. The slot label and a divider flag come
 * from XML attributes in the constructors. configure applies the empty layout once the views are
 * injected, and reset and setOperableItem later switch between the two states.
 */
package com.alvafen.app.device.details

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.alvafen.R
import com.alvafen.app.component.RoundedImageView
import com.alvafen.domain.OperableItem
import com.alvafen.util.PictureMapper

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.scene_controller_cell)
open class SceneControllerCellView : LinearLayout {

    @ViewById(R.id.item_device_thumbnail)
    protected lateinit var imageView: RoundedImageView

    @ViewById(R.id.item_device_image_progress)
    protected lateinit var mProgressBar: ProgressBar

    @ViewById(R.id.item_device_label)
    protected lateinit var nameText: TextView

    @ViewById(R.id.item_tag_label)
    protected lateinit var tagText: TextView

    @ViewById(R.id.slot_text)
    protected lateinit var slotText: TextView

    @ViewById(R.id.edit_image)
    protected lateinit var editImage: ImageView

    @ViewById(R.id.full_slot)
    protected lateinit var fullSlot: View

    @ViewById(R.id.empty_slot)
    protected lateinit var emptySlot: View

    /**
     * Both keep these defaults when the view is built with the single-argument constructor or the
     * attribute is missing, so slot stays "1" if the XML gives none.
     */
    private var bottomDivider: Boolean = true
    private var slot: String = "1"

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.SceneControllerCellView)
            try {
                slot = array.getString(R.styleable.SceneControllerCellView_slot) ?: slot
                bottomDivider = array.getBoolean(R.styleable.SceneControllerCellView_bottom_divider, true)
            } finally {
                // Recycling in finally returns the TypedArray even if reading an attribute throws.
                array.recycle()
            }
        }
    }

    @AfterViews
    protected fun configure() {
        // Starts in the empty state; here the edit icon is INVISIBLE and keeps its space, while
        // reset makes it GONE.
        editImage.visibility = View.INVISIBLE
        emptySlot.visibility = View.VISIBLE
        fullSlot.visibility = View.GONE
        slotText.text = slot
    }

    @UiThread
    open fun reset() {
        editImage.visibility = View.GONE
        emptySlot.visibility = View.VISIBLE
        fullSlot.visibility = View.GONE

        tagText.text = ""
        nameText.text = ""
    }

    @UiThread
    open fun setOperableItem(operableItem: OperableItem) {
        editImage.visibility = View.VISIBLE
        emptySlot.visibility = View.GONE
        fullSlot.visibility = View.VISIBLE

        tagText.text = operableItem.typeTag.name
        nameText.text = operableItem.name
        // Hands the picture, its last-update time and the progress bar to PictureMapper, which
        // fills imageView.
        PictureMapper.setImage(imageView, mProgressBar, operableItem.picture, operableItem.pictureLastUpdate, true)
    }
}
