/*
 * Represents a segment between two points and caches its line equation y = slope·x + intercept for
 * the crossing test in Polygon. The constructor derives slope and intercept once. When both x
 * values match, the segment is flagged vertical and both values stay NaN, so callers must check
 * isVertical before using them.
 */
package com.lantavel.colorcam.layout.geometry;

public class LineSegment {
    private final Point2 end;
    private double intercept = Double.NaN;
    private double slope = Double.NaN;
    private final Point2 start;
    private boolean vertical = false;

    public LineSegment(Point2 start, Point2 end) {
        this.start = start;
        this.end = end;
        // For (0,1) to (2,5): slope = 4/2 = 2 and intercept = 1 − 2·0 = 1.
        if (end.x - this.start.x != 0.0d) {
            this.slope = (end.y - this.start.y) / (end.x - this.start.x);
            this.intercept = this.start.y - (this.slope * this.start.x);
            return;
        }
        this.vertical = true;
    }

    /**
     * The box is inclusive on all sides; for a point already on the segment's line, being inside
     * this box means being on the segment.
     */
    public boolean isPointInBox(Point2 point) {
        double maxX = this.start.x > this.end.x ? this.start.x : this.end.x;
        double minX = this.start.x < this.end.x ? this.start.x : this.end.x;
        double maxY = this.start.y > this.end.y ? this.start.y : this.end.y;
        double minY = this.start.y < this.end.y ? this.start.y : this.end.y;
        return point.x >= minX && point.x <= maxX && point.y >= minY && point.y <= maxY;
    }

    public boolean isVertical() {
        return this.vertical;
    }

    public double getSlope() {
        return this.slope;
    }

    public double getIntercept() {
        return this.intercept;
    }

    public Point2 getStart() {
        return this.start;
    }

    @Override
    public String toString() {
        return String.format("%s-%s", new Object[]{this.start.toString(), this.end.toString()});
    }
}
