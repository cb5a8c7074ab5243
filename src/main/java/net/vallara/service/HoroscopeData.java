/*
 * Holds one parsed horoscope response: five ratings, three matching signs and a tip, all read once
 * in the constructor from the server's data object. ZodiacSign maps between signs and the integer
 * indexes the server uses, both for the "horo" request parameter and for the match fields in the
 * response. dateFormat is shared with HoroscopeConnection, so request parameters and cache keys
 * use the same eight-digit date text. toString is what ConnectionManager logs when a result is
 * created or served from the cache.
 */
package net.vallara.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class HoroscopeData implements  ServiceResult {

    /**
     * A year, month and day pattern with no separators, giving eight digits. The same format is
     * used for the "date" parameter, the cache key and toString.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    private final ZodiacSign type;
    private final Date date;

    private int careerRatings;
    private int healthRatings;
    private int loveRatings;
    private int moneyRatings;
    private int overallRatings;
    private ZodiacSign careerMatch;
    private ZodiacSign friendshipMatch;
    private ZodiacSign loveMatch;
    private String tip;



    HoroscopeData(ZodiacSign type, Date date, JSONObject jsonObject) {

        this.date = date;
        this.type = type;

        // The tip is an empty string, not null, when the response has no "tip".
        this.tip = jsonObject.optString("tip", "");

        JSONObject ratings = jsonObject.optJSONObject("ratings");

        if (ratings != null) {
            // Each rating stays 0 when the "ratings" object is absent or lacks that key.
            this.careerRatings = ratings.optInt("Career", 0);
            this.healthRatings = ratings.optInt("Health", 0);
            this.loveRatings = ratings.optInt("Love", 0);
            this.moneyRatings = ratings.optInt("Money", 0);
            this.overallRatings = ratings.optInt("Overall", 0);
        }

        JSONObject matches = jsonObject.optJSONObject("matches");

        // With no "matches" object, all three match fields stay null. If "matches" exists but
        // lacks a key, optInt gives 0 and that field becomes ARIES.
        if (matches != null) {
            this.careerMatch = ZodiacSign.fromIndex(matches.optInt("Career", 0));
            this.friendshipMatch = ZodiacSign.fromIndex(matches.optInt("Friendship", 0));
            this.loveMatch = ZodiacSign.fromIndex(matches.optInt("Love", 0));
        }

    }


    public int getCareerRatings() {
        return careerRatings;
    }

    public int getHealthRatings() {
        return healthRatings;
    }

    public int getLoveRatings() {
        return loveRatings;
    }

    public int getMoneyRatings() {
        return moneyRatings;
    }

    public int getOverallRatings() {
        return overallRatings;
    }

    public ZodiacSign getCareerMatch() {
        return careerMatch;
    }

    public ZodiacSign getFriendshipMatch() {
        return friendshipMatch;
    }

    public ZodiacSign getLoveMatch() {
        return loveMatch;
    }

    public String getTip() {
        return tip;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("AcbHoroscopeData: {");
        builder.append("type=").append(type);
        builder.append(", date=").append(date == null ? null : dateFormat.format(date));
        builder.append(", careerRatings=").append(careerRatings);
        builder.append(", healthRatings=").append(healthRatings);
        builder.append(", loveRatings=").append(loveRatings);
        builder.append(", moneyRatings=").append(moneyRatings);
        builder.append(", overallRatings=").append(overallRatings);
        builder.append(", careerMatches=").append(careerMatch);
        builder.append(", friendshipMatches=").append(friendshipMatch);
        builder.append(", loveMatches=").append(loveMatch);
        builder.append(", tip=").append(tip);
        builder.append("}");

        return builder.toString();
    }

    /**
     * Indexes run from 0 to 11 in declaration order. getIndex is the value sent as "horo".
     */
    public enum ZodiacSign {
        ARIES(0),
        TAURUS(1),
        GEMINI(2),
        CANCER(3),
        LEO(4),
        VIRGO(5),
        LIBRA(6),
        SCORPIO(7),
        SAGITTARIUS(8),
        CAPRICORN(9),
        AQUARIUS(10),
        PISCES(11);

        private int index;

        ZodiacSign(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Any index outside 0 to 11, such as 12 or -1, falls through the switch and returns null.
         */
        public static ZodiacSign fromIndex(int index) {

            ZodiacSign zodiac = null;

            switch (index) {
                case 0:
                    zodiac = ARIES;
                    break;
                case 1:
                    zodiac = TAURUS;
                    break;
                case 2:
                    zodiac = GEMINI;
                    break;
                case 3:
                    zodiac = CANCER;
                    break;
                case 4:
                    zodiac = LEO;
                    break;
                case 5:
                    zodiac = VIRGO;
                    break;
                case 6:
                    zodiac = LIBRA;
                    break;
                case 7:
                    zodiac = SCORPIO;
                    break;
                case 8:
                    zodiac = SAGITTARIUS;
                    break;
                case 9:
                    zodiac = CAPRICORN;
                    break;
                case 10:
                    zodiac = AQUARIUS;
                    break;
                case 11:
                    zodiac = PISCES;
                    break;
            }

            return zodiac;
        }
    }
}
