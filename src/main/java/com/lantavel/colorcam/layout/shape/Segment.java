/*
 * Holds two endpoints by reference, so moving either PointF later also moves the segment.
 */
package com.lantavel.colorcam.layout.shape;

import android.graphics.PointF;

public class Segment {

    PointF start;
    PointF end;

    public Segment(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    public PointF getStart() {
        return start;
    }

    public PointF getEnd() {
        return end;
    }
}
