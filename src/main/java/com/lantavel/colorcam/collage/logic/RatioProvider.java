/*
 * Builds the list of collage aspect ratios and marks the entry whose label equals the name saved
 * under the "collage_latest_ratio" preference, which defaults to "1:1". getSelectedRatio rebuilds
 * that list and returns the marked entry. If no entry matches, it returns the first one.
 */
package com.lantavel.colorcam.collage.logic;

import com.tormerio.commons.utils.Preferences;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.collage.model.RatioItem;

import java.util.ArrayList;
import java.util.List;

public class RatioProvider {

    public static List<RatioItem> getRatios() {
        List<RatioItem> items = new ArrayList<>();

        // The preference is read once, so every item is compared against the same saved name.
        String currentName = getLatestRatioName();
        items.add(new RatioItem(R.drawable.ic_collage_ratio_1_1, "1:1", 1, 1, currentName));
        items.add(new RatioItem(R.drawable.ic_collage_ratio_4_5, "4:5", 4, 5, currentName));
        items.add(new RatioItem(R.drawable.ic_collage_ratio_4_3, "4:3", 4, 3, currentName));
        items.add(new RatioItem(R.drawable.ic_collage_ratio_2_1, "2:1", 2, 1, currentName));
        items.add(new RatioItem(R.drawable.ic_collage_ratio_2_3, "2:3", 2, 3, currentName));
        // This label comes from a string resource, so it is selected only when the saved name
        // equals that localized text; its proportions are 41 wide by 17 high.
        items.add(new RatioItem(R.drawable.ic_collage_ratio_cover, com.tormerio.app.framework.AppContext.getContext().getString(R.string.collage_ratio_cover), 41, 17, currentName));
        items.add(new RatioItem(R.drawable.ic_collage_ratio_16_9, "16:9", 16, 9, currentName));
        items.add(new RatioItem(R.drawable.ic_collage_ratio_9_16, "9:16", 9, 16, currentName));
        items.add(new RatioItem(R.drawable.ic_collage_ratio_3_4, "3:4", 3, 4, currentName));

        return items;
    }

    private static String getLatestRatioName() {
        return Preferences.getDefault().getString("collage_latest_ratio", "1:1");
    }

    public static RatioItem getSelectedRatio() {
        List<RatioItem> items = getRatios();

        // Defaults to the first entry, 1:1, when the saved name matches no label. The break keeps
        // the first match if several items are selected.
        RatioItem item = items.get(0);
        for (RatioItem current : items) {
            if (current.selected) {
                item = current;
                break;
            }
        }
        return item;
    }
}
