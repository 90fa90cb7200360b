/*
 * Keeps the session cookie and the login read from it, and builds avatar URLs and fetches photo
 * names for a nick. setValues is the only place login is set. It takes the URL-decoded text
 * between the prefix and the first colon, and leaves login null when that part is missing or can't
 * be decoded, which makes isAuth false.
 */
package ru.rallevel.tiptop.models;

import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rallevel.tiptop.utils.UrlUtil;

/**
 * The signed-in user, known by the session cookie "idCookie=<login, URL-encoded>:<token>".
 */
public class User {
    private static final String COOKIE_PREFIX = "idCookie=";
    private static final String URL_AVATAR = "http://service.example/upload/avatars/";
    private static final String URL_IMAGES = "http://service.example/api?action=user_images&nick=";

    public enum AvatarType {
        MINI, SMALL, NORMAL
    }

    private String cookie;
    private String login;

    // cookie is "idCookie=<value>" or null
    public void setValues(String cookie) {
        this.cookie = cookie;
        login = null;
        // For "idCookie=nick%20one:tok" the value is "nick%20one:tok", the colon is at 10, and
        // login becomes "nick one". A colon at index 0 gives an empty name, so login stays null.
        if (cookie != null && cookie.startsWith(COOKIE_PREFIX)) {
            String value = cookie.substring(COOKIE_PREFIX.length());
            int end = value.indexOf(':');
            if (end > 0) {
                try {
                    login = URLDecoder.decode(value.substring(0, end), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    login = null;
                }
            }
        }
    }

    public String getCookie() {
        return cookie;
    }

    public String getLogin() {
        return login;
    }

    public boolean isAuth() {
        return login != null;
    }

    // Also ends the server session: requests no longer carry its cookie
    public void logout() {
        setValues(null);
        // removeAllCookie clears every cookie in the WebView cookie store, not only the session
        // cookie.
        CookieManager.getInstance().removeAllCookie();
    }

    public static String getAvatarUrl(String nick, AvatarType type) {
        // For SMALL and the nick "a b" the URL ends with "small/a+b", because URLEncoder encodes a
        // space as a plus.
        return URL_AVATAR + type.name().toLowerCase() + "/" + encode(nick);
    }

    // names of the user's photos under the uploads, one page of them
    public static List<String> getImages(String nick, int page) {
        List<String> result = new ArrayList<>();
        // The page number goes into the query unchanged. Any network or parse failure gives an
        // empty list, or the names read before the failure.
        String content = UrlUtil.sendGetRequest(URL_IMAGES + encode(nick) + "&page=" + page);
        if (content.length() > 0) {
            try {
                JSONObject json = new JSONObject(content);
                if ("success".equals(json.getString("result"))) {
                    JSONArray images = json.getJSONArray("images");
                    for (int i = 0; i < images.length(); i++) {
                        result.add(images.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the fallback to the raw nick is not
     * reached in practice.
     */
    public static String encode(String nick) {
        try {
            return URLEncoder.encode(nick, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return nick;
        }
    }
}
