/*
 * Stand-in for the maker's horoscope server (https://service.vallara.net/horoscope/api/daily), which
 * can't be had here. A tiny HTTP server on 127.0.0.1 that answers HoroscopeConnection's request
 * (POST {"date": "yyyyMMdd", "horo": 0..11}) with {"meta": {"code": 200}, "data": {"tip",
 * "ratings": {Overall, Love, Career, Money, Health}, "matches": {Friendship, Love, Career}}}, the
 * format HoroscopeData parses. Ratings, tip and matches are computed from the sign and the date,
 * so one sign gets the same horoscope all day and a new one the next day. A request without a
 * valid sign or date gets meta code 400; any other path gets HTTP 404.
 * Start it on a port and point config libService/Domain at http://127.0.0.1:<port> (the bundled
 * config names port 8081; `main` starts it there unless a port is given).
 */
package net.vallara.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class HoroscopeServer {

    private static final String PATH = "/horoscope/api/daily";
    private static final String[] RATING_KEYS = {"Love", "Career", "Money", "Health"};
    private static final String[] MATCH_KEYS = {"Friendship", "Love", "Career"};
    private static final String[] TIP_OPENINGS = {
            "A quiet morning", "An unexpected message", "A small risk", "An old friend",
            "A patient answer", "A change of plan", "A kind word", "A late idea"};
    private static final String[] TIP_OUTCOMES = {
            "brings you closer to what you want", "clears up a doubt you have carried",
            "opens a door at work", "is worth more than it looks", "sets the tone for the week",
            "saves you time later", "earns you some trust", "makes the evening lighter"};
    private static final String[] TIP_ADVICE = {
            "Say yes to it.", "Take it slowly.", "Write it down.", "Share it with someone.",
            "Trust your first thought.", "Keep some of it for tomorrow.", "Ask one more question.",
            "Let it surprise you."};

    private final HttpServer server;

    private HoroscopeServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static HoroscopeServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", HoroscopeServer::handle);
        server.start();
        return new HoroscopeServer(server);
    }

    public static void main(String[] args) throws IOException {
        HoroscopeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Horoscope server on " + server.getUrl());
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
            if (!PATH.equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
                status = 404;
                answer = meta(404, "Not found");
            } else {
                JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
                int sign = request.optInt("horo", -1);
                LocalDate date = parseDate(request.optString("date", ""));
                if (sign < 0 || sign > 11 || date == null) {
                    answer = meta(400, "Need horo 0..11 and date yyyyMMdd");
                } else {
                    answer = meta(200, "OK").put("data", horoscope(sign, date));
                }
            }
        } catch (JSONException e) {
            answer = new JSONObject();
            try {
                answer = meta(400, "Bad request body");
            } catch (JSONException ignored) {
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static LocalDate parseDate(String text) {
        try {
            return LocalDate.parse(text, DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static JSONObject meta(int code, String message) throws JSONException {
        return new JSONObject().put("meta", new JSONObject().put("code", code).put("message", message));
    }

    /**
     * The day's horoscope for one sign: ratings 1..5 (Overall is the rounded mean of the other
     * four), a tip put together from three parts, and three matching signs other than the sign
     * itself, all picked by a number mixed from the sign and the day.
     */
    public static JSONObject horoscope(int sign, LocalDate date) throws JSONException {
        long seed = date.toEpochDay() * 12 + sign;
        JSONObject ratings = new JSONObject();
        int sum = 0;
        for (int i = 0; i < RATING_KEYS.length; i++) {
            int rating = 1 + (int) (mix(seed, i) % 5);
            ratings.put(RATING_KEYS[i], rating);
            sum += rating;
        }
        ratings.put("Overall", Math.round(sum / (float) RATING_KEYS.length));

        JSONObject matches = new JSONObject();
        for (int i = 0; i < MATCH_KEYS.length; i++) {
            matches.put(MATCH_KEYS[i], (sign + 1 + (int) (mix(seed, 10 + i) % 11)) % 12);
        }

        String tip = TIP_OPENINGS[(int) (mix(seed, 20) % TIP_OPENINGS.length)] + " "
                + TIP_OUTCOMES[(int) (mix(seed, 21) % TIP_OUTCOMES.length)] + ". "
                + TIP_ADVICE[(int) (mix(seed, 22) % TIP_ADVICE.length)];
        return new JSONObject().put("tip", tip).put("ratings", ratings).put("matches", matches);
    }

    /** A non-negative number that looks random but depends only on seed and salt (splitmix64). */
    private static long mix(long seed, int salt) {
        long z = seed * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        return z & Long.MAX_VALUE;
    }
}
