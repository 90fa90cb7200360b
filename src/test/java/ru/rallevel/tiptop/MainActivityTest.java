/*
 * Robolectric tests of the main screen. One test checks the header, the ordered category list and
 * the first drawer entry right after launch. The other checks that after a rotation only the new
 * activity receives location updates, and that a location fix fills in distances on company
 * objects already handed out.
 */
package ru.rallevel.tiptop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.models.Category;
import ru.rallevel.tiptop.models.Company;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensTopCategoriesAndMenu() {
        MainActivity activity = App.start();

        assertEquals("TipTop", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_menu).getVisibility());
        ListView categories = (ListView) activity.findViewById(R.id.categories_list);
        // Each name is compared by position, so the list must hold exactly these six in this
        // order.
        String[] names = {"Акции", "Кафе", "Рестораны", "Автосервисы", "Кинотеатры", "Все категории"};
        assertEquals(names.length, categories.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((Category) categories.getAdapter().getItem(i)).getName());
        }
        ListView menu = (ListView) activity.findViewById(R.id.drawer_left);
        assertEquals("Войти", menu.getAdapter().getItem(0));
    }

    @Test
    public void aTurnedScreenTakesOverTheLocationUpdates() {
        App.start();
        MainActivity activity = App.rotate();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one listener, the rotated activity, must remain; if the destroyed activity kept
        // its registration, this list would be longer.
        assertEquals(Collections.singletonList(activity), shadowOf(manager).getLocationUpdateListeners());

        // Index 1 is the second category in the list checked above.
        App.clickItem(activity, R.id.categories_list, 1);
        List<Company> cafes = App.companies(activity);
        assertNull(cafes.get(0).getHumanDistance());
        App.moveTo(62.0276, 129.7324);
        // The list fetched before the move is checked again, so the distance must be written into
        // the same Company objects rather than into a new list.
        assertEquals("916 м", cafes.get(0).getHumanDistance());
    }
}
