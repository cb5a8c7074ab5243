/*
 * Holds one aspect ratio option: icon, label and width-to-height proportions. selected is fixed at
 * construction as true exactly when the label equals currentName, and a null currentName yields
 * false.
 */
package com.lantavel.colorcam.collage.model;

public class RatioItem {

    public int iconRes;
    public String label;
    public int ratioWidth;
    public int ratioHeight;
    public boolean selected;

    public RatioItem(int iconRes, String label, int ratioWidth, int ratioHeight, String currentName) {
        this.iconRes = iconRes;
        this.label = label;
        this.ratioWidth = ratioWidth;
        this.ratioHeight = ratioHeight;

        selected = label.equals(currentName);
    }
}
