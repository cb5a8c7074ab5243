/*
 * A lipstick editor built on BasePaintingView. Each LipEntry pairs a color, a swatch drawable and
 * its own blend mode, and initData turns the table, in order, into the options in the color strip.
 * On image input the painting view is primed with entry 0's color and blend mode, so the photo
 * shows that shade before the user picks one.
 */
package com.lantavel.colorcam.widget.beauty.painting;

import android.content.Context;
import android.graphics.Bitmap;

import com.lantavel.colorcam.R;

public class LipStickView extends BasePaintingView {

    /**
     * Table order is strip order; entry 0 also sets the starting color and mode.
     */
    private static LipEntry dataArray[] = {
            new LipEntry(R.color.lip_color_00, R.drawable.lip_pic_00, BlendMode.Normal),
            new LipEntry(R.color.lip_color_01, R.drawable.lip_pic_01, BlendMode.SoftLight),
            new LipEntry(R.color.lip_color_02, R.drawable.lip_pic_02, BlendMode.SoftLight),
            new LipEntry(R.color.lip_color_03, R.drawable.lip_pic_03, BlendMode.SoftLight),
            new LipEntry(R.color.lip_color_04, R.drawable.lip_pic_04, BlendMode.Hue),
            new LipEntry(R.color.lip_color_05, R.drawable.lip_pic_05, BlendMode.Normal),
            new LipEntry(R.color.lip_color_06, R.drawable.lip_pic_06, BlendMode.SoftLight),
            new LipEntry(R.color.lip_color_07, R.drawable.lip_pic_07, BlendMode.Multiply),
            new LipEntry(R.color.lip_color_08, R.drawable.lip_pic_08, BlendMode.Multiply),
            new LipEntry(R.color.lip_color_09, R.drawable.lip_pic_09, BlendMode.Multiply),
            new LipEntry(R.color.lip_color_10, R.drawable.lip_pic_10, BlendMode.Multiply),
            new LipEntry(R.color.lip_color_11, R.drawable.lip_pic_11, BlendMode.Normal),
            new LipEntry(R.color.lip_color_12, R.drawable.lip_pic_12, BlendMode.Normal),
            new LipEntry(R.color.lip_color_13, R.drawable.lip_pic_13, BlendMode.Normal),
            new LipEntry(R.color.lip_color_14, R.drawable.lip_pic_14, BlendMode.Multiply),
            new LipEntry(R.color.lip_color_15, R.drawable.lip_pic_15, BlendMode.Multiply),
            new LipEntry(R.color.lip_color_16, R.drawable.lip_pic_16, BlendMode.Multiply),
            new LipEntry(R.color.lip_color_17, R.drawable.lip_pic_17, BlendMode.Multiply),
    };

    public LipStickView(Context context) {
        super(context);
        // dataList is replaced by BasePaintingView's field initializer after the superclass
        // constructor, so the entries are added to the current list here.
        initData();
    }

    @Override
    protected void onInputImage(Bitmap originalImage) {
        super.onInputImage(originalImage);
        // The color resource is resolved only now, when an image is set.
        paletteView.setImage(originalImage, getResources().getColor(dataArray[0].colorRes), dataArray[0].blendMode);
    }

    @Override
    protected void initData() {
        for (int i = 0; i < dataArray.length; i++) {
            // PaintOption takes the drawable first and the color second, the reverse of LipEntry's
            // constructor.
            dataList.add(new PaintOption(dataArray[i].picRes, dataArray[i].colorRes,
                    dataArray[i].blendMode));
        }
    }

    /**
     * Holds resource ids, not resolved colors.
     */
    private static class LipEntry {
        int colorRes;
        int picRes;
        BlendMode blendMode;

        LipEntry(int colorRes, int picRes, BlendMode blendMode) {
            this.colorRes = colorRes;
            this.picRes = picRes;
            this.blendMode = blendMode;
        }
    }
}
