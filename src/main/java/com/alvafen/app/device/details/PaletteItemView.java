/*
 * A palette grid cell that shows a color swatch, its 1-based number and a border that marks the
 * selected cell. bind sets the swatch, the label and the stored selection, and attaches a click
 * handler. A click records the cell's own number, posts a ColorPickedEvent through the cell's
 * EventManager and shows the border. onEventMainThread hides the border on cells whose stored
 * number differs from the picked one.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager;
import com.alvafen.bus.ColorPickedEvent;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_palette)
public class PaletteItemView extends RelativeLayout implements Subscriber {

    public static final int FIRST_POSITION = 1;
    public static final int WHITE_POSITION = 6;
    @ViewById(R.id.item_number)
    protected TextView numberText;

    @ViewById(R.id.bg_layout)
    protected View background;

    @ViewById(R.id.bg_border)
    protected View border;

    @Bean
    protected PermissionsManager permissionsManager;

    private int currentNumber = 0;

    private EventManager eventManager = new EventManager();

    public PaletteItemView(Context context) {
        super(context);
        eventManager.register(PaletteItemView.this);
    }

    public PaletteItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        eventManager.register(PaletteItemView.this);
    }

    /**
     * Needs the child views to exist, as they do after PaletteItemView_.build; on a view that is
     * not yet inflated, numberText, background and border are null.
     */
    public void bind(final int color, final int number, int currentNumber) {
        background.setBackgroundColor(color);
        numberText.setText(String.valueOf(number));
        this.currentNumber = currentNumber;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PaletteItemView.this.currentNumber = number;
                eventManager.post(new ColorPickedEvent(PaletteItemView.this.currentNumber, color));
                border.setVisibility(VISIBLE);
            }
        });

        // The border shows when the label equals the selection, for example number 4 with
        // currentNumber 4.
        border.setVisibility(number == this.currentNumber ? VISIBLE : GONE);
    }

    public void onEventMainThread(ColorPickedEvent event) {
        // Example: cell 5 is clicked and posts 5. A cell still holding selection 3 hides its
        // border, while cell 5, whose label "5" equals 5, keeps its border.
        if(event.getNumber() != currentNumber) {
            border.setVisibility(GONE);
        } else if(numberText.getText().toString().equals(String.valueOf(currentNumber))){
            border.setVisibility(VISIBLE);
        }
    }
}
