/*
 * Robolectric tests of the catalogue update. The main screen offers an update button when the
 * server reports a newer catalogue, and UpdateActivity downloads and installs it; a failure leaves
 * the local data and version as they were. The last test checks that a notification text passed to
 * MainActivity is shown once and not again after recreation. idle lets a test wait a fixed time,
 * and offline cuts off the network.
 */
package ru.rallevel.tiptop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.rallevel.tiptop.App.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.activities.UpdateActivity;
import ru.rallevel.tiptop.models.Company;
import ru.rallevel.tiptop.models.Review;
import ru.rallevel.tiptop.models.TipTopDb;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Pumps the main looper for at least millis wall-clock milliseconds; because Wait.until gives
     * up after ten seconds, millis must stay below that.
     */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        Wait.until(() -> System.currentTimeMillis() > end);
    }

    /** With the proxy pointed at a closed port, no server answers. */
    private static void offline(Runnable run) {
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            run.run();
        } finally {
            // The previous value is restored in finally, so later tests reach the server even when
            // an assertion inside run fails.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void aRatingChangeOnTheServerIsInstalledByTheUpdate() {
        MainActivity activity = App.start();
        App.signIn(activity, "nyurgun", "secret3");
        Map<String, String> review = new HashMap<>();
        review.put("rating", "2");
        review.put("data", "");
        review.put("uploaded", "");
        review.put("deleted", "");
        review.put("text", "");
        // The review is added straight through the model, and the first value of the returned pair
        // must be true for the server to hold a change.
        assertTrue(Review.add(112, review).first);
        // The server's version is read after the change so it can be compared with the version
        // installed later.
        Pair<String, String> version = TipTopDb.getVersion();

        activity = App.start();
        MainActivity main = activity;
        // A fresh launch asks the server for its version in the background; the button appears
        // only once a newer version is reported.
        Wait.until(() -> main.findViewById(R.id.main_upd_btn).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.main_upd_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // UpdateActivity is built from the exact intent the button started, so the test sees what
        // MainActivity passed.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        update.findViewById(R.id.upd_btn).performClick();
        Wait.until(update::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        assertEquals(version.first, app().getDbVersion());
        assertEquals(2, Company.getById(app(), 12).getRating());
        // Handing the OK result back to the main screen must hide its button.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, activity.findViewById(R.id.main_upd_btn).getVisibility());

        activity = App.start();
        // Another launch now finds the versions equal and must not show the button, even after
        // waiting.
        idle(500);
        assertEquals(View.GONE, activity.findViewById(R.id.main_upd_btn).getVisibility());
    }

    @Test
    public void noAnswerOffersNoUpdateAndAFailedDownloadKeepsTheCatalogue() {
        assertEquals(4, Company.getById(app(), 1).getRating());
        // Version 0 makes any server version count as newer, so only the missing answer can keep
        // the button hidden.
        app().setDbVersion("0");
        offline(() -> {
            MainActivity activity = App.start();
            idle(500);
            assertEquals(View.GONE, activity.findViewById(R.id.main_upd_btn).getVisibility());
            UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            update.findViewById(R.id.upd_btn).performClick();
            // The button is enabled again once the failed download ends.
            Wait.until(() -> update.findViewById(R.id.upd_btn).isEnabled());
            assertEquals("Не удалось связаться с сервером",
                    ((TextView) update.findViewById(R.id.upd_text)).getText().toString());
            assertFalse(update.isFinishing());
        });
        // Neither the version nor company 1's rating changed, so the failed download left the
        // catalogue untouched.
        assertEquals("0", app().getDbVersion());
        assertEquals(4, Company.getById(app(), 1).getRating());
    }

    @Test
    public void notificationTextIsShownOnce() {
        Intent intent = new Intent(app(), MainActivity.class);
        intent.putExtra("notify", "Новая акция в Кафе Полярное");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals("Новая акция в Кафе Полярное", ShadowToast.getTextOfLatestToast());
        // Recreating with the same intent must not show the toast a second time.
        controller.recreate();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
