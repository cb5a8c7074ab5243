/*
 * Ordered list of points outlining one template cell polygon. Points are added through a
 * package-private method, and getPoints returns the live list, so changes made through it alter
 * the shape.
 */
package com.lantavel.colorcam.collage.model;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class Shape {

    private List<PointF> points;

    public Shape() {
        points = new ArrayList<>();
    }

    void addPoint(PointF point) {
        points.add(point);
    }

    public PointF getPoint(int index) {
        return points.get(index);
    }

    public int getPointCount() {
        return points.size();
    }

    public List<PointF> getPoints() {
        return points;
    }

    @Override
    public String toString() {
        return points.toString();
    }

}
