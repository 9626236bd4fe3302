/*
 * Builds and runs one blocking HTTP call and returns the answer body as text. A caller picks the
 * method, adds parameters, then calls one of the getResponseString forms. All instances share one
 * client and one cookie store, so a cookie saved by one request is sent by every later request on
 * any thread. The call blocks, so callers must run it off the main thread.
 */
package com.welnerix.Lib;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One request to the shop server: GET with its parameters in the query string, or POST with them
 * as a form body. Every request carries the session cookie; a request marked SetIsUpdateCookie
 * keeps the cookies its answer sets.
 */
public class OkHttp {
    /**
     * Every instance shares this client so connections are reused. A connect longer than 15
     * seconds, or a 30-second gap while reading, fails the call with an IOException.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Maps cookie name to value and is locked on itself. Insertion order sets the order in the
     * Cookie header, and a cookie that is set again keeps its first place but takes the new value.
     */
    private static final java.util.Map<String, String> cookies = new java.util.LinkedHashMap<>();

    private final String url;
    /**
     * Name, value pairs kept in the order they were added; a name added twice is sent twice.
     */
    private final List<String[]> para = new ArrayList<>();
    private boolean isPost = false;
    private boolean isUpdateCookie = false;

    public OkHttp(Context context, String url) {
        this.url = url;
    }

    public void SetGet() {
        isPost = false;
    }

    public void SetPost() {
        isPost = true;
    }

    public void SetIsUpdateCookie(boolean update) {
        isUpdateCookie = update;
    }

    public void SetParadata(String key, String value) {
        // A null value is sent as an empty value, so the name always appears in the query or form.
        para.add(new String[]{key, value == null ? "" : value});
    }

    public void SetParadata(String key, Object value) {
        SetParadata(key, value == null ? null : String.valueOf(value));
    }

    public void ShowPara() {
        for (String[] p : para)
            RareFunction.debug(p[0] + "=" + p[1], 5);
    }

    /** Forgets the session, as a new start of the app does. */
    public static void ClearCookie() {
        synchronized (cookies) {
            cookies.clear();
        }
    }

    public String getResponseString() throws IOException {
        return getResponseString("UTF-8");
    }

    public String getResponseString(boolean showLog) throws IOException {
        return getResponseString("UTF-8", showLog);
    }

    public String getResponseString(String charset, boolean showLog) throws IOException {
        String body = getResponseString(charset);
        if (showLog)
            RareFunction.debug(url + " -> " + body, 5);
        return body;
    }

    /**
     * Builds the request, attaches the stored cookies, runs it, and decodes the body with charset.
     */
    public String getResponseString(String charset) throws IOException {
        Request.Builder rb = new Request.Builder();
        if (isPost) {
            FormBody.Builder fb = new FormBody.Builder();
            for (String[] p : para)
                fb.add(p[0], p[1]);
            rb.url(url).post(fb.build());
        } else {
            // HttpUrl.parse returns null for a URL it can't read, such as one without an http or
            // https scheme. That case becomes an IOException here.
            HttpUrl parsed = HttpUrl.parse(url);
            if (parsed == null)
                throw new IOException("bad url: " + url);
            HttpUrl.Builder ub = parsed.newBuilder();
            for (String[] p : para)
                ub.addQueryParameter(p[0], p[1]);
            rb.url(ub.build()).get();
        }
        synchronized (cookies) {
            if (!cookies.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (java.util.Map.Entry<String, String> c : cookies.entrySet())
                    sb.append(sb.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
                rb.header("Cookie", sb.toString());
            }
        }
        try (Response res = client.newCall(rb.build()).execute()) {
            // Cookies are taken before the status check, so an error answer still updates the
            // session.
            if (isUpdateCookie) {
                synchronized (cookies) {
                    for (String h : res.headers("Set-Cookie")) {
                        // Only the text before the first ';' counts. "sid=abc; Path=/" gives pair
                        // "sid=abc", eq 3, name sid and value abc; attributes such as expiry are
                        // dropped.
                        String pair = h.split(";", 2)[0];
                        int eq = pair.indexOf('=');
                        // A pair with no '=' or with an empty name is skipped.
                        if (eq > 0)
                            cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
            if (!res.isSuccessful())
                throw new IOException("HTTP " + res.code() + " " + url);
            // The try-with-resources closes the response after the body is read. A charset name
            // Java doesn't know throws UnsupportedEncodingException, which is an IOException.
            return new String(res.body().bytes(), charset);
        }
    }
}
