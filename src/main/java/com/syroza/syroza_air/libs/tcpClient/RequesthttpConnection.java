/*
 * Opens an HttpURLConnection to the URL and, when there are values, writes them as a UTF-8 form
 * body. It then reads the whole response into a string. Any IOException, including an error
 * status, a refused connection or a malformed URL, ends in null, and the finally block disconnects
 * the connection.
 */
package com.syroza.syroza_air.libs.tcpClient;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one HTTP request and returns the response body.
 */
public class RequesthttpConnection {

    /**
     * Posts the values as url-encoded form parameters, or sends a GET when there are none.
     * @return the response body, or null when the request fails
     */
    public String request(String strUrl, ContentValues values) {
        // This stays null if opening fails, so finally has nothing to disconnect.
        HttpURLConnection urlConn = null;
        try {
            urlConn = (HttpURLConnection) new URL(strUrl).openConnection();
            // When there are no values, nothing sets the method, so the request goes out as the
            // default GET.
            if (values != null && values.size() > 0) {
                StringBuilder sbParams = new StringBuilder();
                for (Map.Entry<String, Object> parameter : values.valueSet()) {
                    if (sbParams.length() > 0)
                        sbParams.append('&');
                    // Form encoding turns a space into + and & into %26, so text=a b&c is written
                    // as text=a+b%26c.
                    sbParams.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
                }
                urlConn.setRequestMethod("POST");
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                urlConn.setDoOutput(true);
                // Closing the stream here completes the request body before the response is read.
                try (OutputStream os = urlConn.getOutputStream()) {
                    os.write(sbParams.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // For an error status such as 404, getInputStream throws, and the catch returns null.
            try (InputStream is = urlConn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int nRead; (nRead = is.read(buffer)) != -1; )
                    body.write(buffer, 0, nRead);
                // The body is decoded as UTF-8 whatever charset the server declares.
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConn != null)
                urlConn.disconnect();
        }
    }
}
