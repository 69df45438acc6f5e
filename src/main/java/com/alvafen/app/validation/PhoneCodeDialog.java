/*
 * Shows a full-screen, searchable list of countries with their phone codes, and posts the one the
 * user taps as a PhoneCodeEvent before dismissing itself. Once the views are bound, afterViews
 * styles the SearchView and starts loadCountryData. That method parses the countries.json asset
 * into PhoneCode objects, marks the country passed as an argument, builds an AlphabetIndexer over
 * a one-column cursor of names, then hands off to setUpCountryList. A side letter bar jumps the
 * list to a section on touch, while the scroll listener keeps the lit letter in step with the
 * visible rows; both listeners share lastSelectedPosition.
 */
package com.alvafen.app.validation;

import android.app.Dialog;
import android.app.DialogFragment;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.bus.PhoneCodeEvent;
import com.alvafen.domain.PhoneCode;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.AlphabetIndexView;
import com.alvafen.util.DataUtils;
import com.alvafen.util.KeyboardUtils;
import com.alvafen.util.SearchViewFormatter;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.phone_code_dialog)
public class PhoneCodeDialog extends DialogFragment implements SearchView.OnQueryTextListener, Subscriber {
    private static final String TAG = PhoneCodeDialog.class.getSimpleName();
    /**
     * Name of the only cursor column, which is why the indexer is built on column 0.
     */
    private static final String COUNTRIES_COLUMN_NAME = "display_name";
    private static final String COUNTRIES_JSON = "countries.json";

    private EventManager eventManager = new EventManager();

    /**
     * Index of the letter currently drawn in the highlight colour, or -1 when none has been lit
     * yet; both listeners update it so only one letter goes back to grey at a time.
     */
    private int lastSelectedPosition = -1;

    /**
     * Assigned in loadCountryData; the scroll listener that reads it is attached only afterwards,
     * in setUpCountryList.
     */
    private AlphabetIndexer mIndexer;

    /**
     * Row of the preselected country, or 0 when no argument matched, so the list opens at the top.
     */
    private int initialPosition = 0;

    @ViewById(R.id.action_title)
    TextView actionTitle;

    @ViewById
    SearchView search;

    @ViewById(R.id.info_text)
    TextView infoText;

    @ViewById
    ListView list;

    @Bean
    PhoneCodeAdapter phoneCodeAdapter;

    @ViewById(R.id.indexer_layout)
    AlphabetIndexView indexerLayout;

    @ViewById(R.id.section_toast_layout)
    RelativeLayout sectionToastLayout;

    @ViewById(R.id.section_toast_text)
    TextView sectionToastText;

    List<PhoneCode> phoneCodeList;

    /**
     * Compared to PhoneCode.getCountry by exact string equality; null or empty selects nothing.
     */
    @FragmentArg
    String selectedCountry;

    /**
     * Maps the first visible row to its section letter, lights that letter and greys the one lit
     * before.
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        private int lastFirstVisibleItem = -1;

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            int index = mIndexer.getSectionForPosition(firstVisibleItem);
            final int lastItem = firstVisibleItem + visibleItemCount;
            // At the end of the list, highlight the section of the last item.
            if (lastItem == totalItemCount) {
                try {
                    index = mIndexer.getSectionForPosition(lastItem - 1);
                    final TextView tv = (TextView) indexerLayout.getChildAt(index);
                    tv.setTextColor(getResources().getColor(R.color.main));
                } catch (final CursorIndexOutOfBoundsException e) {
                    index = mIndexer.getSectionForPosition(lastItem);
                }

            }

            // Relights only when the first visible row has changed, so repeated callbacks for the
            // same row skip the work.
            if (firstVisibleItem != lastFirstVisibleItem) {
                final TextView tv = (TextView) indexerLayout.getChildAt(index);
                tv.setTextColor(getResources().getColor(R.color.main));
                lastFirstVisibleItem = firstVisibleItem;
            }

            // A new section greys the old letter before recording the new index; the touch
            // listener uses the same field, so scrolling and touching never leave two letters lit.
            if (index != lastSelectedPosition) {
                if (lastSelectedPosition != -1) {
                    final TextView tv = (TextView) indexerLayout.getChildAt(lastSelectedPosition);
                    tv.setTextColor(getResources().getColor(R.color.grey_7));
                }
                lastSelectedPosition = index;
            }
        }
    };

    /**
     * Turns a touch on the letter bar into a section index, shows that letter in a floating label
     * and scrolls the list to the section's first row.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Get the current height of the view
            final float indexerSize = indexerLayout.getHeight();
            // The bar is split into 27 equal bands, one per character. For example, a 540 px bar
            // touched at y = 100 gives 100 / 540 / (1 / 27) = 5, which is 'E'; touches above or
            // below the bar are clamped to '#' or 'Z'.
            int index = (int) (event.getY() / indexerSize / (1.0f / "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".length()));
            if (index < 0) {
                index = 0;
            } else if (index >= "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".length()) {
                index = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".length() - 1;
            }

            if (lastSelectedPosition != index) {
                if (-1 != lastSelectedPosition) {
                    final TextView tv = (TextView) indexerLayout.getChildAt(lastSelectedPosition);
                    tv.setTextColor(getResources().getColor(R.color.grey_7));
                }
                lastSelectedPosition = index;
            }

            final String indexStr = String.valueOf("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(index));

            // Get the starting character's position in list using
            // AlphabetIndexer.
            final int position = mIndexer.getPositionForSection(index);
            final TextView tv = (TextView) indexerLayout.getChildAt(index);

            // DOWN and MOVE show the label and jump to the section, with a 1 ms smooth scroll that
            // acts as a near-instant jump. UP and any other action, such as a cancel, hide the
            // label.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tv.setTextColor(getResources().getColor(R.color.main));
                    sectionToastLayout.setVisibility(View.VISIBLE);
                    sectionToastText.setText(indexStr);
                    // Force update the ListView to exact position.
                    list.smoothScrollToPositionFromTop(position, 0, 1);
                    break;
                case MotionEvent.ACTION_UP:
                    tv.setTextColor(getResources().getColor(R.color.main));
                    sectionToastLayout.setVisibility(View.GONE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    tv.setTextColor(getResources().getColor(R.color.main));
                    sectionToastLayout.setVisibility(View.VISIBLE);
                    sectionToastText.setText(indexStr);
                    // Force update the ListView to exact position.
                    list.smoothScrollToPositionFromTop(position, 0, 1);
                    break;
                default:
                    sectionToastLayout.setVisibility(View.GONE);
                    break;
            }
            // Consuming every event keeps the MOVE and UP events of the gesture coming to this
            // listener.
            return true;
        }
    };

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Full-screen theme with no title. With ADJUST_PAN the window pans when the keyboard opens
        // instead of being resized.
        final Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCancelable(true);
        // The fragment is kept across configuration changes, which is why onDestroyView and the
        // subclass's onAttach deal with a retained instance.
        setRetainInstance(true);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The base implementation returns no view; the subclass inflates the layout when it gets
        // null here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @AfterViews
    protected void afterViews() {
        indexerLayout.setOnTouchListener(mOnTouchListener);
        new SearchViewFormatter()
                .setSearchBackGroundResource(R.color.white)
                .setSearchIconResource(R.drawable.search_icon, false, true)
                .setSearchTextColorResource(R.color.grey_1)
                .format(search);
        search.setOnQueryTextListener(this);

        // Runs last, once the touch listener and the search listener are in place.
        loadCountryData();
    }

    /**
     * Runs on a background thread and must finish building mIndexer and the adapter data before
     * setUpCountryList runs.
     */
    @Background
    protected void loadCountryData() {
        final String[] columnNames = {COUNTRIES_COLUMN_NAME};
        final MatrixCursor cursor = new MatrixCursor(columnNames);
        Gson gson = new Gson();

        String data = DataUtils.loadJSONFromAsset(getActivity(), COUNTRIES_JSON);
        phoneCodeList = Lists.newArrayList((PhoneCode[]) gson.fromJson(data, PhoneCode[].class));

        for (PhoneCode phoneCode : phoneCodeList) {
            cursor.newRow().add(COUNTRIES_COLUMN_NAME, phoneCode.getCountry());
            // For example, if the third entry matches, the cursor then holds 3 rows, so
            // initialPosition becomes 2. If several entries match, each is marked selected and the
            // last one sets the position.
            if (selectedCountry != null && !selectedCountry.isEmpty() && selectedCountry.equals(phoneCode.getCountry())) {
                phoneCode.setSelected(true);
                initialPosition = cursor.getCount() - 1;
            }
        }
        // AlphabetIndexer looks up sections by assuming the rows are in alphabetical order, so the
        // order of entries in the asset decides where each letter jumps.
        mIndexer = new AlphabetIndexer(cursor, 0, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");

        phoneCodeAdapter.setData(phoneCodeList);
        phoneCodeAdapter.setIndexer(mIndexer);

        // Runs on the UI thread, since it touches the ListView.
        setUpCountryList();
    }

    @UiThread
    protected void setUpCountryList() {
        list.setItemsCanFocus(true);
        list.setAdapter(phoneCodeAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The position is relative to the adapter's current, possibly filtered, contents,
                // so the item is fetched from the adapter, not from phoneCodeList.
                final PhoneCode pc = phoneCodeAdapter.getItem(position);
                eventManager.post(new PhoneCodeEvent(pc));
                KeyboardUtils.dismissKeyboard(getActivity(), getView());
                dismiss();
            }
        });
        list.setOnScrollListener(mOnScrollListener);
        // Scrolls so the preselected country is in view when the dialog opens.
        list.setSelection(initialPosition);
        list.requestFocus();

        KeyboardUtils.dismissKeyboard(getActivity(), getView());
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, the dialog's dismiss message is cleared, so tearing the view
        // down during a configuration change does not report a dismissal.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Click(R.id.close_button)
    protected void close() {
        KeyboardUtils.dismissKeyboard(getActivity(), getView());
        dismiss();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The letter bar is hidden while a query is active, because the indexer's positions come
        // from the full, unfiltered cursor. Returning false leaves the SearchView's default
        // handling in place.
        phoneCodeAdapter.getFilter().filter(query);
        if (query.isEmpty()) {
            indexerLayout.setVisibility(View.VISIBLE);
        } else {
            indexerLayout.setVisibility(View.GONE);
        }
        return false;
    }

}
