/*
 * A hair-coloring editor built on BasePaintingView. Two parallel resource tables give one option
 * per index, each a swatch drawable and a color, all using BlendMode.Hair. When an image arrives,
 * the painting view starts with the first color.
 */
package com.lantavel.colorcam.widget.beauty.painting;

import android.content.Context;
import android.graphics.Bitmap;

import com.lantavel.colorcam.R;

public class HairColorView extends BasePaintingView {
    /**
     * Read in step with HAIR_PIC_ID at the same index; initData loops over HAIR_PIC_ID's length,
     * so both arrays must keep the same length and order.
     */
    private static int[] HAIR_COLOR_ID = {
            R.color.hair_color_00,
            R.color.hair_color_01,
            R.color.hair_color_02,
            R.color.hair_color_03,
            R.color.hair_color_04,
            R.color.hair_color_05,
            R.color.hair_color_06,
            R.color.hair_color_07,
            R.color.hair_color_08,
            R.color.hair_color_09,
            R.color.hair_color_10,
            R.color.hair_color_11,
            R.color.hair_color_12,
            R.color.hair_color_13,
            R.color.hair_color_14,
            R.color.hair_color_15,
            R.color.hair_color_16,
            R.color.hair_color_17,
            R.color.hair_color_18,
    };
    private static int[] HAIR_PIC_ID = {
            R.drawable.hair_pic_00,
            R.drawable.hair_pic_01,
            R.drawable.hair_pic_02,
            R.drawable.hair_pic_03,
            R.drawable.hair_pic_04,
            R.drawable.hair_pic_05,
            R.drawable.hair_pic_06,
            R.drawable.hair_pic_07,
            R.drawable.hair_pic_08,
            R.drawable.hair_pic_09,
            R.drawable.hair_pic_10,
            R.drawable.hair_pic_11,
            R.drawable.hair_pic_12,
            R.drawable.hair_pic_13,
            R.drawable.hair_pic_14,
            R.drawable.hair_pic_15,
            R.drawable.hair_pic_16,
            R.drawable.hair_pic_17,
            R.drawable.hair_pic_18,
    };

    public HairColorView(Context context) {
        super(context);
        // BasePaintingView's field initializer gives dataList a new list once the superclass
        // constructor returns. Anything added during that constructor is not in it, so the options
        // are added here.
        initData();
    }

    @Override
    protected void onInputImage(Bitmap originalImage) {
        super.onInputImage(originalImage);
        // The starting color and mode match the first option in the strip.
        paletteView.setImage(originalImage,getResources().getColor(HAIR_COLOR_ID[0]),BlendMode.Hair);
    }

    @Override
    protected void initData() {
        for (int i = 0; i < HAIR_PIC_ID.length; i++) {
            dataList.add(new PaintOption(HAIR_PIC_ID[i], HAIR_COLOR_ID[i], BlendMode.Hair));
        }
    }
}
