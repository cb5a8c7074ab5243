/*
 * Tests whether a point lies inside a polygon by ray casting. PolygonBuilder takes points in
 * order, adds an edge between each consecutive pair and tracks the bounding box; build then adds
 * the closing edge from the last point back to the first. contains rejects points outside the box,
 * then draws a segment from just left of the box's lower-left corner to the point and counts the
 * edges it crosses; an odd count means inside.
 */
package com.lantavel.colorcam.layout.geometry;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    private final List<LineSegment> edges;
    private final Bounds bounds;

    private Polygon(List<LineSegment> edges, Bounds bounds) {
        this.edges = edges;
        this.bounds = bounds;
    }

    public static PolygonBuilder builder() {
        return new PolygonBuilder();
    }

    /**
     * Example: for the square (0,0)-(10,10), testing (5,5) draws a segment from (−0.000001, 0). It
     * meets the left edge near y = 0.000001. It misses the bottom edge, whose crossing lies at x <
     * 0, and it ends before reaching the right and top edges. One crossing is odd, so the point is
     * inside.
     */
    public boolean contains(Point2 point) {
        boolean isContained = false;
        if (isInBounds(point)) {
            LineSegment testSegment = segmentFromBoundsTo(point);
            int intersects = 0;
            for (LineSegment edge : this.edges) {
                if (intersects(testSegment, edge)) {
                    intersects = intersects + 1;
                }
            }
            if (intersects % 2 != 0) {
                isContained = true;
            }
        }
        return isContained;
    }

    /**
     * Finds where the infinite lines through a and b meet, then requires that point to lie within
     * both segments' boxes. When one segment is vertical, its x is put into the other's equation.
     * Two vertical segments, or two with equal slopes, count as no crossing even when they
     * overlap.
     */
    private boolean intersects(LineSegment a, LineSegment b) {
        Point2 intersection;
        if (a.isVertical() || b.isVertical()) {
            if (a.isVertical() && !b.isVertical()) {
                double x = a.getStart().x;
                double y = (x * b.getSlope()) + b.getIntercept();
                intersection = new Point2(x, y);
            } else if (a.isVertical() || !b.isVertical()) {
                return false;
            } else {
                double x = b.getStart().x;
                double y = (x * a.getSlope()) + a.getIntercept();
                intersection = new Point2(x, y);
            }
        } else if (a.getSlope() - b.getSlope() == 0.0d) {
            return false;
        } else {
            double x = (b.getIntercept() - a.getIntercept()) / (a.getSlope() - b.getSlope());
            double y = (b.getSlope() * x) + b.getIntercept();
            intersection = new Point2(x, y);
        }
        return b.isPointInBox(intersection) && a.isPointInBox(intersection);
    }

    /**
     * The offset is the box width divided by 1e7, e.g. 1e-6 for width 10. Starting just left of
     * the corner keeps the segment from passing through a vertex at that corner, where touching
     * two edges would give an even count. A zero-width box gives no offset.
     */
    private LineSegment segmentFromBoundsTo(Point2 testPoint) {
        double xFactor = (this.bounds.maxX - this.bounds.minX) / 10000000.0d;
        return new LineSegment(new Point2(this.bounds.minX - xFactor, this.bounds.minY), testPoint);
    }

    /**
     * Inclusive, so points on the box's border go on to the crossing count.
     */
    private boolean isInBounds(Point2 point) {
        return !(point.x < this.bounds.minX || point.x > this.bounds.maxX || point.y < this.bounds.minY || point.y > this.bounds.maxY);
    }

    public static class PolygonBuilder {
        private List<LineSegment> edges = new ArrayList();
        private List<Point2> points = new ArrayList();
        private Bounds bounds = null;
        private boolean first = true;
        private boolean closed = false;

        /**
         * Each point after the first adds an edge from the previous point, so edges follow
         * insertion order.
         */
        public PolygonBuilder addPoint(Point2 point) {
            if (this.closed) {
                this.points = new ArrayList();
                this.closed = false;
            }
            updateBounds(point);
            this.points.add(point);
            if (this.points.size() > 1) {
                this.edges.add(new LineSegment(this.points.get(this.points.size() - 2), point));
            }
            return this;
        }

        /**
         * validate throws a RuntimeException for fewer than three points, before any closing edge
         * is added.
         */
        public Polygon build() {
            validate();
            if (!this.closed) {
                this.edges.add(new LineSegment(this.points.get(this.points.size() - 1), this.points.get(0)));
            }
            return new Polygon(this.edges, this.bounds);
        }

        /**
         * The first point sets all four limits, and later points only widen them. A value above
         * the max can't also be below the min, so the else-if misses nothing.
         */
        private void updateBounds(Point2 point) {
            if (this.first) {
                this.bounds = new Bounds();
                this.bounds.maxX = point.x;
                this.bounds.minX = point.x;
                this.bounds.maxY = point.y;
                this.bounds.minY = point.y;
                this.first = false;
            } else {
                if (point.x > this.bounds.maxX) {
                    this.bounds.maxX = point.x;
                } else if (point.x < this.bounds.minX) {
                    this.bounds.minX = point.x;
                }
                if (point.y > this.bounds.maxY) {
                    this.bounds.maxY = point.y;
                } else if (point.y < this.bounds.minY) {
                    this.bounds.minY = point.y;
                }
            }
        }

        private void validate() {
            if (this.points.size() < 3) {
                throw new RuntimeException("Polygon must have at least 3 points");
            }
        }
    }

    private static class Bounds {
        public double maxX;
        public double maxY;
        public double minX;
        public double minY;

        private Bounds() {
            // Bounds is created only in updateBounds, which overwrites these values with the first
            // point.
            this.maxX = Double.NEGATIVE_INFINITY;
            this.minX = Double.NEGATIVE_INFINITY;
            this.maxY = Double.NEGATIVE_INFINITY;
            this.minY = Double.NEGATIVE_INFINITY;
        }
    }
}
