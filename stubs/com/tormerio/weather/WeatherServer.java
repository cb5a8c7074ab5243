/*
 * Stand-in for the maker's weather server (HSConfig libCommons/Domain + "/app<AppID>/weather/query"),
 * which can't be had here. A tiny HTTP server on 127.0.0.1 that answers com.tormerio.weather.WeatherQuery's
 * request ({location:[lat, lon], app_id, bundle_id, request_ts, lang}) with a made-up but steady
 * forecast computed from the coordinates and the request's date, in the format WeatherResponse parses.
 * Start it on a port and point libCommons/Domain at http://127.0.0.1:<port> (the bundled config names
 * port 8082; `main` starts it there unless a port is given).
 */
package com.tormerio.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Locale;

public class WeatherServer {

    private static final String[] ICONS = {"sunny", "mostlysunny", "partlycloudy", "mostlycloudy", "cloudy", "chancerain", "rain", "tstorms", "snow"};
    private static final String[] TEXTS = {"Sunny", "Mostly Sunny", "Partly Cloudy", "Mostly Cloudy", "Cloudy", "Chance Of Rain", "Rain", "Thunderstorm", "Snow"};
    private static final int[] POPS = {0, 5, 10, 20, 30, 50, 80, 70, 70};
    private static final String[] WIND_DIRS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final HttpServer server;

    private WeatherServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static WeatherServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WeatherServer::handle);
        server.start();
        return new WeatherServer(server);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("Weather server on " + server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer;
        try {
            if (!exchange.getRequestURI().getPath().matches("/app\\d+/weather/query")) {
                status = 404;
                answer = error("notfound", "No such query");
            } else {
                JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
                JSONArray location = request.optJSONArray("location");
                if (location == null || location.length() != 2) {
                    answer = error("querynotfound", "No location given");
                } else {
                    long ts = request.optLong("request_ts", System.currentTimeMillis() / 1000);
                    answer = new JSONObject().put("response", new JSONObject().put("version", "0.1"))
                            .put("data", forecast(location.getDouble(0), location.getDouble(1), ts));
                }
            }
        } catch (JSONException e) {
            answer = new JSONObject();
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject error(String type, String description) {
        try {
            return new JSONObject().put("response", new JSONObject().put("error",
                    new JSONObject().put("type", type).put("description", description)));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The "data" object for a place and a time (unix seconds): today plus six days. The daily mean
     * falls with the distance from the equator and follows the season of the place's hemisphere;
     * the spread, sky and wind of each day come from a hash of the place and the day, so the same
     * place and day always get the same answer.
     */
    public static JSONObject forecast(double latitude, double longitude, long timeSeconds) throws JSONException {
        Instant now = Instant.ofEpochSecond(timeSeconds);
        LocalDate today = now.atZone(ZoneOffset.UTC).toLocalDate();
        int hour = now.atZone(ZoneOffset.UTC).getHour();

        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) {
            LocalDate date = today.plusDays(i);
            int[] day = day(latitude, longitude, date);
            int sky = day[2];
            days.put(new JSONObject()
                    .put("icon", ICONS[sky])
                    .put("conditions", TEXTS[sky])
                    .put("high", temp(day[0]))
                    .put("low", temp(day[1]))
                    .put("pop", POPS[sky])
                    .put("date", new JSONObject()
                            .put("month", date.getMonthValue())
                            .put("day", date.getDayOfMonth())
                            .put("weekday", date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US))));
        }

        int[] first = day(latitude, longitude, today);
        int tempC = first[1] + (first[0] - first[1]) * 2 / 3;
        int hash = hash(latitude, longitude, today.toEpochDay());
        double windKph = 5 + Math.floorMod(hash >> 8, 26);
        String windDir = WIND_DIRS[Math.floorMod(hash >> 4, WIND_DIRS.length)];
        JSONObject current = new JSONObject()
                .put("weather", TEXTS[first[2]])
                .put("icon", ICONS[first[2]])
                .put("temp_c", tempC)
                .put("temp_f", toF(tempC))
                .put("feelslike_c", tempC)
                .put("feelslike_f", toF(tempC))
                .put("wind_dir", windDir)
                .put("wind_kph", windKph)
                .put("wind_mph", Math.round(windKph / 1.609 * 10) / 10.0)
                .put("visibility_km", 10)
                .put("visibility_mi", 6)
                .put("relative_humidity", (40 + POPS[first[2]] / 2) + "%")
                .put("display_location", new JSONObject().put("city", ""))
                .put("local_epoch", String.valueOf(timeSeconds))
                .put("observation_epoch", String.valueOf(timeSeconds));

        JSONArray hourly = new JSONArray().put(new JSONObject()
                .put("icon", ICONS[first[2]])
                .put("condition", TEXTS[first[2]])
                .put("temp", new JSONObject().put("metric", tempC).put("english", toF(tempC)))
                .put("pop", POPS[first[2]])
                .put("FCTTIME", new JSONObject().put("hour", hour)));

        return new JSONObject()
                .put("location", new JSONObject().put("l", String.format(Locale.US, "/q/%.4f,%.4f", latitude, longitude)).put("tz_long", "UTC"))
                .put("current_observation", current)
                .put("sun_phase", new JSONObject()
                        .put("sunrise", new JSONObject().put("hour", 6).put("minute", 30))
                        .put("sunset", new JSONObject().put("hour", 18).put("minute", 45)))
                .put("forecast", new JSONObject().put("simpleforecast", new JSONObject().put("forecastday", days)))
                .put("hourly_forecast", hourly);
    }

    /** {high C, low C, sky index} of one day. */
    private static int[] day(double latitude, double longitude, LocalDate date) {
        double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 196) / 365.25) * Math.signum(latitude);
        double mean = 27 - 0.4 * Math.abs(latitude) + 14 * (Math.abs(latitude) / 90) * season;
        int hash = hash(latitude, longitude, date.toEpochDay());
        int high = (int) Math.round(mean + 4 + Math.floorMod(hash, 5) - 2);
        int low = high - 6 - Math.floorMod(hash >> 12, 4);
        // Eight skies by the hash; wet ones turn to snow on a day that stays below freezing.
        int sky = Math.floorMod(hash >> 16, 8);
        if (sky >= 5 && high <= 0) {
            sky = 8;
        }
        return new int[]{high, low, sky};
    }

    private static int hash(double latitude, double longitude, long epochDay) {
        long h = Math.round(latitude * 100) * 31 + Math.round(longitude * 100);
        h = h * 1000003 + epochDay;
        h ^= (h >>> 17);
        h *= 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32));
    }

    private static JSONObject temp(int celsius) throws JSONException {
        return new JSONObject().put("celsius", celsius).put("fahrenheit", toF(celsius));
    }

    private static int toF(int celsius) {
        return (int) Math.round(celsius * 9 / 5.0 + 32);
    }
}
