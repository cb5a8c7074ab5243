/*
 * Holds one edit menu entry's icon and title resource IDs and its action code; the constructor
 * takes the icon first.
 */
package com.lantavel.colorcam.collage.model;

public class EditMenuItem {

    public int action;
    public int titleRes;
    public int iconRes;

    public EditMenuItem(int iconRes, int titleRes, int action) {
        this.action = action;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }
}
