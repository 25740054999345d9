/*
 * Sends one blocking HTTP request per call, a GET when there is no body and a JSON POST otherwise,
 * and returns the status code with the full response bytes. Responses with a status of 400 and up
 * are read from the error stream, so callers get the server's error body along with the code. Any
 * IOException, including a connect or read lasting past 10 s, becomes CLIENT_ERROR with a null
 * body.
 */
package com.ftcomm.www.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDKs' plain HTTP calls. They block, so they run on FtThreadPoolUtils' threads.
 */
public class FtHttpUtil {
    /**
     * The code of a request that failed on the client (no connection, timeout).
     */
    public static final int CLIENT_ERROR = -101;

    /**
     * body is null only with CLIENT_ERROR; a response without a stream gives an empty array.
     */
    public static class Result {
        public final int code;
        public final byte[] body;

        Result(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        public String text() {
            // Decodes the body as UTF-8, or returns null for a client-side failure.
            return body == null ? null : new String(body, StandardCharsets.UTF_8);
        }
    }

    public static Result get(String url) {
        return request(url, null);
    }

    public static Result postJson(String url, String json) {
        return request(url, json.getBytes(StandardCharsets.UTF_8));
    }

    private static Result request(String url, byte[] postBody) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Only a request with a body switches to POST with output enabled; without one the
            // connection keeps its default GET.
            if (postBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postBody);
                }
            }
            int code = connection.getResponseCode();
            // getErrorStream can return null, which is stored as an empty body rather than as a
            // failure.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new Result(code, in == null ? new byte[0] : readAll(in));
            }
        } catch (IOException e) {
            // An IOException thrown while reading the body also discards the status code that was
            // already received.
            return new Result(CLIENT_ERROR, null);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop ends when read returns -1 at end of stream; with a non-empty buffer read blocks
        // rather than returning 0. The stream is not closed here.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
