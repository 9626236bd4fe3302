/*
 * Stand-in for the shop's server (which can't be had here): a small HTTP server on 127.0.0.1 that
 * answers the app's paths from an in-memory shop loaded from stubs/server/shop.json.
 */
package com.welnerix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Starts the server; each *Routes class adds its paths with on(). */
public class ShopServer {
    /** One route: answers a JSONObject (JSON), a String (HTML) or a byte[] (PNG). */
    public interface Route {
        Object answer(Req r) throws Exception;
    }

    /** One request: its parameters (query and form, UTF-8), the member of its session and the server's base URL. */
    public static class Req {
        public String method, path, base, sid, setCookie;
        public final Map<String, String> p = new LinkedHashMap<>();
        /** The parameters as sent, before a route added its own. */
        public Map<String, String> sent;
        public JSONObject member;
        /** Whose cart the request works on: the session's member, else the session's guest, else null. */
        public JSONObject buyer;

        public String p(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        public int i(String key, int def) {
            try {
                return Integer.parseInt(p(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public final Shop shop;
    private final HttpServer http;
    private final Map<String, Route> exact = new LinkedHashMap<>();
    private final Map<String, Route> prefix = new LinkedHashMap<>();
    public boolean log = false;

    public ShopServer(int port) throws IOException {
        shop = Shop.load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        MemberRoutes.add(this);
        ListRoutes.add(this);
        ProductRoutes.add(this);
        CartRoutes.add(this);
        OrderRoutes.add(this);
        ReturnRoutes.add(this);
        WalletRoutes.add(this);
        // Any path under /img/ gets a generated one-colour PNG chosen by the kind in its second
        // segment; the file name after it is ignored, where the shop serves the actual picture of
        // that name.
        onPrefix("/img/", r -> r.path.split("/").length < 4 ? null : png(shop.imageColor(r.path.split("/")[2])));
        http.start();
    }

    /** Answers one path exactly. */
    public void on(String path, Route route) {
        exact.put(path, route);
    }

    /** The route that answers this path exactly, or null. */
    public Route route(String path) {
        return exact.get(path);
    }

    /** Answers every path that starts with this one (the longest such prefix wins). */
    public void onPrefix(String path, Route route) {
        prefix.put(path, route);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code issued to a phone, or null. */
    public String lastCode(String zone, String phone) {
        return shop.lastCode(zone, phone);
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = host == null ? url() : "http://" + host;
        parse(ex.getRequestURI().getRawQuery(), r.p);
        if ("POST".equals(r.method))
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.p);
        r.sent = new LinkedHashMap<>(r.p);
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null)
            for (String c : cookie.split(";"))
                if (c.trim().startsWith("DAFSID="))
                    r.sid = c.trim().substring(7);
        Route route = exact.get(r.path);
        String best = "";
        for (String pre : prefix.keySet())
            if (route == null && r.path.startsWith(pre) && pre.length() > best.length())
                best = pre;
        if (route == null)
            route = prefix.get(best);
        int code = 200;
        Object out;
        try {
            synchronized (shop) {
                r.member = shop.sessionMember(r.sid);
                r.buyer = r.member != null ? r.member : shop.sessionGuest(r.sid);
                out = route == null ? null : route.answer(r);
            }
            if (out == null) {
                code = 404;
                out = js("s", 0, "msg", "no such path");
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = js("s", 0, "msg", String.valueOf(e));
        }
        if (log)
            System.out.println(r.method + " " + r.path + " " + r.p + " -> " + code);
        byte[] body = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png"
                : out instanceof JSONObject ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
        if (r.setCookie != null)
            ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** A JSONObject from key, value pairs; a null value leaves the key out. */
    public static JSONObject js(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2)
                o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** A 16x16 PNG of one colour (0xRRGGBB), or null (404) for none. */
    static byte[] png(Integer rgb) throws IOException {
        if (rgb == null)
            return null;
        int n = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < n; y++) {
                z.write(0);
                for (int x = 0; x < n; x++)
                    z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) (int) rgb});
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(d, "IHDR", new byte[]{0, 0, 0, (byte) n, 0, 0, 0, (byte) n, 8, 2, 0, 0, 0});
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return o.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** Runs the server until killed: port from the first argument, 8080 by default. */
    public static void main(String[] args) throws IOException {
        ShopServer s = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.log = true;
        System.out.println("shop server at " + s.url());
    }
}
