/*
 * A labelled row for grouped lists that shows a label with either a value and arrow, an on/off
 * switch, or a value, arrow and colour swatch. The label, value, divider and row kind come from
 * XML attributes in the constructor, and configure() pushes them into the child views once those
 * are bound. After that, the setters and setEnabled change the bound views directly, so they need
 * the views to exist first. setEnabled recolours the texts and the arrow, which overrides any
 * colour set earlier through setValueColor.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;

/**
 * It is a custom view class that allow you to show certain label in a grouped list
 */
@EViewGroup(R.layout.controller_cell)
public class CustomCellView extends LinearLayout {

    // Types
    private static final int TYPE_KEY_VALUE = 0;
    private static final int TYPE_TOGGLE = 1;
    private static final int TYPE_COLOR = 2;

    // View controls
    @ViewById(R.id.label)
    protected TextView labelTv;
    @ViewById(R.id.value)
    protected TextView valueTv;
    @ViewById(R.id.arrow_image)
    protected ImageView arrowIv;
    @ViewById(R.id.divider)
    protected View dividerView;
    @ViewById(R.id.toggle)
    protected Switch toggleSwitch;
    @ViewById(R.id.color_selected)
    protected View colorSelectedView;

    //Alpha
    private static final int ALPHA_30_PERCENT = 76;

    // Package resources
    @ColorRes(R.color.main)
    int mainColor;
    @ColorRes(R.color.black)
    int blackColor;
    @ColorRes(R.color.grey_5)
    int disabledColor;

    // Settings
    private boolean bottomDivider = true;
    private String label = "";
    private String value = "";
    /**
     * These defaults hold for the one-argument constructor, which reads no attributes: divider
     * shown, empty texts and a key-value row.
     */
    private int type = TYPE_KEY_VALUE;

    public CustomCellView(Context context) {
        super(context);
    }

    public CustomCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * Delegates to the three-argument constructor, which already reads the attributes, then reads
     * them once more; both passes write the same fields.
     */
    public CustomCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomCellView);
            // The finally block recycles the TypedArray even if a getter throws; a missing divider
            // or type attribute falls back to true and to the key-value row.
            try {
                // Indexes into the CustomCellView styleable
                label = a.getString(1);
                value = a.getString(3);
                bottomDivider = a.getBoolean(0, true);
                type = a.getInteger(2, TYPE_KEY_VALUE);
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Runs once the child views are bound, so the values read from the attributes can reach them;
     * the setters below rely on this having happened.
     */
    @AfterViews
    protected void configure() {
        labelTv.setText(label);
        valueTv.setText(value);
        dividerView.setVisibility(bottomDivider ? VISIBLE : GONE);

        switch (type) {
            case TYPE_KEY_VALUE:
                valueTv.setVisibility(VISIBLE);
                arrowIv.setVisibility(VISIBLE);
                toggleSwitch.setVisibility(GONE);
                colorSelectedView.setVisibility(GONE);
                break;

            case TYPE_TOGGLE:
                valueTv.setVisibility(GONE);
                arrowIv.setVisibility(GONE);
                toggleSwitch.setVisibility(VISIBLE);
                // Toggle rows start switched on; callers change this through setToggleStatus.
                toggleSwitch.setChecked(true);
                colorSelectedView.setVisibility(GONE);
                break;

            case TYPE_COLOR:
                valueTv.setVisibility(VISIBLE);
                arrowIv.setVisibility(VISIBLE);
                toggleSwitch.setVisibility(GONE);
                colorSelectedView.setVisibility(VISIBLE);
                break;

            // Any other type number leaves every child at the visibility the layout gives it.
            default:
                break;
        }
    }

    /**
     * Keeps the field in step with the view; labelTv must already be bound, so this is only for
     * use after inflation.
     */
    public void setLabel(String label) {
        this.label = label;
        labelTv.setText(label);
    }

    public void setValue(String value) {
        this.value = value;
        valueTv.setText(value);
    }

    public boolean getToggleStatus() {
        return toggleSwitch.isChecked();

    }

    public void setToggleStatus(boolean status) {
        toggleSwitch.setChecked(status);
    }

    public Switch getToggleSwitch() {
        return toggleSwitch;
    }

    public View getColorSelectedView() {
        return colorSelectedView;
    }

    /**
     * A later setEnabled call replaces this colour with the main or the disabled colour.
     */
    public void setValueColor(int color) {
        valueTv.setTextColor(color);
    }

    public void hideArrow() {
        arrowIv.setVisibility(GONE);
    }

    /**
     * Uses the same drawable as the disabled state, and setEnabled(true) swaps it back.
     */
    public void useBlackArrow() {
        arrowIv.setImageResource(R.drawable.arrow_cell_off);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            labelTv.setTextColor(blackColor);
            valueTv.setTextColor(mainColor);
            arrowIv.setImageResource(R.drawable.arrow_cell_on);
            arrowIv.setImageAlpha(255);

        } else {
            labelTv.setTextColor(disabledColor);
            valueTv.setTextColor(disabledColor);
            arrowIv.setImageResource(R.drawable.arrow_cell_off);
            // 76 of 255 is about 30% opacity (76 / 255 ≈ 0.298), which fades the arrow; the
            // enabled branch restores full 255.
            arrowIv.setImageAlpha(ALPHA_30_PERCENT);
        }

        // The switch follows the row's enabled state, so a disabled toggle row cannot be flipped.
        toggleSwitch.setEnabled(enabled);
    }
}
