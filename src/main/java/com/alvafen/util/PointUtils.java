/*
 * Planar PointF helpers: difference, Euclidean distance and the clockwise bearing of one point
 * around another.
 */
package com.alvafen.util;

import android.graphics.PointF;

public class PointUtils {

    public enum Quadrant {
        TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, TOP_LEFT
    }

    private static double M_2PI = Math.PI * 2;

    public static double distance(PointF p1, PointF p2) {
        PointF d = diff(p1, p2);
        return Math.sqrt(d.x * d.x + d.y * d.y);
    }

    public static PointF diff(PointF p1, PointF p2) {
        return new PointF(p1.x - p2.x, p1.y - p2.y);
    }

    /**
     * Bearing of p1 around p2, clockwise from screen-up, in [0, 2π), where dy flips screen y. With
     * p2 at the origin, p1 (1,0) gives π/2, (0,1) gives π and (-1,0) gives 3π/2, and equal points
     * give 3π/2.
     */
    public static double angle(PointF p1, PointF p2) {
        double dx = p1.x - p2.x;
        double dy = p2.y - p1.y;
        double a;

        if (dy == 0) {
            return (dx > 0) ? Math.PI / 2 : 3 * Math.PI / 2;
        }

        a = Math.atan(dx / dy);

        if (dy > 0) {
            return (dx >= 0) ? a : a + M_2PI;
        } else {
            return a + Math.PI;
        }
    }
}
