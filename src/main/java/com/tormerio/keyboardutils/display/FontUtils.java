/*
 * Resolves a FontSpec to a Typeface, loading asset fonts from the "fonts/" folder and caching them
 * by name, while system fonts are created fresh on each call with the requested style. FontSpec
 * decides at construction which path applies by comparing its name against the Roboto string
 * resources.
 */
package com.tormerio.keyboardutils.display;

import android.graphics.Typeface;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.R;

import java.util.HashMap;

public class FontUtils {
    /**
     * Shared across all callers for the process lifetime; entries are never removed.
     */
    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    /**
     * Defaults to Typeface.NORMAL, which only affects system fonts.
     */
    public static Typeface getTypeface(FontSpec fontSpec) {
        return getTypeface(fontSpec, Typeface.NORMAL);
    }

    /**
     * Returns null for a null spec; for asset fonts the style argument is ignored and the cached
     * face is reused.
     */
    public static Typeface getTypeface(FontSpec fontSpec, int fontStyle) {
        Typeface result = null;
        if (fontSpec != null) {
            String fontName = fontSpec.getName();
            if (fontSpec.isAsset()) {
                result = fontCache.get(fontName);
                if (result == null) {
                    result = Typeface.createFromAsset(AppContext.getContext().getAssets(), "fonts/" + fontName);
                    fontCache.put(fontName, result);
                }
            } else {
                result = Typeface.create(fontName, fontStyle);
            }
        }
        return result;
    }

    public static class FontSpec {
        String fontName;
        /**
         * Defaults to true, so any name not matching the listed Roboto strings is looked up under
         * assets.
         */
        private boolean useAssetFile = true;

        public FontSpec(String fontName) {
            this.fontName = fontName;
            // Roboto families are system fonts and are not loaded from assets
            if (AppContext.getContext().getString(R.string.roboto_light).equals(fontName) || AppContext.getContext().getString(R.string.roboto_regular).equals(fontName)
                        || AppContext.getContext().getString(R.string.roboto_medium).equals(fontName)
                        || AppContext.getContext().getString(R.string.roboto_thin).equals(fontName)
                        || AppContext.getContext().getString(R.string.roboto_condensed).equals(fontName)) {
                useAssetFile = false;
            }
        }

        public boolean isAsset() {
            return useAssetFile;
        }

        public String getName() {
            return fontName;
        }
    }
}
