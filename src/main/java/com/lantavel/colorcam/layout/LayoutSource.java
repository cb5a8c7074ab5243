package com.lantavel.colorcam.layout;

import android.graphics.RectF;

import com.lantavel.colorcam.collage.model.Shape;
import com.lantavel.colorcam.layout.shape.Polygon;
import com.lantavel.colorcam.layout.shape.Segment;

import java.util.List;

/**
 * The pieces of a collage layout: their polygons mapped into a bounds rectangle, and the outer
 * edges of that rectangle.
 */
public interface LayoutSource {

    void prepare();

    void layoutIn(RectF bounds);

    void release();

    int getCount();

    List<Segment> getEdges();

    Polygon getShape(int pos);

    void setShapes(List<Shape> shapes);
}
