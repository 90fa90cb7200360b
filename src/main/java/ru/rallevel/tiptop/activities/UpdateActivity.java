/*
 * Updates the catalogue when the button is pressed. tUpdate disables the button, shows the
 * progress bar and starts a worker thread. The worker looks up the version and script URL,
 * downloads the script, has DatabaseHelper replace the catalogue and records the new version. The
 * worker only sets the updated flag and posts afterUpdate through the handler, so every view
 * change happens on the main thread. On failure the screen shows the server error and the button
 * works again for a retry.
 */
package ru.rallevel.tiptop.activities;

import android.app.Activity;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.db.DatabaseHelper;
import ru.rallevel.tiptop.models.TipTopDb;
import ru.rallevel.tiptop.utils.UrlUtil;

/**
 * Installs the server's catalogue in place of the local one and returns RESULT_OK once it is in.
 */
public class UpdateActivity extends Activity {

    private TipTopApplication app;
    private TextView mText;
    private ProgressBar mProgress;
    private Button mButton;
    /**
     * Created as a field while the activity is built on the main thread, so posts to it run there.
     */
    private Handler handler = new Handler();
    /**
     * Written by the worker thread before it posts afterUpdate, and read only inside afterUpdate.
     */
    private boolean updated;

    /**
     * Runs once after each attempt. On failure the activity stays open with the button enabled, so
     * another attempt can start.
     */
    private Runnable afterUpdate = new Runnable() {
        @Override
        public void run() {
            mProgress.setVisibility(View.GONE);
            if (updated) {
                setResult(RESULT_OK);
                finish();
            } else {
                mText.setText(R.string.server_error);
                mButton.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        app = (TipTopApplication) getApplication();
        mText = (TextView) findViewById(R.id.upd_text);
        mProgress = (ProgressBar) findViewById(R.id.upd_progress);
        mButton = (Button) findViewById(R.id.upd_btn);
        mText.setTypeface(app.getFontLight());
        mButton.setTypeface(app.getFontLight());
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tUpdate();
            }
        });
    }

    /**
     * The button is disabled first so a second press can't start another worker while one is
     * running.
     */
    private void tUpdate() {
        mButton.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        mText.setText(R.string.loading);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset at the start of each attempt. It becomes true only after both the
                // catalogue replacement and the version save have returned.
                updated = false;
                // A null result ends the attempt as a failure. Its first element is saved as the
                // new version, and its second is the URL the script is fetched from.
                Pair<String, String> version = TipTopDb.getVersion();
                if (version != null) {
                    String script = UrlUtil.sendGetRequest(version.second);
                    // sendGetRequest gives an empty string on any failure, so length 0 means there
                    // is no script to run.
                    if (script.length() > 0) {
                        try {
                            // An SQLException here skips setDbVersion, leaving updated false and
                            // the stored version unchanged.
                            new DatabaseHelper(app).replaceCatalogue(script);
                            app.setDbVersion(version.first);
                            updated = true;
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Posted on every path, success or failure, so the progress bar is always hidden
                // again.
                handler.post(afterUpdate);
            }
        }).start();
    }
}
