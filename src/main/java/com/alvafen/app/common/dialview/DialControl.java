/*
 * Turns touch gestures on the dial into selection changes on its DialModel, using DialMeasure to
 * map screen points to item indices. onDown picks which end of the range a drag will move, and
 * onScroll applies that choice. A single tap selects a main item.
 */
package com.alvafen.app.common.dialview;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.alvafen.domain.schedule.SunsetSunriseType;

class DialControl extends GestureDetector.SimpleOnGestureListener {
	private DialMeasure measure;
	private DialModel<?> model;

	DialControl(DialMeasure measure, DialModel<?> model) {
		this.measure = measure;
		this.model = model;
	}

	private boolean inBounds(MotionEvent event) {
		return measure.isInBounds(new PointF(event.getX(), event.getY()));
	}

	private enum SelectionMode {
		FROM, TO, BOTH, NONE
	}

	private SelectionMode selectionMode;

	@Override
	public boolean onDown(MotionEvent event) {
		detectSelectionMode(event);
		return inBounds(event);
	}

	/**
	 * With no start, a drag creates both ends. With a start but no end, the drag sets the end.
	 * With both, the end within one section length of the touch is moved, the start being checked
	 * first, and a touch near neither does nothing.
	 */
	private void detectSelectionMode(MotionEvent event) {
		if (!model.hasFrom()) {
			selectionMode = SelectionMode.BOTH;
		}
		else if (!model.hasTo()) {
			selectionMode = SelectionMode.TO;
		}
		else {
			PointF point = new PointF(event.getX(), event.getY());
			if (measure.closeTo(point, model.selectedFrom)) {
				selectionMode = SelectionMode.FROM;
			}
			else if (measure.closeTo(point, model.selectedTo)) {
				selectionMode = SelectionMode.TO;
			}
			else {
				selectionMode = SelectionMode.NONE;
			}
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		PointF point = new PointF(e.getX(), e.getY());
		model.selectMain(measure.mainIndexForPoint(point));
		return true;
	}

	/**
	 * In BOTH mode the drag's first point becomes the start and the current point becomes the end.
	 * The mode then switches to TO so later scroll events move only the end. Moving an end clears
	 * sunrise unless either end still sits on a sunrise index, and clears sunset unless either end
	 * sits on the sunset index.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		int startIndex = measure.indexForPoint(new PointF(e1.getX(), e1.getY()));
		int index = measure.indexForPoint(new PointF(e2.getX(), e2.getY()));
		switch (selectionMode) {
		case BOTH:
			model.select(startIndex);
			model.setTo(index);
			selectionMode = SelectionMode.TO;
			model.setSunrise(SunsetSunriseType.NONE);
			model.setSunset(SunsetSunriseType.NONE);
			return true;
		case FROM:
			model.setFrom(index);
			if (index != model.getSunriseFromIndex() && model.selectedTo != model.getSunriseToIndex())
				model.setSunrise(SunsetSunriseType.NONE);
			if (index != model.getSunsetIndex() && model.selectedTo != model.getSunsetIndex())
				model.setSunset(SunsetSunriseType.NONE);
			return true;
		case TO:
			model.setTo(index);
			if (index != model.getSunriseToIndex() && model.selectedFrom != model.getSunriseToIndex())
				model.setSunrise(SunsetSunriseType.NONE);
			if (index != model.getSunsetIndex() && model.selectedFrom != model.getSunsetIndex())
				model.setSunset(SunsetSunriseType.NONE);
			return true;
		default:
			return false;
		}
	}
}
