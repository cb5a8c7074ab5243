/*
 * Supplies polygon cells for a collage layout. The points of each Shape become a Polygon, and
 * layoutIn maps every polygon to the given rectangle's size and rebuilds the four outer edges from
 * its corners. Polygons have no path and no mapped coordinates until layoutIn runs.
 */
package com.lantavel.colorcam.layout;

import android.graphics.PointF;
import android.graphics.RectF;

import com.lantavel.colorcam.collage.model.Shape;
import com.lantavel.colorcam.layout.shape.Polygon;
import com.lantavel.colorcam.layout.shape.Segment;

import java.util.ArrayList;
import java.util.List;

public class PolygonLayout implements LayoutSource {

    private List<Polygon> shapes;
    /**
     * The four sides of the last layout rectangle, in left, top, right, bottom order; getEdges
     * returns this live list.
     */
    private List<Segment> edges;

    public PolygonLayout(List<Shape> shapes) {
        this.shapes = new ArrayList<>();
        this.edges = new ArrayList<>();
        addShapes(shapes);
    }

    @Override
    public void prepare() {

    }

    @Override
    public void layoutIn(RectF bounds) {
        prepare();

        PointF topLeft = new PointF(bounds.left, bounds.top);
        PointF topRight = new PointF(bounds.right, bounds.top);
        PointF bottomLeft = new PointF(bounds.left, bounds.bottom);
        PointF bottomRight = new PointF(bounds.right, bounds.bottom);

        Segment leftEdge = new Segment(topLeft, bottomLeft);
        Segment topEdge = new Segment(topLeft, topRight);
        Segment rightEdge = new Segment(topRight, bottomRight);
        Segment bottomEdge = new Segment(bottomLeft, bottomRight);

        edges.clear();
        edges.add(leftEdge);
        edges.add(topEdge);
        edges.add(rightEdge);
        edges.add(bottomEdge);

        for (Polygon shape : shapes) {
            // Only the width and height are passed, truncated to int (100.7 becomes 100), so
            // bounds.left and bounds.top do not offset the polygons.
            shape.mapToSize((int) bounds.width(), (int) bounds.height());
        }
    }

    @Override
    public void release() {

    }

    @Override
    public int getCount() {
        return shapes.size();
    }

    @Override
    public List<Segment> getEdges() {
        return edges;
    }

    @Override
    public Polygon getShape(int pos) {
        return shapes.get(pos);
    }

    @Override
    public void setShapes(List<Shape> shapes) {
        // The new polygons start unmapped; layoutIn must run again before they are drawn or
        // queried.
        this.shapes.clear();
        addShapes(shapes);
    }


    private void addShapes(List<Shape> shapes) {
        for (Shape shape : shapes) {
            Polygon polygon = new Polygon(shape.getPoints());
            this.shapes.add(polygon);
        }
    }
}
