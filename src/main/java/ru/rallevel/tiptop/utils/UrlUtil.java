/*
 * Every request goes through send, which attaches the cookies the WebView cookie store holds for
 * the portal URL and saves each Set-Cookie header of the reply. It returns the body decoded as
 * UTF-8. The public senders only build the body and its content type: no body for GET, a
 * form-encoded string, or a multipart body with a random boundary. A call can block for up to the
 * timeout on connect and again on read.
 */
package ru.rallevel.tiptop.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP requests to the services. Each request carries the session cookie and stores the cookies
 * that come back; any failure gives an empty string.
 */
public class UrlUtil {
    private static final String TAG = "TipTop.UrlUtil";
    private static final String CHARSET = "UTF-8";
    private static final String URL_SESSION = "http://portal.example";
    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;

    public static boolean isAvailableNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or one not yet connected, counts as unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String sendGetRequest(String url) {
        return send(url, null, null);
    }

    /**
     * params must be non-null. For {"q": "a b", "n": "1"} the body is "q=a+b&n=1", with pairs in
     * the map's iteration order.
     */
    public static String sendPostRequest(String url, Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A separator goes before every pair except the first.
                if (body.length() > 0) {
                    body.append("&");
                }
                body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append("=")
                        .append(URLEncoder.encode(entry.getValue(), CHARSET));
            }
            return send(url, "application/x-www-form-urlencoded", body.toString().getBytes(CHARSET));
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    // params and bitmap may each be null; the bitmap goes as a JPEG file part named "image"
    public static String sendPostMultiPartRequest(String url, Map<String, String> params, Bitmap bitmap) {
        // A random boundary makes it unlikely to occur inside the parameter values or the JPEG
        // bytes.
        String boundary = "----TipTop" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Names and values are written as raw UTF-8 without escaping. Each part starts
                    // with the boundary line, and its header ends with a blank line.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes(CHARSET));
                }
            }
            if (bitmap != null) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; "
                        + "filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(CHARSET));
                // Compressed as JPEG at quality 90 directly into the body buffer.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, body);
                body.write("\r\n".getBytes(CHARSET));
            }
            // The closing delimiter is written even when both params and bitmap are null, giving a
            // body with no parts.
            body.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
        } catch (IOException e) {
            return "";
        }
        return send(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    private static String send(String url, String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            // Only characters at or above 0x80 change; spaces and reserved characters pass through
            // as they are.
            url = encodeNonAscii(url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies are read for the portal URL whatever host the request goes to, so each
            // service receives the portal's cookies.
            String cookie = cookieManager.getCookie(URL_SESSION);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            // A null body means GET, and callers pass a null content type only together with a
            // null body.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // getResponseCode sends the request, so the header fields below are read only after
            // it.
            int code = connection.getResponseCode();
            // The status line comes back under a null key, which equalsIgnoreCase treats as no
            // match.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String value : header.getValue()) {
                        // Each cookie is stored for the URL that was requested, after its
                        // non-ASCII encoding.
                        cookieManager.setCookie(url, value);
                    }
                }
            }
            // Any status outside 200 to 299, such as 304 or 404, gives an empty string, after the
            // cookies have already been saved.
            if (code / 100 != 2) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                result.write(buffer, 0, read);
            }
            in.close();
            return result.toString(CHARSET);
        } catch (IOException e) {
            Log.w(TAG, url + ": " + e);
            return "";
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Non-ASCII characters go percent-encoded as UTF-8; the rest of the url stays as it is
    private static String encodeNonAscii(String url) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
            int codePoint = url.codePointAt(i);
            if (codePoint < 0x80) {
                result.append((char) codePoint);
            } else {
                result.append(URLEncoder.encode(new String(Character.toChars(codePoint)), CHARSET));
            }
        }
        return result.toString();
    }
}
