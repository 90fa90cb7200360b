/*
 * Shows the preferences screen from XML and turns the "logout" entry into the logout action,
 * enabled only for an authenticated user. Clicking it starts a worker thread that unregisters push
 * messaging, notifies the server and clears the stored registration id. Meanwhile the UI thread
 * logs the user out, saves the cookie, returns RESULT_OK and finishes without waiting for the
 * thread.
 */
package ru.rallevel.tiptop.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.utils.UrlUtil;

public class SettingsActivity extends PreferenceActivity {

    private static final String TAG = "TipTop.SettingsActivity";

    private static final String URL_UNREGISTER_DEVICE =
            "http://tiptop.example/api?action=unregister&device=";

    private TipTopApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        app = (TipTopApplication) getApplication();
        // The XML must define a preference with key "logout", or the calls below fail on null.
        Preference logout = findPreference("logout");
        if (app.getCurrentUser().isAuth()) {
            logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Network calls run off the UI thread. The activity finishes right away, and
                    // this thread carries on after it.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            // getGcmRegId returns "" when no id is stored or it belongs to an
                            // older app version. In that case there is nothing to unregister.
                            if (app.getGcmRegId().length() > 0) {
                                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getBaseContext());
                                try {
                                    gcm.unregister();
                                    // If unregister throws IOException, the server request is
                                    // skipped, but the id is still cleared below.
                                    UrlUtil.sendGetRequest(URL_UNREGISTER_DEVICE + app.getGcmRegId());
                                    Log.d(TAG, "unregister");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Stores a null id along with the current version code. Any later
                            // getGcmRegId call then returns "".
                            app.setGcmRegId(null);
                        }
                    }).start();

                    // Runs without waiting for the worker thread, so the user is already logged
                    // out and saved while unregistration is still in progress.
                    app.getCurrentUser().logout();
                    app.saveUser();
                    // MainActivity rebuilds its menu for REQUEST_SETTINGS without checking the
                    // result code.
                    setResult(RESULT_OK);
                    finish();
                    return true;
                }
            });
        } else {
            // When no user is logged in, the entry is shown but cannot be clicked.
            logout.setEnabled(false);
        }
    }

}
