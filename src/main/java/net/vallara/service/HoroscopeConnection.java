/*
 * Requests the daily horoscope for one sign and date. getParams builds the POST body, with "date"
 * as yyyyMMdd and "horo" as the sign's index. parseResponse wraps the server's data object in a
 * HoroscopeData built from this connection's sign and date, and onResult and onError forward to
 * the listener. Because the cache key combines the sign and the date, ConnectionManager shares one
 * request and one cached result among connections with the same pair.
 */
package net.vallara.service;

import java.util.Date;

import net.vallara.service.error.ServiceError;

import org.json.JSONObject;

public class HoroscopeConnection extends ServerConnection {

    public interface Listener {
        void onResult(HoroscopeData data);

        void onError(ServiceError error);
    }

    private final HoroscopeData.ZodiacSign sign;
    private final Date date;

    /**
     * Set to null by clear; after that, results and errors that arrive are dropped.
     */
    private Listener horoscope;


    public HoroscopeConnection(HoroscopeData.ZodiacSign sign, Date date, Listener horoscope) {
        this.sign = sign;
        this.date = date;
        this.horoscope = horoscope;
    }


    public void clear() {
        horoscope = null;
    }

    @Override
    public String getUrl() {

        return getBaseUrl() + "/horoscope/api/daily";
    }

    @Override
    public JSONObject getParams() {

        JSONObject params = new JSONObject();

        try {

            // When the date or the sign is null, its key is left out of the parameters rather than
            // sent empty.
            if (date != null) {
                params.put("date", HoroscopeData.dateFormat.format(date));
            }

            if (sign != null) {
                params.put("horo", sign.getIndex());
            }

        } catch (Exception e) {
            // A failure here is only printed, and the parameters built so far are still returned.
            e.printStackTrace();
        }

        return params;
    }

    @Override
    protected ServiceResult parseResponse(JSONObject response) {
        return new HoroscopeData(sign, date, response);
    }

    @Override
    protected void onResult(ServiceResult result) {
        if (horoscope != null) {
            horoscope.onResult((HoroscopeData) result);
        }
    }

    @Override
    protected void onError(ServiceError error) {
        if (horoscope != null) {
            horoscope.onError(error);
        }
    }

    @Override
    protected String getCacheKey() {
        // The key is the sign's name followed by the yyyyMMdd date, e.g. LEO plus eight digits. A
        // null date contributes no digits.
        String dateString = date != null ? HoroscopeData.dateFormat.format(date) : "";
        return sign + dateString;
    }
}
