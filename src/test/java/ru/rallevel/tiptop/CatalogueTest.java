/*
 * Robolectric tests of the catalogue: the category tree, the companies list and its rows, search
 * online and offline, promotions, near-me and the two sort orders. Tests tap through MainActivity
 * with the App helpers and read the companies from the list adapter once loading ends. Some calls
 * bypass the screens: the database is changed before start, the near-companies query and the
 * distance projection are called directly, and getHumanDistance is checked on a bare Company.
 * setHasInternet(false) switches a test to the offline path partway through.
 */
package ru.rallevel.tiptop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.rallevel.tiptop.App.app;
import static ru.rallevel.tiptop.App.clickItem;
import static ru.rallevel.tiptop.App.companies;
import static ru.rallevel.tiptop.App.names;
import static ru.rallevel.tiptop.App.view;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.location.Location;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.db.DatabaseHelper;
import ru.rallevel.tiptop.fragments.CompaniesFragment;
import ru.rallevel.tiptop.models.Action;
import ru.rallevel.tiptop.models.Category;
import ru.rallevel.tiptop.models.Company;
import ru.rallevel.tiptop.utils.LocationUtil;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * Category names in the order the categories list shows them.
     */
    private static List<String> categoryNames(MainActivity activity) {
        ListView list = view(activity, R.id.categories_list);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Category) list.getAdapter().getItem(i)).getName();
        }
        return Arrays.asList(names);
    }

    @Test
    public void allCategoriesLeadToRootsChildrenAndCompanies() {
        MainActivity activity = App.start();
        // Position 5 is the all-categories entry, which lists the three root categories.
        clickItem(activity, R.id.categories_list, 5);
        assertEquals(Arrays.asList("Еда", "Развлечения", "Услуги"), categoryNames(activity));
        clickItem(activity, R.id.categories_list, 0);
        assertEquals(Arrays.asList("Кафе", "Пиццерии", "Рестораны"), categoryNames(activity));
        // A leaf category opens the companies list with the reviews count loaded.
        clickItem(activity, R.id.categories_list, 0);
        List<Company> companies = companies(activity);
        assertEquals(Arrays.asList("Кофейня Бодрость", "Кафе Полярное", "Кафе Северянка"), names(companies));
        assertEquals(7, companies.get(1).getReviewsCount());
        // The header is retitled for the companies screen.
        assertEquals("Предприятия", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void searchGoesToTheServerOnlineAndToTheDatabaseOffline() {
        MainActivity activity = App.start();
        EditText search = view(activity, R.id.categories_search);
        search.setText("кафе");
        // Fires the keyboard's search action, which is what submits the query.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Кафе Полярное", "Кафе Северянка"), names(companies(activity)));

        // Offline, the same search on the companies screen's own field goes to the local database;
        // the test uses a capitalised query here.
        app().setHasInternet(false);
        EditText own = view(activity, R.id.companies_search);
        own.setText("Кафе");
        own.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Кафе Полярное", "Кафе Северянка"), names(companies(activity)));
    }

    @Test
    public void searchWithinACategoryKeepsToIt() {
        MainActivity activity = App.start();
        clickItem(activity, R.id.categories_list, 2);
        // Waits for the category's companies before searching inside it.
        companies(activity);
        EditText own = view(activity, R.id.companies_search);
        own.setText("лена");
        own.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The result keeps to the category even though the query alone might match elsewhere.
        assertEquals(Arrays.asList("Ресторан Лена"), names(companies(activity)));
        app().setHasInternet(false);
        own.setText("Лена");
        own.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Ресторан Лена"), names(companies(activity)));
    }

    @Test
    public void changedRatingsComeFromTheServerIntoTheDatabase() {
        // Stores a rating of 1 for the company before start, so the 4 seen later can only have
        // come from the server.
        SQLiteDatabase db = new DatabaseHelper(app()).getWritableDatabase();
        db.execSQL("UPDATE companies SET rating = 1 WHERE company_id = 101");
        db.close();
        MainActivity activity = App.start();
        clickItem(activity, R.id.categories_list, 1);
        Company cafe = companies(activity).stream().filter(c -> c.getCompanyId() == 101).findFirst().get();
        assertEquals(4, cafe.getRating());
        // The refreshed rating is also written back, read here through getById.
        Wait.until(() -> Company.getById(app(), 1).getRating() == 4);
    }

    @Test
    public void companiesListShowsRowsAndSortsByDistanceOnceLocated() {
        MainActivity activity = App.start();
        Map<Integer, List<Action>> actions = app().getActions();
        // With no promotions map the row shows no action badge; the map is restored after.
        app().setActions(null);
        clickItem(activity, R.id.categories_list, 1);
        companies(activity);
        // Without a location the distance-sort button stays hidden.
        assertEquals(View.GONE, view(activity, R.id.companies_sort_distance).getVisibility());
        ListView list = view(activity, R.id.companies_list);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Кафе Полярное", ((TextView) row.findViewById(R.id.companies_list_name)).getText().toString());
        assertEquals("7", ((TextView) row.findViewById(R.id.companies_list_reviews)).getText().toString());
        assertEquals("Хорошо", ((TextView) row.findViewById(R.id.companies_list_rating_text)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.companies_list_action).getVisibility());
        app().setActions(actions);
        ((CompaniesFragment) App.top(activity)).updateList();
        row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.companies_list_action).getVisibility());
        // Without a location the row hides its distance.
        assertEquals(View.GONE, row.findViewById(R.id.companies_list_coords).getVisibility());

        App.moveTo(62.027222, 129.731944);
        row = list.getAdapter().getView(1, null, list);
        // After the fix this company is 43 m away, shown in metres.
        assertEquals("43 м", ((TextView) row.findViewById(R.id.companies_list_coords)).getText().toString());

        // Reopening the list after the location is known shows the distance sort.
        activity.onBackPressed();
        clickItem(activity, R.id.categories_list, 1);
        companies(activity);
        view(activity, R.id.companies_sort_distance).performClick();
        List<Company> companies = App.companies(activity);
        assertEquals(Arrays.asList("Кафе Полярное", "Кафе Северянка", "Кофейня Бодрость"), names(companies));
        // The active sort's button is disabled, so it cannot be pressed again.
        assertTrue(!view(activity, R.id.companies_sort_distance).isEnabled());
    }

    @Test
    public void promotionsListTheCompaniesWithActions() {
        MainActivity activity = App.start();
        // Company 104 has two promotions in the loaded map.
        assertEquals(2, app().getActions().get(104).size());
        // Position 0 is the promotions entry: only companies with actions are listed.
        clickItem(activity, R.id.categories_list, 0);
        assertEquals(Arrays.asList("Кафе Полярное", "Ресторан Тыгын"), names(companies(activity)));
    }

    @Test
    public void nearMeNeedsALocationAndListsTheNearestFirst() {
        MainActivity activity = App.start();
        activity.findViewById(R.id.header_checkin).performClick();
        // Near-me with no location only shows a toast.
        assertEquals("Невозможно определить ваше местоположение", ShadowToast.getTextOfLatestToast());

        App.moveTo(62.027222, 129.731944);
        activity.findViewById(R.id.header_checkin).performClick();
        List<Company> near = companies(activity);
        // With a fix, near-me lists companies nearest first under its own title.
        assertEquals(Arrays.asList("Кафе Полярное", "Салон Локон", "Кафе Северянка", "Ресторан Тыгын"), names(near));
        assertEquals("Ближайшие предприятия", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void nearBoxKeepsToTheRadius() {
        Location here = new Location("gps");
        here.setLatitude(62.027222);
        here.setLongitude(129.731944);
        // Projects a point 300 m from here at bearing 0; the library distance between them must be
        // 300 m within 2 m.
        PointF north = LocationUtil.calculateDerivedPosition(new PointF(62.027222f, 129.731944f), 300, 0);
        float[] metres = new float[1];
        Location.distanceBetween(62.027222, 129.731944, north.x, north.y, metres);
        assertEquals(300, metres[0], 2);
        // A 300 m radius finds four companies and a 100 m radius only one; ids are sorted so query
        // order does not matter.
        assertEquals(Arrays.asList(101, 102, 104, 109), ids(Company.getNearCompanies(app(), here, 300)));
        assertEquals(Arrays.asList(101), ids(Company.getNearCompanies(app(), here, 100)));
    }

    /**
     * Ids sorted ascending, so comparisons ignore list order.
     */
    private static List<Integer> ids(List<Company> companies) {
        List<Integer> ids = new ArrayList<>();
        for (Company c : companies) {
            ids.add(c.getCompanyId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void ratingSortBreaksTiesByNameAndDistanceSortGoesBack() {
        MainActivity activity = App.start();
        App.moveTo(62.027222, 129.731944);
        activity.findViewById(R.id.header_checkin).performClick();
        companies(activity);
        // Rating sort breaks ties by name, and its button is then disabled.
        view(activity, R.id.companies_sort_rating).performClick();
        assertEquals(Arrays.asList("Кафе Полярное", "Ресторан Тыгын", "Кафе Северянка", "Салон Локон"),
                names(companies(activity)));
        assertTrue(!view(activity, R.id.companies_sort_rating).isEnabled());
        view(activity, R.id.companies_sort_distance).performClick();
        // Switching back to distance restores the nearest-first order.
        assertEquals("Салон Локон", companies(activity).get(1).getName());
    }

    @Test
    public void humanDistanceInMetresUpToAKilometreThenRoundedKilometres() {
        Company company = new Company();
        // No distance set gives null.
        assertEquals(null, company.getHumanDistance());
        company.setDistance(1000);
        // Up to 1000 m the value stays in metres; above it, kilometres are rounded: 1499 gives 1
        // км, 1999 gives 2 км.
        assertEquals("1000 м", company.getHumanDistance());
        company.setDistance(1499);
        assertEquals("1 км", company.getHumanDistance());
        company.setDistance(1999);
        assertEquals("2 км", company.getHumanDistance());
    }
}
