/*
 * Builds the fixed list of collage edit menu entries, each pairing an icon and a title resource
 * with an integer action code; each call returns a new list.
 */
package com.lantavel.colorcam.collage.logic;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.collage.model.EditMenuItem;

import java.util.ArrayList;
import java.util.List;

public class EditMenuProvider {

    public static List<EditMenuItem> getItems() {
        List<EditMenuItem> items = new ArrayList<>();

        // Action codes run 1 to 4 in menu order (replace, rotate, flip, mirror), so any code that
        // matches on EditMenuItem.action has to use these same numbers.
        items.add(new EditMenuItem(R.drawable.ic_collage_replace, R.string.collage_edit_menu_replace, 1));
        items.add(new EditMenuItem(R.drawable.ic_collage_rotation, R.string.collage_edit_menu_rotate, 2));
        items.add(new EditMenuItem(R.drawable.ic_collage_flip, R.string.collage_edit_menu_flip, 3));
        items.add(new EditMenuItem(R.drawable.ic_collage_mirror, R.string.collage_edit_menu_mirror, 4));

        return items;
    }
}
