package com.alvafen.app.device.details;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.alvafen.R;
import com.alvafen.app.AviOnSession;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Grid adapter holding ten color bands. Each band adds column_quantity shades, stepping from a
 * start color toward a lighter end color.
 */
@EBean
public class PaletteAdapter extends BaseAdapter {

    @RootContext
    protected Context context;

    @Bean
    protected AviOnSession session;

    public static final Integer FIRST_INITIAL_COLOR = 0xC7C65C;
    public static final Integer FIRST_FINAL_COLOR = 0xFFFFFF;

    private List<Integer> colorList = new ArrayList<Integer>();
    private int currentSelected, colorGridColumnWidth, colorGridColumnHeight;

    /**
     * Call this before the adapter is shown: until then colorList is empty and getCount returns 0.
     * Calling it again replaces the list rather than appending to it.
     */
    public void init(int colorGridColumnWidth, int colorGridColumnHeight, int currentSelected) {
        this.currentSelected = currentSelected;
        this.colorGridColumnWidth = colorGridColumnWidth;
        this.colorGridColumnHeight = colorGridColumnHeight;
        Integer[][] gradient = {
                {FIRST_INITIAL_COLOR, FIRST_FINAL_COLOR},
                {0x909145, 0xD8D8B6},
                {0x457744, 0xB7E7B5},
                {0x457776, 0xB4E7E8},
                {0x3C54AA, 0x9FB8F2},
                {0x5D4F9A, 0xCEB7ED},
                {0x784977, 0xE8B6E9},
                {0xBB5144, 0xF4B7B5},
                {0xBB663D, 0xF4BB9E},
                {0xCF983C, 0xFFED9F}
        };

        colorList = new ArrayList<Integer>();

        for (int i = 0; i < gradient.length; i++) {
            for (int d = 0; d < context.getResources().getInteger(R.integer.column_quantity); ++d) {
                // With column_quantity 5 the percents are 20, 40, 60, 80 and 100. The start color
                // never appears, and the last cell of each band is exactly the end color. Integer
                // division truncates, so 3 columns give 33, 66 and 100.
                colorList.add(interpolateColors(gradient[i][0], gradient[i][1], (d + 1) * 100 / context.getResources().getInteger(R.integer.column_quantity)));
            }
        }
    }

    /**
     * The picked cell's 1-based number, so that cells built afterwards show the border on it.
     */
    public void setCurrentSelected(int currentSelected) {
        this.currentSelected = currentSelected;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        PaletteItemView paletteItemView = PaletteItemView_.build(context);
        // The shown numbers are 1-based (position + 1), and currentSelected is compared against
        // that number.
        paletteItemView.bind(getItem(position), position+1, currentSelected);
        paletteItemView.setLayoutParams(new AbsListView.LayoutParams(colorGridColumnWidth ,colorGridColumnHeight));
        return paletteItemView;
    }

    public int getCount() {
        return colorList.size();
    }

    public Integer getItem(int location) {
        return colorList.get(location);
    }

    public long getItemId(int i) {
        return (long)i;
    }

    /**
     * Returns a gradient between two colors.
     *
     * @param color1 beginning color
     * @param color2 ending color
     * @param average value between (0 - 100)
     * @return interpolated color by the average value
     */
    public int interpolateColors(int color1, int color2, int average) {
        int red1 = Color.red(color1);
        int red2 = Color.red(color2);
        int r = linearInterpolation(red1, red2, average);
        red1 = Color.green(color1);
        red2 = Color.green(color2);
        int g = linearInterpolation(red1, red2, average);
        red1 = Color.blue(color1);
        red2 = Color.blue(color2);
        // Color.rgb makes the result fully opaque even though the gradient constants carry no
        // alpha byte.
        return Color.rgb(r, g, linearInterpolation(red1, red2, average));
    }

    /**
     * Simple linear interpolation of a value on a scale between 0 and 100
     *
     * @param a a value
     * @param b b value
     * @param f a value between 0 <= f <= 100
     * @return linear interpolation between the two color components
     */
    private int linearInterpolation(int a, int b, int f) {
        // Integer math truncates toward zero. For a=199, b=255, f=20 the result is 199 + 1120/100
        // = 210. f=0 returns a and f=100 returns b.
        return a + f * (b - a) / 100;
    }

}
