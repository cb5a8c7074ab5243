/*
 * Central lookup for zodiac resources and for the stored choice. One preferences file keeps the
 * index of the last tapped sign: saveSelectedZodiac writes it, and loadSelectedZodiac reads it
 * when both the picker activity and its adapter start. Three lookups map each ZodiacSign to a
 * normal icon, a simple icon or a localized date range, and each has a fallback in its default
 * branch. Names come from ZodiacHelper.
 */
package com.lantavel.colorcam.zodiac;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.feature.zodiac.ZodiacHelper;
import com.lantavel.colorcam.R;

import net.vallara.service.HoroscopeData.ZodiacSign;

/**
 * An util file for zodiac, includes zodiac related resources.
 */
public class ZodiacUtils {

    /* Use preference to save the last clicked zodiac index */
    private static Preferences preferences = Preferences.getInstance(AppContext.getInstance(), "camera_zodiac_preferences");

    /**
     * Stores sign.getIndex() under the key that loadSelectedZodiac reads. The preferences field is
     * opened when this class first loads, so AppContext must be ready before any method here is
     * called.
     */
    public static void saveSelectedZodiac(ZodiacSign sign) {
        preferences.putInt("last_clicked_zodiac_index", sign.getIndex());
    }

    public static int loadSelectedZodiac() {
        // Until something is saved this returns the index of ARIES, so a fresh install highlights
        // ARIES in the grid and sends ARIES to the fortune page.
        return preferences.getInt("last_clicked_zodiac_index", ZodiacSign.ARIES.getIndex());
    }

    /**
     * Get normal icon resource for zodiac
     */
    public static int getNormalIconRes(ZodiacSign sign) {
        // These are the grid icons drawn by ZodiacAdapter. Switching on a null sign throws
        // NullPointerException before any case is tried, and the default branch returns a
        // placeholder for any constant not listed.
        int iconRes;
        switch (sign) {
            case AQUARIUS:
                iconRes = R.drawable.zodiac_normal_aquarius;
                break;
            case PISCES:
                iconRes = R.drawable.zodiac_normal_pisces;
                break;
            case ARIES:
                iconRes = R.drawable.zodiac_normal_aries;
                break;
            case TAURUS:
                iconRes = R.drawable.zodiac_normal_taurus;
                break;
            case GEMINI:
                iconRes = R.drawable.zodiac_normal_gemini;
                break;
            case CANCER:
                iconRes = R.drawable.zodiac_normal_cancer;
                break;
            case LEO:
                iconRes = R.drawable.zodiac_normal_leo;
                break;
            case VIRGO:
                iconRes = R.drawable.zodiac_normal_virgo;
                break;
            case LIBRA:
                iconRes = R.drawable.zodiac_normal_libra;
                break;
            case SCORPIO:
                iconRes = R.drawable.zodiac_normal_scorpio;
                break;
            case SAGITTARIUS:
                iconRes = R.drawable.zodiac_normal_sagittarius;
                break;
            case CAPRICORN:
                iconRes = R.drawable.zodiac_normal_capricorn;
                break;
            default:
                // The same placeholder drawable is used by getSimpleIconRes.
                iconRes = R.drawable.acb_phone_theme_item_none;
                break;
        }
        return iconRes;
    }

    /**
     * Get simple icon resource for zodiac
     */
    public static int getSimpleIconRes(ZodiacSign sign) {
        // These are the icons the fortune page shows for friendship, love and career matches. The
        // null and default behaviour is the same as in getNormalIconRes.
        int iconRes;
        switch (sign) {
            case AQUARIUS:
                iconRes = R.drawable.zodiac_simple_aquarius;
                break;
            case PISCES:
                iconRes = R.drawable.zodiac_simple_pisces;
                break;
            case ARIES:
                iconRes = R.drawable.zodiac_simple_aries;
                break;
            case TAURUS:
                iconRes = R.drawable.zodiac_simple_taurus;
                break;
            case GEMINI:
                iconRes = R.drawable.zodiac_simple_gemini;
                break;
            case CANCER:
                iconRes = R.drawable.zodiac_simple_cancer;
                break;
            case LEO:
                iconRes = R.drawable.zodiac_simple_leo;
                break;
            case VIRGO:
                iconRes = R.drawable.zodiac_simple_virgo;
                break;
            case LIBRA:
                iconRes = R.drawable.zodiac_simple_libra;
                break;
            case SCORPIO:
                iconRes = R.drawable.zodiac_simple_scorpio;
                break;
            case SAGITTARIUS:
                iconRes = R.drawable.zodiac_simple_sagittarius;
                break;
            case CAPRICORN:
                iconRes = R.drawable.zodiac_simple_capricorn;
                break;
            default:
                iconRes = R.drawable.acb_phone_theme_item_none;
                break;
        }
        return iconRes;
    }

    /**
     * Get name for zodiac
     */
    public static String getZodiacName(ZodiacSign sign) {
        // Delegating means the picker, the fortune title and the match labels all take names from
        // one source.
        return ZodiacHelper.getZodiacName(sign);
    }

    /**
     * Get localized date range for zodiac
     */
    public static String getDateRange(ZodiacSign sign) {
        // Each string is read through the application context when the method is called, so it
        // follows the locale in effect at that moment. The default branch returns the fixed text
        // "unknown", which is not localized.
        String range;
        switch (sign) {
            case AQUARIUS:
                range = AppContext.getInstance().getString(R.string.zodiac_date_aquarius);
                break;
            case PISCES:
                range = AppContext.getInstance().getString(R.string.zodiac_date_pisces);
                break;
            case ARIES:
                range = AppContext.getInstance().getString(R.string.zodiac_date_aries);
                break;
            case TAURUS:
                range = AppContext.getInstance().getString(R.string.zodiac_date_taurus);
                break;
            case GEMINI:
                range = AppContext.getInstance().getString(R.string.zodiac_date_gemini);
                break;
            case CANCER:
                range = AppContext.getInstance().getString(R.string.zodiac_date_cancer);
                break;
            case LEO:
                range = AppContext.getInstance().getString(R.string.zodiac_date_leo);
                break;
            case VIRGO:
                range = AppContext.getInstance().getString(R.string.zodiac_date_virgo);
                break;
            case LIBRA:
                range = AppContext.getInstance().getString(R.string.zodiac_date_libra);
                break;
            case SCORPIO:
                range = AppContext.getInstance().getString(R.string.zodiac_date_scorpio);
                break;
            case SAGITTARIUS:
                range = AppContext.getInstance().getString(R.string.zodiac_date_sagittarius);
                break;
            case CAPRICORN:
                range = AppContext.getInstance().getString(R.string.zodiac_date_capricorn);
                break;
            default:
                range = "unknown";
                break;
        }
        return range;
    }
}
