/*
 * List adapter for phone codes that supports filtering by country name and shows section headers
 * from an AlphabetIndexer. setData keeps two copies of the input: codesListForSearch holds the
 * full set and phoneCodeList holds the rows shown. The Filter builds a matching subset from the
 * full copy, swaps it into phoneCodeList and marks the list as filtered when its size differs from
 * the full one; getView then hides section headers. setIndexer must be called before any row is
 * drawn.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.alvafen.domain.PhoneCode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class PhoneCodeAdapter extends BaseAdapter implements Filterable {
    @RootContext
    Context context;
    private AlphabetIndexer indexer;
    private List<PhoneCode> phoneCodeList;
    private ArrayList<PhoneCode> codesListForSearch;
    /**
     * True while the shown rows are fewer than the full list; getView hides section headers while
     * it is true.
     */
    private boolean filtered = false;
    Filter myFilter = new Filter() {
        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls publishResults on the main thread, so the shown list is swapped there.
            // An empty result invalidates the data set instead of just signalling a change.
            phoneCodeList = (ArrayList<PhoneCode>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
            // Example: 200 codes filtered down to 3 gives true; a constraint that keeps all 200
            // gives false, and headers come back.
            filtered = codesListForSearch != null && codesListForSearch.size() != phoneCodeList.size();
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // Runs on Filter's worker thread and only reads codesListForSearch, so the shown list
            // stays untouched until publishResults.
            FilterResults filterResults = new FilterResults();
            ArrayList<PhoneCode> tempList = Lists.newArrayList();
            // keep the codes whose country name contains the constraint, ignoring case; keep all without one
            if (codesListForSearch != null) {
                int length = codesListForSearch.size();
                int i = 0;
                while (i < length) {
                    PhoneCode phoneCode = codesListForSearch.get(i);
                    // Example: the constraint "GER" keeps "Germany" and "Algeria". An empty
                    // constraint matches every country, because contains("") is true.
                    if (constraint == null || phoneCode.getCountry().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tempList.add(phoneCode);
                    }
                    i++;
                }
            }
            filterResults.values = tempList;
            filterResults.count = tempList.size();
            return filterResults;
        }
    };

    public void setData(List<PhoneCode> phoneCodeList) {
        // Both lists are new copies, so later changes to the caller's list do not reach the
        // adapter, and filtering never shrinks the search source.
        this.phoneCodeList = Lists.newArrayList(phoneCodeList);
        this.codesListForSearch = Lists.newArrayList(phoneCodeList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhoneCodeItemView phoneCodeItemView = null;
        // A recycled row is reused when one is passed in; otherwise a new PhoneCodeItemView_ is
        // built.
        if (convertView == null) {
            phoneCodeItemView = PhoneCodeItemView_.build(context);
        } else {
            phoneCodeItemView = (PhoneCodeItemView) convertView;
        }
        // A header shows only on the first row of its section. Example: if rows 0 to 2 start with
        // A, the section's first position is 0, so only row 0 shows it. The positions come from
        // the indexer, which must be set.
        boolean showSection = position == indexer.getPositionForSection(indexer.getSectionForPosition(position)) && !filtered;
        phoneCodeItemView.bind(getItem(position), showSection);
        return phoneCodeItemView;
    }

    @Override
    public int getCount() {
        return phoneCodeList.size();
    }

    @Override
    public PhoneCode getItem(int position) {
        return phoneCodeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids shift when filtering changes the rows.
        return position;
    }

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    public void setIndexer(AlphabetIndexer indexer) {
        this.indexer = indexer;
    }

}
