package ru.rallevel.tiptop;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.models.Category;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensTopCategoriesAndMenu() {
        MainActivity activity = App.start();

        assertEquals("TipTop", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_menu).getVisibility());
        ListView categories = (ListView) activity.findViewById(R.id.categories_list);
        String[] names = {"Акции", "Кафе", "Рестораны", "Автосервисы", "Кинотеатры", "Все категории"};
        assertEquals(names.length, categories.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((Category) categories.getAdapter().getItem(i)).getName());
        }
        ListView menu = (ListView) activity.findViewById(R.id.drawer_left);
        assertEquals("Войти", menu.getAdapter().getItem(0));
    }
}
