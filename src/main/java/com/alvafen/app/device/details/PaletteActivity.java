/*
 * Shows a grid of backlight colors sized to fill the screen, with the original color highlighted.
 * A ColorPickedEvent records the choice, moves the grid highlight and turns on save/cancel edit
 * mode. Save posts a BacklightColorSelectedEvent and closes the screen. Cancel leaves edit mode
 * and rebuilds the grid around the original color.
 */
package com.alvafen.app.device.details;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.GridView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.response.event.BacklightColorSelectedEvent;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.bus.ColorPickedEvent;
import com.alvafen.event.Subscriber;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_palette)public class PaletteActivity extends AuthorizedAviOnActivity implements SaveCancelHelper.SaveCancelInterface, Subscriber {

	private static final int PICKED_COLOR_CODE = 940;
	private static final String SELECTED_COLOR_VALUE_EXTRA = "selectedColorValue";
	private static final String SELECTED_COLOR_NUMBER_EXTRA = "selectedColorNumber";

	@ViewById(R.id.grid_colors)
	protected GridView gridView;

	@Bean
	protected PaletteAdapter paletteAdapter;

	@Bean
	protected SaveCancelHelper saveCancelHelper;

	/**
	 * Together with originalColorNumber, supplied through the launch extras. The number decides
	 * which cell is highlighted on open and after cancel.
	 */
	@Extra
	protected int originalColorValue;

	@Extra
	protected int originalColorNumber;

	/**
	 * Cell size in pixels, computed once in afterViews and reused by updateAdapter.
	 */
	int colorGridColumnWidth, colorGridColumnHeight;

	/**
	 * Holds the last picked color. It stays 0 until a ColorPickedEvent arrives, and onSaveSelected
	 * posts the values as they stand.
	 */
	private int selectedColorValue;

	private int selectedColorNumber;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarTitle(getResources().getString(R.string.backlight_color_title));
	}

	@AfterViews protected void afterViews() {

		saveCancelHelper.init(this, this);

	    // Looks up the system status-bar height resource so it can be taken away from the usable
	    // grid height.
	    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	    int statusBarHeight = getResources().getDimensionPixelSize(resourceId);


	    // Stays 0 when the theme does not define actionBarSize, and then no action bar height is
	    // subtracted.
	    int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }


		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;

		// Integer division. For example, a width of 1080 with 4 columns gives 270 px. A height of
		// 1920 minus an action bar of 168 and a status bar of 63 leaves 1689, which with 6 rows
		// gives 281 px.
		colorGridColumnWidth = width / getResources().getInteger(R.integer.column_quantity);
		colorGridColumnHeight = (height - actionBarHeight-  statusBarHeight) / getResources().getInteger(R.integer.row_quantity);

		paletteAdapter.init(colorGridColumnWidth, colorGridColumnHeight, originalColorNumber);
		gridView.setAdapter(paletteAdapter);
	}

	/**
	 * Edit mode is turned on first, and then the pick is stored and highlighted.
	 */
	public void onEvent(ColorPickedEvent colorPickedEvent) {
		saveCancelHelper.enableEditMode();

		selectedColorValue = colorPickedEvent.getColor();
    	selectedColorNumber = colorPickedEvent.getNumber();
		paletteAdapter.setCurrentSelected(selectedColorNumber);
	}

	@Override
	public void onSaveSelected() {
		// The event is posted before finish, so subscribers receive the chosen color.
		eventManager.post(new BacklightColorSelectedEvent(selectedColorValue, selectedColorNumber, false));
		finish();
	}

	@Override
	public void onCancelSelected() {
		// Drops edit mode and restores the original highlight. The pending selected values are
		// left unchanged.
		saveCancelHelper.disableEditMode();
		updateAdapter();
	}

	/**
	 * Re-inits the adapter with the original color and refreshes the grid on the main thread.
	 */
	@UiThread protected void updateAdapter() {
		paletteAdapter.init(colorGridColumnWidth, colorGridColumnHeight, originalColorNumber);
		paletteAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar home button behaves like the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
