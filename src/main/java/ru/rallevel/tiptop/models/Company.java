/*
 * Holds one company row and serves as the finder for companies in the local SQLite table
 * "companies". Each finder reduces to query: local searches build a where clause directly, while
 * the web and check-in searches first call an HTTP JSON endpoint for company ids and then load
 * those ids locally with an IN clause. As a result, only companies that also exist in the local
 * database come back. distance, reviewsCount, note and sort are never read from the table and stay
 * at their defaults until a caller sets them; saveRatings writes ratings back through
 * CompanyProvider.
 */
package ru.rallevel.tiptop.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rallevel.tiptop.db.DatabaseHelper;
import ru.rallevel.tiptop.providers.CompanyProvider;
import ru.rallevel.tiptop.utils.LocationUtil;
import ru.rallevel.tiptop.utils.UrlUtil;

public class Company {
    private static final String URL_SEARCH = "http://search.example/search?entity=catalog&f=json&tiptop=1&q=";
    private static final String URL_CHECKIN = "http://ratings.example/api?v=2&action=checkin2&nick=";
    private String name;
    private int companyId;
    private double longitude, latitude;
    private String description, workTimeCache;
    private String phone, workTime, contacts;
    /**
     * Long.MAX_VALUE marks a distance that has not been set; getHumanDistance returns null for it.
     */
    private long distance = Long.MAX_VALUE;
    /**
     * Starts at -1 and changes only through setReviewsCount; query never fills it.
     */
    private int reviewsCount = -1;
    private String address, addressReal;
    private int rating;
    private int id;
    private String note;
    private int sort;

    // получение компаний вокруг
    public static List<Company> getNearCompanies(Context context, Location myLocation, int maxDistance) {
        // The PointF stores latitude in x and longitude in y, and every derived point below
        // follows the same layout. The four points lie maxDistance away at bearings 0, 90, 180 and
        // 270.
        PointF center = new PointF((float) myLocation.getLatitude(), (float) myLocation.getLongitude());
        PointF north = LocationUtil.calculateDerivedPosition(center, maxDistance, 0);
        PointF east = LocationUtil.calculateDerivedPosition(center, maxDistance, 90);
        PointF south = LocationUtil.calculateDerivedPosition(center, maxDistance, 180);
        PointF west = LocationUtil.calculateDerivedPosition(center, maxDistance, 270);

        StringBuilder where = new StringBuilder();
        where.append("latitude").append(" < ? AND ");
        where.append("latitude").append(" > ? AND ");
        where.append("longitude").append(" > ? AND ");
        where.append("longitude").append(" < ?");

        // The arguments follow the order of the placeholders: north latitude as the upper bound,
        // south latitude as the lower bound, then west and east longitude. The filter is a
        // rectangle, so a company in a corner can lie farther than maxDistance from the center.
        // Distance is not set on the results.
        return query(context, where.toString(), new String[]{String.valueOf(north.x), String.valueOf(south.x),
                String.valueOf(west.y), String.valueOf(east.y)});
    }

    // получение компаний, в которых чекинился пользователь
    public static List<Company> getCheckinCompanies(Context context, String userNick) {
        List<Company> result = new ArrayList<>();
        // The nick is passed through User.encode before it is appended to the URL.
        userNick = User.encode(userNick);
        String url = URL_CHECKIN + userNick;
        String resultJson = UrlUtil.sendGetRequest(url);
        // An empty response skips all parsing and returns an empty list.
        if (resultJson.length() > 0) {
            int companyIds[] = null;
            // Keyed by companyId; the value pairs the check-in's position in the response with its
            // joined messages. If a company appears twice, the later check-in replaces the earlier
            // one.
            HashMap<Integer, Pair<Integer,String>> notesMap = new HashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(resultJson);
                if ("success".equals(jsonObject.getString("result"))) {
                    JSONArray jArray = jsonObject.getJSONArray("checkins");
                    if (jArray.length() > 0) {
                        companyIds = new int[jArray.length()];
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jObject = jArray.getJSONObject(i);
                            companyIds[i] = jObject.getInt("companyId");
                            if (jObject.has("messages")) {
                                JSONArray messages = jObject.getJSONArray("messages");
                                StringBuilder noteSb = new StringBuilder();
                                for (int j = 0; j < messages.length(); j++) {
                                    // Messages are joined with a double line break, so ["a","b"]
                                    // becomes "a<br><br>b".
                                    if (j > 0)
                                        noteSb.append("<br><br>");
                                    noteSb.append(messages.getString(j));
                                }
                                notesMap.put(companyIds[i], new Pair<>(i, noteSb.toString()));
                            }
                        }
                        // The companies are loaded from the local database ordered by rating and
                        // name, not in check-in order. The stored position is written into sort so
                        // a caller can restore the server's order.
                        result = Company.getByIds(context, companyIds);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Notes are applied after the database load because getByIds creates new objects.
            // Companies whose check-ins had no messages keep sort 0 and a null note.
            if (notesMap.size() > 0) {
                for (Company company : result) {
                    if (notesMap.containsKey(company.getCompanyId())) {
                        Pair<Integer,String> pair = notesMap.get(company.getCompanyId());
                        company.setSort(pair.first);
                        company.setNote(pair.second);
                    }
                }
            }
        }
        return result;
    }

    // получение компаний по id категории
    public static List<Company> getByCategoryId(Context context, int categoryId) {
        int[] companyIds = Company.getCompanyIdsByCategoryId(context, categoryId);
        return Company.getByIds(context, companyIds);
    }

    public static List<Company> getByIds(Context context, int[] companyIds) {
        // Ids are inlined rather than bound: {3, 7} becomes "[3, 7]" through Arrays.toString, then
        // "3, 7" once the brackets are stripped, giving "company_id IN (3, 7)".
        String where = "company_id" + " IN (" + Arrays.toString(companyIds).replace("[", "").replace("]", "") + ")";
        String orderBy = "rating" + " DESC, " + "name" + " ASC";
        return query(context, where, null, orderBy);
    }

    // получение id компаний из категории
    private static int[] getCompanyIdsByCategoryId(Context context, int categoryId) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The relations table links categories to companies; the array is sized from getCount
        // before the rows are read.
        Cursor cursor = db.query("relations",
                new String[]{"company_id"}, "category_id" + "=?",
                new String[]{String.valueOf(categoryId)}, null, null, null);
        int[] ids = new int[cursor.getCount()];
        int i = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ids[i++] = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return ids;
    }

    // поиск компаний по названию в сети
    public static List<Company> findByNameInWeb(Context context, String originalName, int categoryId) {
        List<Company> result = new ArrayList<>();
        String name = originalName;
        try {
            // Java requires every platform to support UTF-8, so the catch should not run; if it
            // did, the raw name would be sent.
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String categoryWhere = "";
        // A category id of 0 or less adds no filter. A category whose parent is 0 is sent as
        // ttrootCatId and any other as ttCatId; an id not found locally also adds no filter.
        if (categoryId > 0) {
            Category category = Category.getById(context, categoryId);
            if (category != null)
                if (category.getParentId() == 0)
                    categoryWhere = "&ttrootCatId=" + categoryId;
                else
                    categoryWhere = "&ttCatId=" + categoryId;
        }
        String url = URL_SEARCH + name + categoryWhere;
        String resultJson = UrlUtil.sendGetRequest(url);
        int companyIds[] = null;
        if (resultJson.length() > 0) {
            try {
                JSONObject jObject = new JSONObject(resultJson);
                // Only the "id" field of each searchedShorts entry is used. The search order is
                // dropped, because the local query re-sorts by rating alone.
                JSONArray jArray = jObject.getJSONArray("searchedShorts");
                companyIds = new int[jArray.length()];
                for (int i = 0; i < jArray.length(); i++) {
                    companyIds[i] = jArray.getJSONObject(i).getInt("id");
                }
                String where = "company_id" + " IN (" + Arrays.toString(companyIds).replace("[", "").replace("]", "") + ")";
                // показываем сначала с наибольшим рейтингом
                String orderBy = "rating" + " DESC";
                result.addAll(query(context, where, null, orderBy));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Any JSONException leaves the list empty, since query runs only after the whole array has
        // been parsed.
        return result;
    }

    // поиск компаний по названию в базе
    public static List<Company> findByNameInDb(Context context, String name, int categoryId) {
        StringBuilder where = new StringBuilder();
        where.append("name").append(" LIKE ?");
        // The category filter is applied through the company ids found in relations for that
        // category, inlined into an IN clause.
        if (categoryId > 0) {
            int[] companyIds = Company.getCompanyIdsByCategoryId(context, categoryId);
            where.append(" AND ").append("company_id").append(" IN (")
                    .append(Arrays.toString(companyIds).replace("[", "").replace("]", "")).append(")");
        }
        // показываем сначала с наибольшим рейтингом
        String orderBy = "rating" + " DESC, " + "name" + " ASC";
        // The name is bound as an argument and wrapped in %, so it matches anywhere in the company
        // name; % or _ inside the name also act as LIKE wildcards.
        return query(context, where.toString(), new String[]{"%" + name + "%"}, orderBy);
    }

    public static Company getById(Context context, int id) {
        // Looks up by the local _id, not by company_id, and returns null when no row matches.
        List<Company> list = query(context, "_id=?", new String[]{String.valueOf(id)});
        return list.size() > 0 ? list.get(0) : null;
    }

    public static List<Company> query(Context context, String where, String[] whereArgs) {
        return query(context, where, whereArgs, null);
    }

    public static List<Company> query(Context context, String where, String[] whereArgs, String orderBy) {
        List<Company> result = new ArrayList<>();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("companies", null, where, whereArgs, null, null, orderBy);
        int iId = cursor.getColumnIndex("_id");
        int iName = cursor.getColumnIndex("name");
        int iDesc = cursor.getColumnIndex("description");
        int iPhone = cursor.getColumnIndex("phone");
        int iAddress = cursor.getColumnIndex("address");
        int iWorkTime = cursor.getColumnIndex("worktime");
        int iWorkTimeCache = cursor.getColumnIndex("worktime_cache");
        int iContacts = cursor.getColumnIndex("contacts");
        int iLatitude = cursor.getColumnIndex("latitude");
        int iLongitude = cursor.getColumnIndex("longitude");
        int iAddressReal = cursor.getColumnIndex("address_real");
        int iCompanyId = cursor.getColumnIndex("company_id");
        int iRating = cursor.getColumnIndex("rating");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Company company = new Company();
            company.setId(cursor.getInt(iId));
            company.setCompanyId(cursor.getInt(iCompanyId));
            company.setName(cursor.getString(iName));
            company.setDescription(cursor.getString(iDesc));
            company.setPhone(cursor.getString(iPhone));
            company.setWorkTime(cursor.getString(iWorkTime));
            company.setWorkTimeCache(cursor.getString(iWorkTimeCache));
            company.setContacts(cursor.getString(iContacts));
            company.setAddress(cursor.getString(iAddress));
            company.setAddressReal(cursor.getString(iAddressReal));
            company.setLatitude(cursor.getDouble(iLatitude));
            company.setLongitude(cursor.getDouble(iLongitude));
            // The rating is read as a float and rounded to the nearest integer, so 3.5 becomes 4
            // and 2.49 becomes 2; the result is used as an index into Review.RATING_NAMES.
            company.setRating(Math.round(cursor.getFloat(iRating)));
            result.add(company);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return result;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getWorkTimeCache() {
        return workTimeCache;
    }

    public void setWorkTimeCache(String workTimeCache) {
        this.workTimeCache = workTimeCache;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getAddressReal() {
        return addressReal;
    }

    public void setAddressReal(String addressReal) {
        this.addressReal = addressReal;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public String getHumanDistance() {
        String result = null;
        if (this.distance != Long.MAX_VALUE) {
            // Values above 1000 are shown in kilometres rounded to the nearest whole number: 1500
            // becomes 1.5 and then "2 км". Exactly 1000 stays "1000 м".
            if (this.distance > 1000) {
                result = Math.round(this.distance / 1000.0) + " км";
            } else {
                result = this.distance + " м";
            }
        }
        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWorkTime() {
        return workTime;
    }

    public void setWorkTime(String workTime) {
        this.workTime = workTime;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public int getReviewsCount() {
        return reviewsCount;
    }

    public void setReviewsCount(int reviewsCount) {
        this.reviewsCount = reviewsCount;
    }

    public String getRatingName() {
        // The rating is an index into RATING_NAMES: 0 gives an empty string, 1 to 5 give the
        // names, and any other value throws IndexOutOfBoundsException.
        return Review.RATING_NAMES.get(rating);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Each map key is a company_id and each value its new rating, and each entry triggers its own
     * provider update. A null context writes nothing.
     */
    public static void saveRatings(Context context, Map<Integer, Integer> ratings) {
        if (context != null) {
            Uri url = CompanyProvider.CONTENT_URI;
            for (Map.Entry<Integer,Integer> entry : ratings.entrySet()) {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put("rating", entry.getValue());
                context.getContentResolver().update(url, contentValues,
                        "company_id" + "= ?", new String[]{String.valueOf(entry.getKey())});
            }
        }
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
