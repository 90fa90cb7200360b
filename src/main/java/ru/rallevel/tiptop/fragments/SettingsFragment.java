/*
 * Shows a logout button, enabled only for an authenticated user. Logging out clears and saves the
 * user on the main thread, shows the categories screen with an emptied back stack and rebuilds the
 * menu. Meanwhile a worker thread removes the push-messaging registration.
 */
package ru.rallevel.tiptop.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.utils.UrlUtil;

public class SettingsFragment extends Fragment implements IFragment {

    public static final String TAG = "TipTop.SettingsFragment";
    private static final String URL_UNREGISTER_DEVICE = "http://service.example/api?action=unregister&device=";

    private Button mLogout;
    private TipTopApplication app;

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            logout();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (TipTopApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings,
                container, false);
        mLogout = (Button) v.findViewById(R.id.settings_logout);
        // A guest gets a disabled button, and logout checks auth again before doing anything.
        if (app.getCurrentUser().isAuth()) {
            mLogout.setOnClickListener(clickListener);
        } else {
            mLogout.setEnabled(false);
        }
        return v;
    }

    @Override
    public String getTitle() {
        return "Настройки";
    }

    private void logout() {
        if (app.getCurrentUser().isAuth()) {
            // The thread runs alongside the UI steps below, which do not wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // With a stored registration id, the device is unregistered from GCM and then
                    // the server is told; an IOException from unregister skips the server call.
                    if (app.getGcmRegId().length() > 0) {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);
                        try {
                            gcm.unregister();
                            UrlUtil.sendGetRequest(URL_UNREGISTER_DEVICE + app.getGcmRegId());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The stored id is cleared even when unregistering failed.
                    app.setGcmRegId(null);
                }
            }).start();
            app.getCurrentUser().logout();
            app.saveUser();
            CategoriesFragment categories = CategoriesFragment.newInstance(0);
            ((MainActivity) getActivity()).replaceFragment(categories, false);
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so Back cannot return to
            // screens of the logged-out user.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ((MainActivity) getActivity()).initMenu();
        }
    }

}
