/*
 * Sends form-encoded POST requests with HttpURLConnection and turns every outcome into an
 * HttpResponse: the server's status and body, or a code of its own for a timeout or other failure.
 * performPost rewrites the URL through serverUrl and writes the encoded fields. It then uses read
 * to collect the body from the input or error stream, depending on the status. Each call opens and
 * disconnects its own connection, so calls share no state.
 */
package com.quarolio.client.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpManager {
    private static final String TAG = "HttpManager";

    /** When set (e.g. "http://127.0.0.1:8080"), it replaces every URL's scheme, host and port. */
    public static final String SERVER_URL_PROPERTY = "quarolio.server.url";

    /**
     * Used for both the connect and the read timeout; the read limit applies to each wait for
     * data, not to the whole response.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Blocking POST of the parameters as form fields. Any HTTP reply gives its code and body,
     * a timeout gives 408 and any other failure 1001.
     */
    public HttpResponse performPost(String url, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Fields are joined with '&', and each key and value is URL-encoded as UTF-8, so
                // {"a":"x y"} becomes a=x+y. The order follows HashMap iteration and is not fixed.
                // A null key or value makes encode throw, which ends up as 1001.
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();

            int code = connection.getResponseCode();
            // A status of 400 or more carries its body on the error stream; getInputStream would
            // throw for it.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(code, read(in));
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "performPost timeout: " + e);
            return new HttpResponse(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        } catch (Exception e) {
            Log.e(TAG, "performPost failed: " + e);
            return new HttpResponse(1001);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String serverUrl(String url) throws IOException {
        String server = System.getProperty(SERVER_URL_PROPERTY);
        return server == null || server.isEmpty() ? url : server + new URL(url).getFile();
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null, for example for an error reply without a body; that case
        // reads as an empty string.
        if (in == null) return "";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
