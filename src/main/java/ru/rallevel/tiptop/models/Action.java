/*
 * Holds one promotion's description and time, and loads every promotion from the server in one
 * request, grouped by company id. A reply that is not JSON with result "success" gives an empty
 * map. A malformed entry stops parsing but keeps the entries read before it.
 */
package ru.rallevel.tiptop.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rallevel.tiptop.utils.UrlUtil;

/**
 * A company's promotion: its text and when it runs.
 */
public class Action {
    private static final String URL_ACTIONS = "http://ratings.example/api?action=actions";

    private String description;
    private String time;

    public String getDescription() {
        return description;
    }

    public String getTime() {
        return time;
    }

    // promotions by company id; empty when the server gives none or can't be reached
    public static Map<Integer, List<Action>> loadActions() {
        Map<Integer, List<Action>> result = new HashMap<>();
        String content = UrlUtil.sendGetRequest(URL_ACTIONS);
        if (content.length() > 0) {
            try {
                JSONObject json = new JSONObject(content);
                // getString throws when "result" is missing, and the catch below treats that as a
                // parse error.
                if ("success".equals(json.getString("result"))) {
                    JSONArray actions = json.getJSONArray("actions");
                    for (int i = 0; i < actions.length(); i++) {
                        JSONObject jObject = actions.getJSONObject(i);
                        Action action = new Action();
                        action.description = jObject.getString("description");
                        action.time = jObject.getString("time");
                        int companyId = jObject.getInt("companyId");
                        // Creates the company's list on its first promotion; later promotions for
                        // the same id are appended in server order.
                        if (!result.containsKey(companyId)) {
                            result.put(companyId, new ArrayList<Action>());
                        }
                        result.get(companyId).add(action);
                    }
                }
            } catch (JSONException e) {
                // Promotions parsed before the failing entry stay in the returned map.
                e.printStackTrace();
            }
        }
        return result;
    }
}
