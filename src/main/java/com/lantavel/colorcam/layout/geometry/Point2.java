package com.lantavel.colorcam.layout.geometry;

/**
 * A point with double coordinates, used by LineSegment and Polygon.
 */
public class Point2 {
    public final double x;
    public final double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return String.format("(%s,%s)", x, y);
    }
}
