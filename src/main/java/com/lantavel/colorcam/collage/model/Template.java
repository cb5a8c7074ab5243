/*
 * Loads one collage layout from the bundled JSON asset named after the template and turns it into
 * shapes. The JSON holds a "points" array of coordinate pairs and a "shapes" array of index lists
 * into it, so adjacent cells can share corner points. Parsing runs in the constructor, and an
 * asset that can't be opened leaves the template empty. Size and stroke width are public fields
 * that TemplateRenderer reads.
 */
package com.lantavel.colorcam.collage.model;

import android.graphics.PointF;

import com.kc.commons.json.JsonArray;
import com.kc.commons.json.JsonObject;
import com.kc.commons.json.JsonParser;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.collage.logic.TemplateLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Template {

    private String name;

    public boolean enabled;
    /**
     * Edge length in pixels of the square thumbnail; point fractions are multiplied by this value.
     */
    public int pictureSize = 96;
    /**
     * Read from a dimension resource in each constructor, so the app context must already be set
     * up.
     */
    public int strokeWidth = com.tormerio.app.framework.AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.collage_template_paint_stroke_width);
    public List<Shape> shapes = new ArrayList<>();

    public Template(String name) {
        this.name = name;

        loadShapes();
    }

    public String getName() {
        return name;
    }

    public boolean isEmpty() {
        return shapes.isEmpty();
    }

    public String toString() {
        return shapes.toString();
    }

    public String getThumbnailPath() {
        return TemplateLoader.getPicturePath(name);
    }

    /**
     * JSON numbers can arrive as Double or Integer; any other type, including null, becomes 0.
     */
    private float toFloat(Object object) {
        float val = 0;
        if (object instanceof Double) {
            val = (float) (double) object;
        } else if (object instanceof Integer) {
            val = (int) object;
        }
        return val;
    }

    private void loadShapes() {
        String jsonPath = TemplateLoader.getJsonPath(name);
        JsonObject jsonObj;
        try {
            jsonObj = JsonParser.parse(com.tormerio.app.framework.AppContext.getContext().getAssets().open(jsonPath));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        {
            // get points array
            JsonArray pointsArray = jsonObj.getJsonArray("points");

            // parse points array
            List<PointF> points = new ArrayList<>();
            for (int i = 0; i < pointsArray.size(); i++) {
                // Each element is an object keyed by its own position; element 2 looks like {"2":
                // [x, y]}. A null element ends point parsing early.
                JsonObject pointObj = (JsonObject) pointsArray.get(i);
                if (pointObj == null) {
                    break;
                }

                JsonArray pointArray = pointObj.getJsonArray(String.valueOf(i));
                PointF point = new PointF();

                point.x = toFloat(pointArray.get(0));
                point.y = toFloat(pointArray.get(1));

                points.add(point);
            }

            // get shapes array
            JsonArray shapesArray = jsonObj.getJsonArray("shapes");

            // parse shapes array
            for (int i = 0; i < shapesArray.size(); i++) {
                JsonArray indexesArray = (JsonArray) shapesArray.get(i);
                // A null entry stops parsing, and any later shapes are dropped.
                if (indexesArray == null) {
                    break;
                }

                Shape shape = new Shape();
                for (int j = 0; j < indexesArray.size(); j++) {
                    // Indexes are stored as strings; "3" refers to the fourth parsed point. Shapes
                    // naming the same index share one PointF object, so changing it moves that
                    // corner in every shape.
                    int index = Integer.parseInt((String) indexesArray.get(j));
                    shape.addPoint(points.get(index));
                }

                shapes.add(shape);
            }
        }
    }
}
