/*
 * Holds a polygon's template vertices and a parallel list of canvas-space copies. mapToSize scales
 * each vertex through TemplateRenderer into the mapped list, then rebuilds the edge list and the
 * closed Path from it. Every bounds, center and hit test afterwards reads only the mapped
 * vertices. Until mapToSize runs, the mapped vertices all sit at the origin and the path is null.
 */
package com.lantavel.colorcam.layout.shape;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.lantavel.colorcam.collage.logic.TemplateRenderer;
import com.lantavel.colorcam.layout.geometry.Point2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Polygon {

    private List<PointF> vertices;
    /**
     * Same length and order as vertices; its PointF objects are updated in place rather than
     * replaced.
     */
    private List<PointF> mappedVertices;
    private List<Segment> edges;
    Path path;
    private RectF bounds = new RectF();
    private float ratio;

    public Polygon(List<PointF> vertices) {
        this.vertices = vertices;
        mappedVertices = new ArrayList<>();
        for (int i = 0; i < vertices.size(); i++) {
            mappedVertices.add(new PointF());
        }
    }

    public void mapToSize(int width, int height) {
        for (int i = 0; i < vertices.size(); i++) {
            PointF mapped = TemplateRenderer.scalePointXY(vertices.get(i), width, height);
            mappedVertices.get(i).x = mapped.x;
            mappedVertices.get(i).y = mapped.y;
        }
        buildEdges();

        Path path = new Path();
        path.moveTo(mappedVertices.get(0).x, mappedVertices.get(0).y);
        for (int i = 1; i < mappedVertices.size(); i++) {
            path.lineTo(mappedVertices.get(i).x, mappedVertices.get(i).y);
        }
        path.close();
        this.path = path;
    }

    /**
     * Links consecutive mapped vertices only; the closing side from the last vertex back to the
     * first is added to the path by close() but not to this list. The segments share the mapped
     * PointF objects.
     */
    private void buildEdges() {
        edges = new ArrayList<>();
        Iterator<PointF> iterator = mappedVertices.iterator();
        // An empty vertex list throws here, since next() is called without a check.
        PointF last = iterator.next();
        while (iterator.hasNext()) {
            PointF current = iterator.next();
            edges.add(new Segment(last, current));
            last = current;
        }
    }

    /**
     * Copies the coordinates, sorts them and takes the first; the other three extremes work the
     * same way, with the maxima taking the last.
     */
    public float getMinX() {
        float[] xs = new float[mappedVertices.size()];
        for (int i = 0; i < mappedVertices.size(); i++) {
            xs[i] = mappedVertices.get(i).x;
        }
        Arrays.sort(xs);
        return xs[0];
    }

    public float getMinY() {
        float[] xs = new float[mappedVertices.size()];
        for (int i = 0; i < mappedVertices.size(); i++) {
            xs[i] = mappedVertices.get(i).y;
        }
        Arrays.sort(xs);
        return xs[0];
    }

    public float getMaxX() {
        float[] xs = new float[mappedVertices.size()];
        for (int i = 0; i < mappedVertices.size(); i++) {
            xs[i] = mappedVertices.get(i).x;
        }
        Arrays.sort(xs);
        return xs[xs.length - 1];
    }

    public float getMaxY() {
        float[] xs = new float[mappedVertices.size()];
        for (int i = 0; i < mappedVertices.size(); i++) {
            xs[i] = mappedVertices.get(i).y;
        }
        Arrays.sort(xs);
        return xs[xs.length - 1];
    }

    /**
     * Midpoint of the bounding box, not the vertex average: a triangle with x values 0, 0 and 90
     * has a center x of 45.
     */
    public float getCenterX() {
        return (getMinX() + getMaxX()) / 2;
    }

    public float getCenterY() {
        return (getMinY() + getMaxY()) / 2;
    }

    public Path getPath() {
        return path;
    }

    public boolean containsPoint(float pX, float pY) {
        // Builds a new geometry polygon from the mapped vertices on every call and passes the
        // containment test to it.
        com.lantavel.colorcam.layout.geometry.Polygon.PolygonBuilder polygonBuilder = com.lantavel.colorcam.layout.geometry.Polygon.builder();
        for (PointF p : mappedVertices) {
            polygonBuilder.addPoint(new Point2(p.x, p.y));
        }
        com.lantavel.colorcam.layout.geometry.Polygon polygon = polygonBuilder.build();
        return polygon.contains(new Point2(pX, pY));
    }

    /**
     * Fills and returns the shared bounds RectF, so a caller that keeps it sees the values of
     * later calls.
     */
    public RectF getBounds() {
        bounds.set(getMinX(), getMinY(), getMaxX(), getMaxY());
        return bounds;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
