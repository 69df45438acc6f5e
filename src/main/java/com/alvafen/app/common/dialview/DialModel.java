/*
 * Holds the dial's selected start and end item indices and the sunrise and sunset flags, and asks
 * the attached DialView to redraw when they change. Subclasses supply the items and their index
 * mapping, and DialControl edits the selection. setView must be called before any method that
 * redraws.
 */
package com.alvafen.app.common.dialview;

import android.view.animation.Animation;

import com.alvafen.domain.schedule.SunsetSunriseType;

/**
 * Dial model for {@link DialView}.
 * 
 * 
 * @param <M>
 *            the model type.
 */
public abstract class DialModel<M> {
	Integer selectedFrom;
	Integer selectedTo;
	private DialView view;

	private SunsetSunriseType sunrise = SunsetSunriseType.NONE;

	private SunsetSunriseType sunset = SunsetSunriseType.NONE;

	protected abstract M itemAt(int index);

	protected abstract int mainIndex(int index);

	protected abstract M mainItemAt(int index);

	protected abstract int indexFor(M model);

	protected abstract String displayItem(M model);

	protected abstract boolean isInRange(M model);

	protected abstract int getItemsCount();

	protected abstract int getMainItemsCount();

	String displayItemAt(int index) {
		return displayItem(itemAt(index));
	}

	boolean indexIsInRange(int index) {
		return isInRange(itemAt(index));
	}

	/**
	 * Taps build the range in order. The first tap sets the start. The second sets the end and
	 * notifies the listener, unless it equals the start. Any later tap returns without redrawing.
	 * Indices wrap modulo the item count.
	 */
	void select(int index) {
		index %= getItemsCount();
		if (!hasFrom()) {
			selectedFrom = index;
		}
		else if (!hasTo() && index != selectedFrom) {
			selectedTo = index;
			onSelectionChange();
		}
		else
			return;
		view.invalidate();
	}

	void selectMain(int index) {
		select(mainIndex(index));
	}

	void setView(DialView view) {
		this.view = view;
	}

	void setFrom(int index) {
		selectedFrom = index % getItemsCount();
		onSelectionChange();
		view.invalidate();
	}

	void setTo(int index) {
		selectedTo = index % getItemsCount();
		onSelectionChange();
		view.invalidate();
	}

	/**
	 * Sets both ends from items without notifying the listener.
	 */
	public void initSelection(M from, M to) {
		selectedFrom = indexFor(from);
		selectedTo = indexFor(to);
		view.invalidate();
	}

	public Animation randomAnimation(int from, int to) {
		return view.makeDialAnimation(from, to);
	}

	public void reDraw() {
		view.invalidate();
	}

	public void clearSelection() {
		selectedFrom = selectedTo = null;
		view.invalidate();
	}

	void onSelectionChange() {
		if (listener != null) {
			listener.onDialSelection(itemAt(selectedFrom), itemAt(selectedTo), sunrise, sunset);
		}
	}

	boolean hasFrom() {
		return selectedFrom != null;
	}

	boolean hasTo() {
		return selectedTo != null;
	}

	public Integer getFrom() {
		return selectedFrom;
	}

	public Integer getTo() {
		return selectedTo;
	}

	public interface DialSelectionListener<M> {
		public void onDialSelection(M from, M to, SunsetSunriseType sunrise, SunsetSunriseType sunset);
	}

	private DialSelectionListener<M> listener;

	public void setOnDialSelectionListener(DialSelectionListener<M> listener) {
		this.listener = listener;
	}

	boolean isSpecialItem(String label) {
		return label.equals("6") || label.equals("12");
	}

	/**
	 * Fixed indices that DialControl compares against. Sunrise stays set while the start is at the
	 * first index or the end at the second. Sunset stays set while either end is at the sunset
	 * index.
	 */
	public int getSunriseFromIndex() {
		return 2 * 60;
	}

	public int getSunriseToIndex() {
		return 24;
	}

	public int getSunsetIndex() {
		return 72;
	}

	/**
	 * True for any value other than NONE; a null flag counts as not set.
	 */
	public boolean isSunrise() {
		return !SunsetSunriseType.NONE.equals(this.sunrise) && sunrise != null;
	}

	public void setSunrise(SunsetSunriseType sunrise) {
		this.sunrise = sunrise;
	}

	public boolean isSunset() {
		return !SunsetSunriseType.NONE.equals(this.sunset) && sunset != null;
	}

	public void setSunset(SunsetSunriseType sunset) {
		this.sunset = sunset;
	}

}
