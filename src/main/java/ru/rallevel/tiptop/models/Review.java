/*
 * Loads reviews page by page from the remote ratings API, posts new reviews, and builds the
 * list-item view for a single review. getUserReviews and getList(companyId, page) differ only in
 * the query string they pass to the private getList, which parses the JSON into Review objects.
 * getRatingText and getLayout read back the fields that parsing filled in.
 */
package ru.rallevel.tiptop.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.utils.UrlUtil;

public class Review {
    /**
     * Index 0 is empty so that ratings 1 to 5 index their names directly; Company.getRatingName
     * uses the same list.
     */
    public static final List<String> RATING_NAMES = Arrays.asList("", "Ужасно!", "Плохо", "Нормально", "Хорошо", "Отлично!");
    private static final String URL_ADD_REVIEW = "http://ratings.example/reviews?action=add&companyId=";
    private int id;
    private String dataString;
    private String userName;
    private int companyId;
    private String companyName;
    private String text;
    private String created;
    private int typeCode;
    private int status;
    private int rating;
    private int likes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public static List<Review> getUserReviews(String nick, int page) {
        String params = "?action=user_reviews&nick=" + User.encode(nick) + "&page=" + page;
        return getList(params);
    }

    public static List<Review> getList(int companyId, int page) {
        String params = "?action=reviews&id=" + companyId + "&page=" + page;
        return getList(params);
    }

    /**
     * Results appear only when the response's "result" is "success"; any other value is logged and
     * an empty list is returned. A JSONException part-way through the array keeps the reviews
     * already added.
     */
    private static List<Review> getList(String params) {
        List<Review> result = new ArrayList<>();
        String url = "http://ratings.example/api" + params;
        String resultJson = UrlUtil.sendGetRequest(url);
        if (resultJson.length() > 0) {
            try {
                JSONObject json = new JSONObject(resultJson);
                if ("success".equals(json.getString("result"))) {
                    JSONArray reviews = json.getJSONArray("reviews");
                    for (int i = 0; i < reviews.length(); i++) {
                        JSONObject jsonObject = reviews.getJSONObject(i);
                        Review review = new Review();
                        review.setId(jsonObject.getInt("id"));
                        review.setUserName(jsonObject.getString("userName"));
                        // A missing text becomes an empty string, which getLayout relies on when
                        // it checks the length.
                        review.setText(jsonObject.optString("text", ""));
                        review.setCreated(jsonObject.getString("created"));
                        review.setTypeCode(jsonObject.getInt("typeCode"));
                        review.setStatus(jsonObject.getInt("status"));
                        review.setRating(jsonObject.getInt("rating"));
                        review.setLikes(jsonObject.getInt("likes"));
                        review.setCompanyId(jsonObject.getInt("companyId"));
                        // companyName stays null unless the response carries it.
                        if (jsonObject.has("companyName"))
                            review.setCompanyName(jsonObject.optString("companyName"));
                        result.add(review);
                    }
                } else
                    Log.e("review", json.getString("result"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The server's "error" flag is inverted, so error false becomes a first value of true, paired
     * with the server's "msg". A response that cannot be parsed, including an empty one, yields
     * false with a fixed message.
     */
    public static Pair<Boolean, String> add(int companyId, Map<String, String> params) {
        String url = URL_ADD_REVIEW + companyId;
        String resultJson = UrlUtil.sendPostRequest(url, params);
        Log.d("TIPTOP", resultJson);
        Pair<Boolean, String> result;
        try {
            JSONObject json = new JSONObject(resultJson);
            result = new Pair<>(!json.getBoolean("error"), json.getString("msg"));
        } catch (JSONException e) {
            result = new Pair<>(false, "Не удалось добавить, ошибка на сервере");
            e.printStackTrace();
        }
        return result;
    }

    public String getRatingText() {
        return RATING_NAMES.get(rating);
    }

    /**
     * The context is cast to Activity to reach its layout inflater, so it must be one; a null
     * context returns null.
     */
    public LinearLayout getLayout(Context context, Typeface typeFace, boolean fullVersion, View.OnClickListener profileClickListener) {
        LinearLayout linearLayout = null;
        if (context != null) {
            linearLayout = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.list_item_reviews, null);
            ImageView userImage = (ImageView) linearLayout.findViewById(R.id.review_avatar);
            TextView userLogin = (TextView) linearLayout.findViewById(R.id.review_login);
            RatingBar ratingBar = (RatingBar) linearLayout.findViewById(R.id.review_rating);
            TextView ratingText = (TextView) linearLayout.findViewById(R.id.review_rating_text);
            TextView reviewText = (TextView) linearLayout.findViewById(R.id.review_text);
            TextView reviewTime = (TextView) linearLayout.findViewById(R.id.review_time);
            TextView likesInfo = (TextView) linearLayout.findViewById(R.id.review_likes);
            userLogin.setTypeface(typeFace);
            ratingText.setTypeface(typeFace);
            reviewText.setTypeface(typeFace);
            reviewTime.setTypeface(typeFace);
            likesInfo.setTypeface(typeFace);
            // In the full version the avatar is hidden and the login field shows the company name;
            // otherwise it shows the author's name with a mini avatar loaded by ImageLoader.
            if (!fullVersion) {
                ImageLoader.getInstance().displayImage(User.getAvatarUrl(getUserName(), User.AvatarType.MINI), userImage);
                userLogin.setText(getUserName());
            } else {
                userImage.setVisibility(View.GONE);
                userLogin.setText(getCompanyName());
            }
            ratingBar.setRating(getRating());
            ratingText.setText(getRatingText());
            // A review without text hides the text, the time and the likes, leaving only the
            // rating.
            if (getText().length() > 0) {
                reviewText.setText(getText());
                reviewTime.setText(getCreated());
                likesInfo.setText(likes + "");
            } else {
                reviewText.setVisibility(View.GONE);
                reviewTime.setVisibility(View.GONE);
                likesInfo.setVisibility(View.GONE);
            }
            // The listener is attached to the login text, which shows the company name when
            // fullVersion is set.
            if (profileClickListener != null)
                userLogin.setOnClickListener(profileClickListener);
        }
        return linearLayout;
    }
}
