/*
 * Keeps process-wide state for the app: on creation it opens a private preferences file, restores
 * the user from a stored cookie, sets up the shared image loader with memory and disk caching,
 * records whether a network is available, and loads three typefaces from assets. It saves the
 * cookie, the local database version and the push registration id, together with the app version
 * code that id was obtained under. It also holds in-memory values that activities set and read
 * later: the last location, the promotions map and the rating parameters. Android runs onCreate
 * before any activity starts, so activities can call the getters without null checks on the
 * preferences or fonts.
 */
package ru.rallevel.tiptop;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;
import java.util.Map;

import ru.rallevel.tiptop.models.Action;
import ru.rallevel.tiptop.models.User;
import ru.rallevel.tiptop.utils.UrlUtil;

public class TipTopApplication extends Application {

    private static final String LOG_TAG = "TipTop";

    /**
     * Keys inside the "preferences" file. GCM_REG_ID and GCM_REG_APP_VERSION are written together
     * so that getGcmRegId can tell when the app has been upgraded since registration.
     */
    private static final String PREF_FILE_NAME = "preferences";
    private static final String GCM_REG_ID = "reg_id";
    private static final String COOKIE = "cookie";
    private static final String DB_VERSION = "version";
    private static final String GCM_REG_APP_VERSION = "reg_app_version";

    /**
     * Built in onCreate from the stored cookie. saveUser writes only the cookie back, so the
     * cookie is the only part of the user that survives a restart.
     */
    private User user;
    private SharedPreferences preferences;
    /**
     * Sampled once in onCreate. After that it changes only through setHasInternet.
     */
    private boolean hasInternet;
    /**
     * Null until a fix arrives, and hasGps reports false while it is null.
     */
    private Location location;
    /**
     * Null until MainActivity's background load calls setActions. That call is made from a worker
     * thread.
     */
    private Map<Integer, List<Action>> actions;
    private Map<Integer, String> ratingParams;
    private Typeface fontRegular, fontLight, fontThin;



    @Override
    public void onCreate() {
        super.onCreate();
        // This must come before initUser, because initUser reads the cookie from these
        // preferences.
        preferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        initUser();
        // ImageLoader.getInstance() is a singleton that has to be initialised before any display
        // call. Doing it here makes the configuration ready before the first activity loads an
        // image.
        initImageLoader();
        hasInternet = UrlUtil.isAvailableNetwork(this);
        fontLight = Typeface.createFromAsset(getAssets(), getString(R.string.font_light));
        fontThin = Typeface.createFromAsset(getAssets(), getString(R.string.font_thin));
        fontRegular = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));
    }

    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        ImageLoaderConfiguration conf = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(conf);
    }

    private void initUser() {
        user = new User();
        // With no saved cookie the default is null, so User.setValues receives null after a fresh
        // install or a logout that cleared it.
        user.setValues(preferences.getString(COOKIE, null));
    }

    public User getCurrentUser() {
        return user;
    }


    public void saveUser() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(COOKIE, user.getCookie());
        // commit writes synchronously and blocks until the preferences are on disk.
        editor.commit();
    }

    public String getLogTag() {
        return LOG_TAG;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public String getDbVersion() {
        // Returns "" when no version was ever stored. MainActivity's update check treats that as
        // "skip the server check".
        return getPreferences().getString(DB_VERSION, "");
    }

    public int getRegisteredAppVersion() {
        // Integer.MIN_VALUE is returned when no version has been saved with a registration id.
        return getPreferences().getInt(GCM_REG_APP_VERSION, Integer.MIN_VALUE);
    }

    public int getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package should always succeed. The checked exception is
            // rethrown unchecked so callers need no try block.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Возвращает пустую строку, если рег ид не сохранён или получен для другой версии приложения
     */
    public String getGcmRegId() {
        String regId = getPreferences().getString(GCM_REG_ID, "");
        // An empty stored id is returned as is, with no version check.
        if (regId.length() == 0) {
            regId = "";
        } else {
            // Both versions are turned into strings and compared. Example: the id was saved under
            // version code 5 and the app is now 6; "5" does not equal "6", so "" is returned and
            // the caller has to register again.
            String newVersion = String.valueOf(this.getAppVersion());
            String version = String.valueOf(this.getRegisteredAppVersion());
            if (!version.equals(newVersion)) {
                regId = "";
            }
        }
        return regId;
    }

    public void setGcmRegId(String regId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(GCM_REG_ID, regId);
        // The current version code is saved next to the id. That pairing is what lets getGcmRegId
        // invalidate the id after an upgrade.
        editor.putInt(GCM_REG_APP_VERSION, this.getAppVersion());
        editor.commit();
    }

    public void setDbVersion(String version) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(DB_VERSION, version);
        editor.commit();
    }

    public boolean hasInternet() {
        return hasInternet;
    }

    public void setHasInternet(boolean hasInternet) {
        this.hasInternet = hasInternet;
    }

    public boolean hasGps() {
        // True as soon as any location has been stored, including a seeded last-known fix. It does
        // not check whether a provider is currently enabled.
        return this.location != null;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Map<Integer, List<Action>> getActions() {
        return actions;
    }

    public void setActions(Map<Integer, List<Action>> actions) {
        this.actions = actions;
    }

    public Map<Integer, String> getRatingParams() {
        return ratingParams;
    }

    public void setRatingParams(Map<Integer, String> ratingParams) {
        this.ratingParams = ratingParams;
    }

    public Typeface getFontRegular() {
        return fontRegular;
    }

    public Typeface getFontThin() {
        return fontThin;
    }

    public Typeface getFontLight() {
        return fontLight;
    }
}
