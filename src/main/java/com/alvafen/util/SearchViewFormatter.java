package com.alvafen.util;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * Restyles a framework SearchView through its inner views: the plate behind the query text, the
 * magnifier icons and the query text colour. Each setter returns the formatter, and format applies
 * what was set; a value not set leaves the SearchView's own look.
 */
public class SearchViewFormatter {

	private int searchBackGroundResource = 0;
	private int searchIconResource = 0;
	private boolean searchIconInside = false;
	private boolean searchIconOutside = false;
	private int searchTextColorResource = 0;

	public SearchViewFormatter setSearchBackGroundResource(int searchBackGroundResource) {
		this.searchBackGroundResource = searchBackGroundResource;
		return this;
	}

	/**
	 * inside: the icon in the query field; outside: the icon shown while the view is iconified.
	 */
	public SearchViewFormatter setSearchIconResource(int searchIconResource, boolean inside, boolean outside) {
		this.searchIconResource = searchIconResource;
		this.searchIconInside = inside;
		this.searchIconOutside = outside;
		return this;
	}

	public SearchViewFormatter setSearchTextColorResource(int searchTextColorResource) {
		this.searchTextColorResource = searchTextColorResource;
		return this;
	}

	public void format(SearchView searchView) {
		if (searchView == null) {
			return;
		}
		Resources resources = searchView.getContext().getResources();

		if (searchBackGroundResource != 0) {
			View plate = findInner(searchView, resources, "search_plate");
			if (plate != null) {
				plate.setBackgroundResource(searchBackGroundResource);
			}
		}

		if (searchIconResource != 0) {
			if (searchIconInside) {
				View icon = findInner(searchView, resources, "search_mag_icon");
				if (icon instanceof ImageView) {
					((ImageView) icon).setImageResource(searchIconResource);
				}
			}
			if (searchIconOutside) {
				View icon = findInner(searchView, resources, "search_button");
				if (icon instanceof ImageView) {
					((ImageView) icon).setImageResource(searchIconResource);
				}
			}
		}

		if (searchTextColorResource != 0) {
			View text = findInner(searchView, resources, "search_src_text");
			if (text instanceof TextView) {
				((TextView) text).setTextColor(resources.getColor(searchTextColorResource));
			}
		}
	}

	private static View findInner(SearchView searchView, Resources resources, String name) {
		int id = resources.getIdentifier("android:id/" + name, null, null);
		return id == 0 ? null : searchView.findViewById(id);
	}
}
