/*
 * Stand-in for the maker's content server (config Application/Server/RemoteContentDownloadURL), which
 * can't be had here. A tiny HTTP server on 127.0.0.1 serving a small sample set of store content, made
 * in code when asked for: the filter "Retro1" (lookupFilter/Retro1/Retro1.png, an identity colour
 * lookup table), the sticker group "Cute" (sticker/Cute/Cute.zip with three sticker images) and the
 * live sticker "Bunny" (livesticker/Bunny/Bunny.zip with its config.kc and lookup image), plus a plain
 * placeholder picture for every preview, store, tab, banner or challenge image (.png/.jpg) under the base path.
 * The names match the sample entries of src/main/assets/config.json. Any other file answers 404.
 * Start it on a port and point RemoteContentDownloadURL at getBaseUrl() (the bundled config names
 * http://127.0.0.1:8080/content/; `main` starts it there unless a port is given).
 */
package com.lantavel.colorcam.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ContentServer {

    public static final String BASE_PATH = "/content/";
    public static final String FILTER = "Retro1";
    public static final String STICKER_GROUP = "Cute";
    public static final String LIVE_STICKER = "Bunny";

    private static final String LIVE_STICKER_CONFIG =
            "{\"effects\": [{\"type\": \"filter\", \"filters\": [{\"type\": \"lookup\", \"image\": \"lookup.png\"}]}]}";

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    private ContentServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static ContentServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ContentServer contentServer = new ContentServer(httpServer);
        httpServer.createContext(BASE_PATH, contentServer::handle);
        httpServer.start();
        return contentServer;
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Content server on " + server.getBaseUrl());
    }

    /** The value for RemoteContentDownloadURL (it ends with "/"). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    /** The paths asked for so far, below the base path. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        synchronized (this) {
            requests.add(path);
        }
        byte[] body;
        try {
            body = answer(path);
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] answer(String path) throws IOException {
        if (path.equals("lookupFilter/" + FILTER + "/" + FILTER + ".png")) {
            return png(identityLookup());
        }
        if (path.equals("sticker/" + STICKER_GROUP + "/" + STICKER_GROUP + ".zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                Color[] colors = {Color.PINK, Color.ORANGE, Color.CYAN};
                for (int i = 0; i < colors.length; i++) {
                    add(zip, STICKER_GROUP + "-0" + i + ".png", png(placeholder(colors[i])));
                }
            }
            return bytes.toByteArray();
        }
        if (path.equals("livesticker/" + LIVE_STICKER + "/" + LIVE_STICKER + ".zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                add(zip, "config.kc", LIVE_STICKER_CONFIG.getBytes(StandardCharsets.UTF_8));
                add(zip, "lookup.png", png(identityLookup()));
            }
            return bytes.toByteArray();
        }
        if (path.endsWith(".png") || path.endsWith(".jpg")) {
            // Store, preview, tab and banner pictures: one plain colour per name.
            return png(placeholder(new Color(0x40000000 | (path.hashCode() & 0xFFFFFF) | 0x808080, false)));
        }
        return null;
    }

    private static void add(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static BufferedImage placeholder(Color color) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        return image;
    }

    /** The 512x512 lookup image that leaves colours as they are: 8x8 tiles of 64x64, blue by tile. */
    private static BufferedImage identityLookup() {
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 512; y++) {
            for (int x = 0; x < 512; x++) {
                int r = (x % 64) * 255 / 63;
                int g = (y % 64) * 255 / 63;
                int b = ((y / 64) * 8 + x / 64) * 255 / 63;
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return image;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
