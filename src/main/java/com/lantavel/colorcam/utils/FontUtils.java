/*
 * Builds typefaces from a font name, choosing between system families and font files bundled in
 * the app assets. A FontSpec marks a name as a system font when it equals one of five Roboto
 * string resources. Any other name is loaded from assets under fonts/ and kept in a static cache
 * keyed by name.
 */
package com.lantavel.colorcam.utils;

import android.graphics.Typeface;

import com.tormerio.app.framework.AppContext;
import com.lantavel.colorcam.R;

import java.util.HashMap;

public class FontUtils {
    public static class FontSpec {
        private boolean useAssetFont = true;
        String fontName;

        public FontSpec(String name) {
            this.fontName = name;
            // AppContext must be initialised before any FontSpec is created.
            if (AppContext.getContext().getString(R.string.roboto_light).equals(name)
                    || AppContext.getContext().getString(R.string.roboto_regular).equals(name)
                    || AppContext.getContext().getString(R.string.roboto_medium).equals(name)
                    || AppContext.getContext().getString(R.string.roboto_thin).equals(name)
                    || AppContext.getContext().getString(R.string.roboto_condensed).equals(name)) {
                useAssetFont = false;
            }
        }
        public boolean isAssetFont() {
            return useAssetFont;
        }

        public String getFontName() {
            return fontName;
        }
    }

    private static HashMap<String, Typeface> typefaceCache = new HashMap<>();

    public static Typeface createTypeface(FontSpec fontSpec, int style) {
        if (fontSpec == null) {
            return null;
        }

        String fontName = fontSpec.getFontName();
        Typeface tf;
        if (fontSpec.isAssetFont()) {
            tf = typefaceCache.get(fontName);
            if (tf == null) {
                // Asset typefaces ignore the style argument and stay cached for the life of the
                // process, so each file is read only once.
                tf = Typeface.createFromAsset(AppContext.getContext().getAssets(), "fonts/" + fontName);
                typefaceCache.put(fontName, tf);
            }
        } else {
            tf = Typeface.create(fontName, style);
        }
        return tf;
    }
}
