/*
 * Builds Rank objects from a JSON array of objects with image, name and level fields, and turns a
 * rank's image name into a badge URL on the ratings host.
 */
package ru.rallevel.tiptop.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rank {
    private String name, imageName;
    private int level;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public static List<Rank> getFromJsonArray(JSONArray ranksJson) {
        List<Rank> ranks = new ArrayList<>();
        try {
            // A JSONException stops the loop, but ranks parsed before the bad element stay in the
            // returned list.
            for (int i = 0; i < ranksJson.length(); i++) {
                Rank rank = new Rank();
                JSONObject jObj = ranksJson.getJSONObject(i);
                rank.setImageName(jObj.getString("image"));
                rank.setName(jObj.getString("name"));
                rank.setLevel(jObj.getInt("level"));
                ranks.add(rank);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ranks;
    }

    public static String getImageUrl(Rank rank) {
        // The image name is appended as is, without URL encoding.
        return "http://ratings.example/upload/badges/" + rank.getImageName();
    }
}
