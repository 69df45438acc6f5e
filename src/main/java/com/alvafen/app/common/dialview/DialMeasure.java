/*
 * Holds the dial's geometry and converts between item indices and screen points. update sizes it
 * from the view, and the point-to-index and index-to-angle methods share rotateOffset so the two
 * directions agree.
 */
package com.alvafen.app.common.dialview;

import android.graphics.PointF;

import com.alvafen.util.PointUtils;

class DialMeasure {
	private static final float RADIUS_SCALE = 0.8f;
	private PointF center;
	private double radius;
	private double sectionLength;
	private double nickSize;
	private double sectionSize;
	private double initialRotation;
	private float rotateOffset;

	/**
	 * Nicks (fine items) and main sections each split the full circle evenly. initialRotation puts
	 * index 0 at the top (−π/2, since screen y grows downward), shifted back by rotateOffset
	 * sections.
	 */
	DialMeasure(float rotateOffset, int nickCount, int sectionCount) {
		this.rotateOffset = rotateOffset;
		this.nickSize = 2 * Math.PI / nickCount;
		this.sectionSize = 2 * Math.PI / sectionCount;
		this.initialRotation = -Math.PI / 2 - this.sectionSize * rotateOffset;
		this.center = new PointF();
	}

	/**
	 * For a view 500 pixels wide, center.x is 250 and the radius is 200, which is 0.8 of the half
	 * width.
	 */
	void update(int width, int height) {
		center.set(width / 2, height / 2);
		radius = center.x * RADIUS_SCALE;
		sectionLength = sectionSize * radius;
	}

	PointF getCenter() {
		return center;
	}

	double getRadius() {
		return radius;
	}

	private float RADIUS_TOLERANCE = 0.15f;

	/**
	 * Accepts only a ring around the drawn circle. With a radius of 200, distances from 170 to 230
	 * count as in bounds.
	 */
	boolean isInBounds(PointF point) {
		double distance = PointUtils.distance(point, center);
		double maxDistance = radius * (1 + RADIUS_TOLERANCE);
		return distance >= radius * (1 - RADIUS_TOLERANCE) && distance <= maxDistance;
	}

	int indexForPoint(PointF point) {
		return angleIndex(point, nickSize);
	}

	int mainIndexForPoint(PointF point) {
		return angleIndex(point, sectionSize);
	}

	private int angleIndex(PointF point, double sectionSize) {
		return (int) Math.round((PointUtils.angle(point, center) + rotateOffset * this.sectionSize) / sectionSize);
	}

	double angleFor(int index) {
		return this.initialRotation + nickSize * index;
	}

	private double distance(PointF point, int index) {
		return PointUtils.distance(point, pointForIndex(index));
	}

	boolean closeTo(PointF point, int index) {
		return distance(point, index) < sectionLength;
	}

	PointF pointForIndex(int index) {
		double angle = angleFor(index);
		double v = this.radius * Math.cos(angle) + center.x;
		double v1 = this.radius * Math.sin(angle) + center.y;
		return new PointF((float) v, (float) v1);
	}
}
