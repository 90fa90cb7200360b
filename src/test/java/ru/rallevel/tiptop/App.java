/*
 * Test helpers that run the app through its real screens: start from the launcher intent, rotate,
 * find views in the fragment on top, tap list rows, feed locations, sign in and scroll. They share
 * one static ActivityController, so rotate works on the activity the last start created. Most
 * helpers end in Wait.until so the asynchronous loading a tap starts can finish before a test
 * reads the screen. companies, openCompany and signIn chain these steps into the paths tests
 * reuse.
 */
package ru.rallevel.tiptop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.models.Company;

/** Drives the app as a user would: start from the launcher, tap, read the screen. */
public final class App {
    /**
     * Set by start and used by rotate; rotate before any start has no controller to recreate.
     */
    private static ActivityController<MainActivity> controller;

    private App() {
    }

    public static TipTopApplication app() {
        // The application object Robolectric created for this test, cast to the app's own class.
        return (TipTopApplication) RuntimeEnvironment.getApplication();
    }

    public static MainActivity start() {
        // Uses the package's launch intent, so MainActivity starts with the same intent a launcher
        // would give it.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Startup is taken as finished once the promotions map has been loaded, even if empty.
        Wait.until(() -> app().getActions() != null);
        return controller.get();
    }

    /** The device turned: the started activity is recreated at once, keeping retained fragments. */
    public static MainActivity rotate() {
        return controller.recreate().get();
    }

    public static Fragment top(MainActivity activity) {
        // Passes through Wait.until with an always-true condition before reading the fragment, so
        // whatever that call processes happens first.
        Wait.until(() -> true);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    public static <T extends View> T view(MainActivity activity, int id) {
        // Unchecked cast to whatever the caller assigns; a wrong type fails with
        // ClassCastException at the caller, and an id missing from the top fragment's view gives
        // null.
        return (T) top(activity).getView().findViewById(id);
    }

    public static void clickItem(MainActivity activity, int listId, int position) {
        ListView list = view(activity, listId);
        // No row view and id 0 are passed; only the position picks the adapter item.
        list.performItemClick(null, position, 0);
        Wait.until(() -> true);
    }

    /** The companies screen on top, once loaded and its ratings refreshed. */
    public static List<Company> companies(MainActivity activity) {
        // The list is read only after the companies progress view is GONE, that is, after loading.
        Wait.until(() -> view(activity, R.id.companies_progress).getVisibility() == View.GONE);
        ListView list = view(activity, R.id.companies_list);
        List<Company> companies = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            companies.add((Company) list.getAdapter().getItem(i));
        }
        // The wait treats a negative reviews count as not yet refreshed, so it returns once every
        // listed company has been refreshed.
        Wait.until(() -> companies.stream().allMatch(c -> c.getReviewsCount() >= 0));
        return companies;
    }

    public static List<String> names(List<Company> companies) {
        List<String> names = new ArrayList<>();
        for (Company c : companies) {
            names.add(c.getName());
        }
        return names;
    }

    /** A location update as the device's provider gives it. */
    public static void moveTo(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix with the current time, so it is not older than the fixes already delivered.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Delivers the fix to the LocationManager's registered listeners, as a real provider
        // would.
        shadowOf(manager).simulateLocation(location);
        Wait.until(() -> true);
    }

    /** From a top category's list, the page of the company with that id. */
    public static void openCompany(MainActivity activity, int topCategory, int companyId) {
        clickItem(activity, R.id.categories_list, topCategory);
        List<Company> companies = companies(activity);
        // Taps the row whose company id matches; if none matches, no row is tapped.
        for (int i = 0; i < companies.size(); i++) {
            if (companies.get(i).getCompanyId() == companyId) {
                clickItem(activity, R.id.companies_list, i);
            }
        }
        // Returns once the company page's own progress view is GONE, its details loaded.
        Wait.until(() -> view(activity, R.id.company_progress).getVisibility() == View.GONE);
    }

    /** "Войти" in the menu, then the sign-in form. */
    public static void signIn(MainActivity activity, String login, String password) {
        ((ListView) activity.findViewById(R.id.drawer_left)).performItemClick(null, 0, 0);
        ((EditText) view(activity, R.id.auth_login)).setText(login);
        ((EditText) view(activity, R.id.auth_pass)).setText(password);
        view(activity, R.id.auth_submit).performClick();
        // Returns only after the sign-in answer has made the current user authenticated.
        Wait.until(() -> app().getCurrentUser().isAuth());
    }

    /** Scrolls a screen 200 px high to its very end, as a finger would. */
    public static void scrollToBottom(ScrollView scroll) {
        // Nothing is laid out under Robolectric until measured, so the scroll view gets a fixed
        // 480 by 200 px size and its child a real bottom.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 480, 200);
        // Scrolling to the top first makes the next scrollTo a real change, so the scroll callback
        // fires even if the view was already at its end.
        scroll.scrollTo(0, 0);
        // For a child whose bottom is 1000 px this scrolls to 800, the last offset that still
        // fills the 200 px view.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
    }
}
