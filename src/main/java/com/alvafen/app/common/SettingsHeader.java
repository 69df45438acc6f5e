/*
 * A compound LinearLayout that inflates the settings_header layout into itself and offers
 * chainable setters for an item's tag label, title, image, schedule text and favorites checkbox.
 * setDeviceType chooses which of the divider, favorites row, schedule text and edit icons are
 * visible, based on the item tag, sceneMode and the user's favorites access. setSceneMode only
 * stores its flag, so it must be called before setDeviceType to take effect. XML attributes are
 * only stored in string fields, which the getters return until a setter replaces them.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.domain.Item;
import com.alvafen.domain.User;
import com.alvafen.util.FontUtils;
import com.alvafen.util.PictureMapper;

public class SettingsHeader extends LinearLayout {


    private static final String TAG = SettingsHeader.class.getSimpleName();

    private View favoritesContainer;
    private TextView itemTagTextView;
    private TextView itemTitle;
    private RoundedImageView itemImage;
    private ProgressBar mProgressBar;
    private ImageView itemImageIcon;
    private ImageView editName;
    private View divider;
    private TextView scheduleDescription;
    private AppCompatCheckBox favSwitch;
    private String itemTagText;
    private String itemNameText;
    private String scheduleDescriptionText;
    private String showFavText;
    private String lasUpdateDate;
    /**
     * Default tag that init passes to setDeviceType while the view is being built.
     */
    private Item.Tag itemTag = Item.Tag.DEVICE;

    private boolean sceneMode = false;
    private boolean showingInFav = false;
    private CompoundButton.OnCheckedChangeListener itemFavChangeListener;

    public SettingsHeader(Context context) {
        super(context);
        init(context);
    }

    public SettingsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        // This isInEditMode is the View's layout-preview check; in preview, styled attributes are
        // not read.
        if (!isInEditMode()) {
            initAttributes(context, attrs);
        }
    }

    public SettingsHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        if (!isInEditMode()) {
            initAttributes(context, attrs);
        }
    }

    private void initAttributes(Context mContext, AttributeSet mAttrs) {
        // The numeric indices are positions in the R.styleable.SettingsHeader array, so they must
        // match that array's order.
        TypedArray attributes = mContext.obtainStyledAttributes(mAttrs, R.styleable.SettingsHeader, 0, 0);
        try {
            itemTagText = attributes.getString(2);
            itemNameText = attributes.getString(1);
            scheduleDescriptionText = attributes.getString(3);
            showingInFav = attributes.getBoolean(4, false);
            showFavText = attributes.getString(0);
        } catch (Exception e) {
            Log.e(TAG, " SETTINGS HEADER: Error loading attributes");
        } finally {
            // Recycled in finally so the TypedArray is released even when reading an attribute
            // fails.
            attributes.recycle();
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this header and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.settings_header, this, true);
        itemTagTextView = (TextView) findViewById(R.id.item_tag_label);
        itemTitle = (TextView) findViewById(R.id.item_title);
        itemImage = (RoundedImageView) findViewById(R.id.item_image);
        itemImageIcon = (ImageView) findViewById(R.id.edit_image_icon);
        editName = (ImageView) findViewById(R.id.edit_name);
        divider = findViewById(R.id.bottom_divider);
        favSwitch = (AppCompatCheckBox) findViewById(R.id.show_in_favorites_chk);
        favoritesContainer = findViewById(R.id.show_in_favorites_container);
        scheduleDescription = (TextView) findViewById(R.id.schedule_description);
        mProgressBar = (ProgressBar) findViewById(R.id.item_device_image_progress);
        // Fonts and User lookups are skipped in layout preview.
        if (!isInEditMode()) {
            FontUtils.applyFont(itemTagTextView, FontUtils.Fonts.MEDIUM, true);
            // At construction sceneMode is false and the tag is DEVICE, so the favorites row is
            // shown only when the user has favorites access.
            setDeviceType(itemTag);
            FontUtils.applyFont(itemTitle, FontUtils.Fonts.REGULAR);
        }
    }

    public void setDeviceType(Item.Tag type) {
        // Scene mode hides the name and image edit icons, but nothing here shows them again if
        // scene mode is later turned off.
        if (sceneMode) {
            editName.setVisibility(GONE);
            itemImageIcon.setVisibility(GONE);
        }
        switch (type) {
            case DEVICE: {
                // For example, a user with favorites access and sceneMode false gets the divider
                // and favorites row shown; with sceneMode true both are hidden.
                if (User.getInstance().hasFavoritesAccess() && !sceneMode) {
                    divider.setVisibility(VISIBLE);
                    favoritesContainer.setVisibility(VISIBLE);
                } else {
                    divider.setVisibility(GONE);
                    favoritesContainer.setVisibility(GONE);
                }
                break;
            }
            case GROUP: {
                // Groups never show the schedule description, whatever the favorites access.
                scheduleDescription.setVisibility(GONE);
                if (User.getInstance().hasFavoritesAccess() && !sceneMode) {
                    divider.setVisibility(VISIBLE);
                    favoritesContainer.setVisibility(VISIBLE);
                } else {
                    divider.setVisibility(GONE);
                    favoritesContainer.setVisibility(GONE);
                }
                break;
            }
            case SCENE: {
                if (User.getInstance().hasFavoritesAccess() && !sceneMode) {
                    divider.setVisibility(VISIBLE);
                    favoritesContainer.setVisibility(VISIBLE);
                } else {
                    divider.setVisibility(GONE);
                    favoritesContainer.setVisibility(GONE);
                }
                break;
            }
            // CONTROLLER has no break and falls through to RAB, so both tags hide the divider,
            // favorites row and schedule text whatever the user's access.
            case CONTROLLER: {
            }
            case RAB: {
                divider.setVisibility(GONE);
                divider.setVisibility(GONE);
                favoritesContainer.setVisibility(GONE);
                scheduleDescription.setVisibility(GONE);
                break;
            }
            // Any other tag leaves visibility as it was, apart from the scene-mode icons hidden
            // above.
            default:
                break;
        }
    }

    public SettingsHeader setItemLabelTagText(String text) {
        itemTagTextView.setText(text);
        this.itemTagText = text;
        return this;
    }

    public String getItemLabelTagText() {
        return itemTagText;
    }

    public SettingsHeader setItemTitle(String text) {
        itemTitle.setText(text);
        this.itemNameText = text;
        return this;
    }

    public String getItemTitle() {
        return itemNameText;
    }

    /**
     * Reads lasUpdateDate at call time, so setItemImageDate must be called first for the date to
     * be used.
     */
    public SettingsHeader setItemImage(String url) {
        PictureMapper.setImage(itemImage, mProgressBar, url, lasUpdateDate);
        return this;
    }

    public SettingsHeader setItemImageDate(String imageDate) {
        lasUpdateDate = imageDate;
        return this;
    }

    public SettingsHeader setItemImageSelected(boolean selected) {
        itemImage.setSelected(selected);
        return this;
    }

    public SettingsHeader setItemScheduleDescription(String description) {
        scheduleDescription.setText(description);
        // The font is applied again on every call, after the text is set.
        FontUtils.applyFont(scheduleDescription, FontUtils.Fonts.REGULAR);

        return this;
    }

    public SettingsHeader setItemFavChecked(boolean checked) {
        favSwitch.setChecked(checked);
        return this;
    }

    public SettingsHeader setItemFavText(String text) {
        favSwitch.setText(text);
        return this;
    }

    /**
     * Only stores the flag; views change on the next setDeviceType call.
     */
    public SettingsHeader setSceneMode(boolean isScene) {
        sceneMode = isScene;
        return this;
    }

    /**
     * Replaces any previous listener; CompoundButton calls it when setChecked changes the state,
     * so setItemFavChecked after this also fires it.
     */
    public void setItemFavChangeListener(CompoundButton.OnCheckedChangeListener itemFavChangeListener) {
        this.itemFavChangeListener = itemFavChangeListener;
        favSwitch.setOnCheckedChangeListener(this.itemFavChangeListener);
    }
}
