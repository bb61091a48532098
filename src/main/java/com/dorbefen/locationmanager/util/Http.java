/*
 * Blocking POST helper that reports its outcome as a string instead of throwing: null for a 2xx
 * answer, otherwise a readable reason. A call can block for up to the timeouts below, so uploadLog
 * runs it on a pool thread.
 */
package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a body to a URL for the log upload and the location sync.
 */
public class Http {
    /**
     * Applies separately to connecting and to reading, 60 s each.
     */
    private static final int TIMEOUT = 60000;

    /**
     * @return null on a 2xx answer, else the reason it failed.
     */
    public static String post(String url, String contentType, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                // The body is sent as UTF-8. A null body throws a NullPointerException, which is
                // returned below as its text.
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                try (InputStream in = connection.getInputStream()) {
                    // Reads the answer to its end before disconnecting, and discards its content.
                    while (in.read() != -1) { /* drain the answer */ }
                }
                return null;
            }
            // Example: a 500 answer gives "HTTP 500" followed by the server's reason phrase. The
            // sync test only checks that the text contains 500.
            return "HTTP " + status + " " + connection.getResponseMessage();
        } catch (IOException | RuntimeException e) {
            // Malformed URLs, refused connections and timeouts all end here as the exception's
            // class and message.
            return e.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
