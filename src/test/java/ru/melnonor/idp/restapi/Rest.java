/*
 * Sends one JSON POST to the program's REST API on localhost:8080 and keeps the HTTP status and
 * response body as an immutable pair for tests to assert on. post builds the URL from the path,
 * adds a Basic Authorization header only when credentials are given, writes the body, then reads
 * the stream that matches the status.
 */
package ru.melnonor.idp.restapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Calls the started program's REST API as a client does: POST /idp/rest/{path}/json (a path ending in "/" is taken as is). */
public class Rest {

    public static final String ROOT = "root:root";

    public final int status;
    public final String body;

    private Rest(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public static Rest post(String path, String credentials, String json) throws IOException {
        // A path such as "users" becomes .../idp/rest/users/json, while "shell/shell-info/" is
        // used unchanged.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/idp/rest/" + path + (path.endsWith("/") ? "" : "/json")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (credentials != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = c.getOutputStream()) {
            // A null json still sends "{}", so calls such as post("users", ROOT, null) send an
            // empty object.
            out.write((json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // Statuses of 400 and above are read from the error stream, so a 401 or 500 still returns
        // its body instead of throwing. getErrorStream can return null, which the check below
        // allows for.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
        }
        return new Rest(status, new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
}
