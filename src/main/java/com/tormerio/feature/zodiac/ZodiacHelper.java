package com.tormerio.feature.zodiac;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.keyboardutils.R;

import net.vallara.service.HoroscopeData.ZodiacSign;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The one store of the user's zodiac sign (set when the user asks for a horoscope on the selection
 * page), the signs' display names, and the day a zodiac page was last opened.
 */
public class ZodiacHelper {

    private static final String PREFS_FILE = "zodiac_helper_preferences";
    private static final String PREF_KEY_SELECTED_ZODIAC = "selected_zodiac_index";
    private static final String PREF_KEY_LAST_PAGE_DAY = "last_zodiac_page_day";

    /** Name strings in ZodiacSign index order. */
    private static final int[] NAMES = {
            R.string.zodiac_name_aries, R.string.zodiac_name_taurus, R.string.zodiac_name_gemini,
            R.string.zodiac_name_cancer, R.string.zodiac_name_leo, R.string.zodiac_name_virgo,
            R.string.zodiac_name_libra, R.string.zodiac_name_scorpio, R.string.zodiac_name_sagittarius,
            R.string.zodiac_name_capricorn, R.string.zodiac_name_aquarius, R.string.zodiac_name_pisces
    };

    private static Preferences prefs() {
        return Preferences.get(AppContext.getContext(), PREFS_FILE);
    }

    public static void setSelectedZodiac(ZodiacSign sign) {
        prefs().putInt(PREF_KEY_SELECTED_ZODIAC, sign.getIndex());
    }

    public static boolean hasSelectedZodiac() {
        return getSelectedZodiac() != null;
    }

    /** The stored sign, or null when none was chosen yet. */
    public static ZodiacSign getSelectedZodiac() {
        return ZodiacSign.fromIndex(prefs().getInt(PREF_KEY_SELECTED_ZODIAC, -1));
    }

    /** The sign's localized name; "" for no sign. */
    public static String getZodiacName(ZodiacSign sign) {
        if (sign == null) {
            return "";
        }
        return AppContext.getContext().getString(NAMES[sign.getIndex()]);
    }

    /** Records that a zodiac page (selection or horoscope) was opened today. */
    public static void onZodiacPageCreated() {
        prefs().putString(PREF_KEY_LAST_PAGE_DAY, today());
    }

    /** True once a zodiac page was opened today, so today's horoscope needs no reminder. */
    public static boolean isZodiacDone() {
        return today().equals(prefs().getString(PREF_KEY_LAST_PAGE_DAY, ""));
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
