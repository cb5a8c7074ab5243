/*
 * Decides which result page to show after a feature finishes and passes that choice to the
 * callback. showResultPage first stores the current time for the feature chosen by resultIndex. It
 * then runs the charge-screen check, which may set resultType. Finally it sets the type to AD and
 * calls onResultReady with the given ad and null cards.
 */
package com.tormerio.feature.resultpage;

import com.tormerio.chargingscreen.utils.ChargingPreferences;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Preferences;

import java.util.List;

import net.vallara.ads.base.AdHolder;

public class ResultPageController {

    public static final String TAG = ResultPageController.class.getSimpleName();

    private ResultPageCard.PageType resultType;

    private ResultPageCallbacks.ResultPageCallback cb;
    /**
     * Selects the preferences store and key that recordLastUsedTime writes to; any value not
     * matched by a case records nothing.
     */
    private int resultIndex;

    ResultPageController(ResultPageCallbacks.ResultPageCallback cb, int resultIndex) {
        this.cb = cb;
        this.resultIndex = resultIndex;
    }

    public void showResultPage(AdHolder ad) {

        recordLastUsedTime();

        resultType = ResultPageCard.PageType.AD;

        // The result is unused; resultType is reset to AD right after
        if (shouldShowChargeScreen()) {
        }

        resultType = ResultPageCard.PageType.AD;
        List<Object> cards = null;

        com.tormerio.commons.utils.Logger.debug(TAG, "ResultPage mType = " + resultType + " ad = " + ad + " cards = " + cards);
        cb.onResultReady(resultType, ad, cards);
    }

    /**
     * Writes System.currentTimeMillis() as a long into a separate preferences store for each
     * feature, so each feature keeps its own last-used time; the default branch leaves every store
     * unchanged.
     */
    private void recordLastUsedTime() {
        switch (resultIndex) {
            case ResultPageActivity.RESULT_BOOST:
                Preferences.get(AppContext.getContext(), "com.honeycomb.launcher_boost").putLong("last_boost_plus_used_time", System.currentTimeMillis());

                break;
            case ResultPageActivity.RESULT_BATTERY:
                Preferences.get(AppContext.getContext(), "com.honeycomb.launcher.battery.prefs").putLong("last_battery_used_time", System.currentTimeMillis());
                break;
            case ResultPageActivity.RESULT_JUNK:
                Preferences.get(AppContext.getContext(), "com.honeycomb.launcher.junk.clean.prefs").putLong("last_junk_clean_used_time", System.currentTimeMillis());
                break;
            case ResultPageActivity.RESULT_CPU_COOLER:
                Preferences.get(AppContext.getContext(), "com.honeycomb.launcher.cpu.cooler.prefs").putLong("last_cpu_cooler_used_time", System.currentTimeMillis());
                break;
            case 4:
                Preferences.get(AppContext.getContext(), "com.honeycomb.launcher.notification.cleaner.prefs").putLong("last_notification_cleaner_used_time", System.currentTimeMillis());
                break;
            default:
                break;
        }
    }

    private boolean shouldShowChargeScreen() {
        boolean chargedLockerEverEnabled = ChargingPreferences.getInstance().hasEnabledOnce();

        // The default of -1 is returned when the count has never been stored.
        int intoBPCount = Preferences.get(AppContext.getContext(), "com.honeycomb.launcher_boost").getInt("into_battery_protection_count", -1);
        com.tormerio.commons.utils.Logger.debug(TAG, "ResultPage show determineWhetherToShowChargeScreen mResultType = " + resultIndex + " intoCount = " + intoBPCount + " isChargingScreenEverEnabled = " + chargedLockerEverEnabled);

        // Only counts from 1 to 3 qualify, and only while the charging locker has never been
        // enabled; e.g. a count of 2 with the locker never enabled sets CHARGE_SCREEN, while 0, 4
        // or -1 leave resultType unchanged.
        if (intoBPCount != -1 && intoBPCount <= 3 && intoBPCount > 0 && !chargedLockerEverEnabled) {
            resultType = ResultPageCard.PageType.CHARGE_SCREEN;
        }

        // The result reflects resultType after the check, so a CHARGE_SCREEN value set before this
        // call also returns true.
        return resultType == ResultPageCard.PageType.CHARGE_SCREEN;
    }
}
