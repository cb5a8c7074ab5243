/*
 * Builds a menu button from an inflated image and label whose look follows an on/off flag. The
 * flag chooses between the on and off drawable ids and, unless a fixed text colour resource was
 * given, between the accent colour (on) and white (off) for the label. The attribute indices are 0
 * for the off image, 1 for the on image, 2 for the text and 3 for the text colour. setTurnedOn
 * refreshes only on a change, while toggleTurnedOn always refreshes.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantavel.colorcam.R;

public class CameraMenuBtnBaseView extends RelativeLayout {

    protected final ImageView menuImage;
    protected final TextView menuText;
    private int onImageResId;
    private int offImageResId;
    private int textResId;
    private boolean turnedOn = false;
    private int textColorResId;

    public CameraMenuBtnBaseView(Context context) {
        this(context, null);
    }

    public CameraMenuBtnBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraMenuBtnBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.camera_menu_base_view, this);
        menuImage = (ImageView) findViewById(R.id.menu_image);
        menuText = (TextView) findViewById(R.id.menu_text);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CameraMenuBtnBaseView, 0, 0);
        onImageResId = typedArray.getResourceId(1, -1);
        offImageResId = typedArray.getResourceId(0, -1);

        // The view starts off, so the image is applied at construction only when an off drawable
        // was given.
        if (offImageResId != -1) {
            updateImage();
        }

        textResId = typedArray.getResourceId(2, -1);
        textColorResId =
            typedArray.getResourceId(3, -1);
        // The text colour is applied at construction only when text was given. Otherwise the label
        // keeps its layout colour until the state changes.
        if (textResId != -1) {
            menuText.setText(textResId);
            updateTextColor();
        }
        typedArray.recycle();
    }

    private void updateTextColor() {
        menuText.setTextColor(getColor());
    }

    public void setOnImageResId(int onImageResId) {
        this.onImageResId = onImageResId;
        updateImage();
    }

    public void setOffImageId(int offImageResId) {
        this.offImageResId = offImageResId;
        updateImage();
    }

    private void updateImage() {
        if (turnedOn) {
            menuImage.setImageResource(onImageResId);
        } else {
            menuImage.setImageResource(offImageResId);
        }
    }

    private int getColor() {
        int color;
        // A fixed text colour resource overrides the on/off colours entirely.
        if (textColorResId != -1) {
            color = getResources().getColor(textColorResId);
        } else {
            color = turnedOn ? getResources().getColor(
                R.color.color_accent_primary) : getResources().getColor(
                android.R.color.white);
        }
        return color;
    }

    /**
     * Colour and image are refreshed only when the state actually changes.
     */
    public void setTurnedOn(boolean turnedOn) {
        if (this.turnedOn != turnedOn) {
            this.turnedOn = turnedOn;
            // update text color
            updateTextColor();
            //update image
            updateImage();
        }
    }

    public boolean isTurnedOn() {
        return this.turnedOn;
    }

    /**
     * Unlike setTurnedOn, this always flips the state and refreshes both the colour and the image.
     */
    public void toggleTurnedOn() {
        this.turnedOn = !isTurnedOn();
        // update text color
        updateTextColor();
        //update image
        updateImage();
    }

}
