/*
 * Asks the ratings API for the current database version and its download URL.
 */
package ru.rallevel.tiptop.models;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rallevel.tiptop.utils.UrlUtil;

public class TipTopDb {
    public static final String CHECK_DB_URL = "http://ratings.example/api?action=get_version";

    public static Pair<String, String> getVersion() {
        Pair<String, String> result = null;
        String jsonResult = UrlUtil.sendGetRequest(CHECK_DB_URL);
        try {
            JSONObject jObj = new JSONObject(jsonResult);
            // Returns null if the response is not JSON or lacks either field.
            result = new Pair<>(jObj.getString("version"), jObj.getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
