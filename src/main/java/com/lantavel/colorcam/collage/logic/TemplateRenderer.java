/*
 * Draws a template's cell outlines into a square bitmap and saves it as the template's PNG
 * thumbnail. Shape points are stored as fractions, so they are scaled by pictureSize and joined
 * into closed polygons. A border square inset by half the stroke width is then added. Everything
 * is stroked in black with anti-aliasing on a transparent ARGB bitmap.
 */
package com.lantavel.colorcam.collage.logic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.lantavel.colorcam.collage.model.Shape;
import com.lantavel.colorcam.collage.model.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TemplateRenderer {

    /**
     * Called on a ThumbnailLoader worker thread; it blocks on bitmap allocation and file writing.
     */
    static void renderThumbnail(Template template) {
        Bitmap templateBitmap = createBitmap(template.pictureSize, template.pictureSize);

        drawTemplate(templateBitmap, template);

        File templateFile = new File(template.getThumbnailPath());
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(templateFile);
            templateBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        } catch (Exception e) {
            e.printStackTrace();

            // A partly written file is deleted because ThumbnailLoader treats an existing file as
            // a finished thumbnail and would keep showing the broken one.
            if (templateFile.exists() && !templateFile.delete()) {
                com.tormerio.commons.utils.Logger.error("Delete bad template picture file failed");
            }
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }

                // Recycling in finally frees the pixel memory whether or not the save succeeded;
                // the bitmap isn't used after this.
                templateBitmap.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void drawTemplate(Bitmap templateBitmap, Template template) {
        Canvas canvas = new Canvas(templateBitmap);

        Paint mBorderPaint = new Paint();
        mBorderPaint.setColor(Color.BLACK);
        mBorderPaint.setStrokeWidth(template.strokeWidth);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);

        Path path = buildPath(template);
        if (!path.isEmpty()) {
            canvas.drawPath(path, mBorderPaint);
        }
    }

    private static Path buildPath(Template template) {
        Path cellPath = new Path();

        if (template != null) {
            for (Shape shape : template.shapes) {
                Path shapePath = new Path();

                // Every shape needs at least one point, since point 0 is read unconditionally and
                // an empty shape would throw.
                PointF toPoint = scalePoint(shape.getPoint(0), template.pictureSize);
                shapePath.moveTo(toPoint.x, toPoint.y);

                for (int i = 1; i < shape.getPointCount(); i++) {
                    toPoint = scalePoint(shape.getPoint(i), template.pictureSize);
                    shapePath.lineTo(toPoint.x, toPoint.y);
                }
                // The line back to the first point draws the closing edge explicitly before
                // close() ends the contour, so each cell outline is a complete loop.
                toPoint = scalePoint(shape.getPoint(0), template.pictureSize);
                shapePath.lineTo(toPoint.x, toPoint.y);
                shapePath.close();

                cellPath.addPath(shapePath);
            }

            Path outlinePath = new Path();
            // The inset keeps the outer border stroke inside the bitmap. With a stroke width of 4
            // on 96 pixels, the square runs from (2,2) to (94,94). Integer division rounds odd
            // widths down: 5 gives 2.
            int p = template.strokeWidth / 2;

            outlinePath.moveTo(p, p);
            outlinePath.lineTo(p, template.pictureSize - p);
            outlinePath.lineTo(template.pictureSize - p, template.pictureSize - p);
            outlinePath.lineTo(template.pictureSize - p, p);
            outlinePath.lineTo(p, p);
            outlinePath.close();

            cellPath.addPath(outlinePath);

            cellPath.close();
        }

        return cellPath;
    }

    /**
     * Point coordinates are fractions of the square's side; (0.5, 0.25) at size 96 becomes (48,
     * 24).
     */
    public static PointF scalePoint(PointF point, int templateSize) {
        PointF scaledPoint = new PointF();
        scaledPoint.x = templateSize * point.x;
        scaledPoint.y = templateSize * point.y;
        return scaledPoint;
    }

    /**
     * Same scaling for non-square targets: x is multiplied by the width and y by the height, so
     * (0.5, 0.25) on 200×100 becomes (100, 25).
     */
    public static PointF scalePointXY(PointF point, int pictureWidth, int pictureHeight) {
        PointF scaledPoint = new PointF();
        scaledPoint.x = (pictureWidth) * point.x;
        scaledPoint.y = (pictureHeight) * point.y;
        return scaledPoint;
    }

    private static Bitmap createBitmap(int width, int height) {
        Bitmap bitmap;

        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError error) {
            // Retries once after asking for garbage collection; a second OutOfMemoryError
            // propagates to the caller.
            System.gc();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        return bitmap;
    }
}
