/*
 * Robolectric tests of the company page and the screens it opens: details, description, paged
 * reviews, phone chooser, check-in, map, photo viewer, the check-ins user list, and what survives
 * a rotation. Most tests open one company near a fixed location through the App helpers and wait
 * for its gallery adapter as the sign of a full load. Rotation tests recreate the activity with
 * App.rotate and check that retained fragments neither reload nor lose paged data. A private
 * helper for the check-ins word is reached by reflection.
 */
package ru.rallevel.tiptop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.rallevel.tiptop.App.app;
import static ru.rallevel.tiptop.App.companies;
import static ru.rallevel.tiptop.App.names;
import static ru.rallevel.tiptop.App.top;
import static ru.rallevel.tiptop.App.view;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.rallevel.tiptop.activities.ImageViewerActivity;
import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.fragments.CompanyFragment;
import ru.rallevel.tiptop.fragments.MapFragment;
import ru.rallevel.tiptop.fragments.ProfileFragment;
import ru.rallevel.tiptop.models.CompanyBalloonItem;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

@RunWith(RobolectricTestRunner.class)
public class CompanyPageTest {

    /**
     * Text of a view in the fragment on top.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /**
     * Opens company 101 from category 1 with the device close by, so check-in and distance show;
     * returns once the gallery adapter, and so the photos, is set.
     */
    private static MainActivity openPolyarnoe() {
        MainActivity activity = App.start();
        App.moveTo(62.0276, 129.7324);
        App.openCompany(activity, 1, 101);
        Wait.until(() -> ((Gallery) view(activity, R.id.company_gallery)).getAdapter() != null);
        return activity;
    }

    @Test
    public void companyPageShowsDetailsAttributesAndPagesReviews() {
        MainActivity activity = openPolyarnoe();
        assertEquals("Кафе Полярное", text(activity, R.id.company_name));
        assertEquals("пр. Ленина, 1", text(activity, R.id.company_address));
        assertEquals("Пн-Вс 9:00-22:00", text(activity, R.id.company_work_time));
        assertEquals("Хорошо", text(activity, R.id.company_rating_text));
        assertEquals("7", text(activity, R.id.company_reviews));
        // The map button shows because the company has coordinates.
        assertEquals(View.VISIBLE, view(activity, R.id.company_map).getVisibility());
        assertTrue(text(activity, R.id.company_action_text).startsWith("Скидка 20% на завтраки"));
        assertEquals("aisen", text(activity, R.id.mayor_nick));
        assertEquals("3 чекина за 30 дней", text(activity, R.id.mayor_checkins));
        assertEquals(2, ((Gallery) view(activity, R.id.company_gallery)).getAdapter().getCount());

        TextView desc = view(activity, R.id.company_desc);
        // The description starts collapsed to 4 lines; a tap lifts the limit to Integer.MAX_VALUE.
        assertEquals(4, desc.getMaxLines());
        desc.performClick();
        assertEquals(Integer.MAX_VALUE, desc.getMaxLines());

        LinearLayout reviews = view(activity, R.id.company_reviews_list);
        // Reviews page in: 5 first, 7 after scrolling to the end, and a second scroll adds none,
        // since all 7 are loaded.
        Wait.until(() -> reviews.getChildCount() == 5);
        assertEquals("oleg", ((TextView) reviews.getChildAt(0).findViewById(R.id.review_login)).getText().toString());
        App.scrollToBottom(view(activity, R.id.company_wrapper));
        Wait.until(() -> reviews.getChildCount() == 7);
        App.scrollToBottom(view(activity, R.id.company_wrapper));
        Wait.until(() -> view(activity, R.id.company_progress).getVisibility() == View.GONE);
        assertEquals(7, reviews.getChildCount());
    }

    @Test
    public void phoneChooserDialsTheChosenNumber() {
        MainActivity activity = openPolyarnoe();
        // With several numbers the phone tap shows a chooser; item 1 opens the dialer, not a call,
        // on the second number.
        view(activity, R.id.company_phone).performClick();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79141000001", dial.getData().toString());
    }

    @Test
    public void checkInShowsTheServersMessagesAndListsInMyCheckIns() {
        MainActivity activity = App.start();
        App.signIn(activity, "aisen", "secret1");
        ((ListView) activity.findViewById(R.id.drawer_left)).performItemClick(null, 2, 0);
        App.moveTo(62.0276, 129.7324);
        App.openCompany(activity, 2, 104);
        view(activity, R.id.company_check_in_btn).performClick();
        // The check-in answer is shown in a popup holding the server's messages.
        Wait.until(() -> shadowOf(app()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        LinearLayout messages = (LinearLayout) popup.getContentView();
        assertEquals("Вы отметились в «Ресторан Тыгын»", ((TextView) messages.getChildAt(0)).getText().toString());
        // A dimming overlay is shown while the popup is open; tapping the messages closes both.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shadow).getVisibility());
        messages.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.shadow).getVisibility());

        ListView menu = (ListView) activity.findViewById(R.id.drawer_left);
        assertEquals("Мои чекины", menu.getAdapter().getItem(4));
        menu.performItemClick(null, 4, 0);
        java.util.List<ru.rallevel.tiptop.models.Company> mine = companies(activity);
        // My check-ins lists the newest first, with the check-in message kept as each company's
        // note.
        assertEquals(Arrays.asList("Ресторан Тыгын", "Кафе Полярное"), names(mine));
        assertEquals("Вы отметились в «Ресторан Тыгын»", mine.get(0).getNote());
    }

    @Test
    public void checkInFartherThanFiveHundredMetresIsRefused() {
        MainActivity activity = App.start();
        // About 0.0125 degrees of latitude, some 1.4 km, from the company: outside the 500 m
        // limit.
        App.moveTo(62.0400, 129.7324);
        App.openCompany(activity, 1, 101);
        // The check-in button is hidden there; calling checkin directly still gives the distance
        // toast.
        assertEquals(View.GONE, view(activity, R.id.company_check_in_btn).getVisibility());
        ((CompanyFragment) top(activity)).checkin();
        assertEquals("Отметиться можно не дальше 500 м от предприятия", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapShowsTheCompanyOrTheLocationOrTheDefaultPoint() {
        MainActivity activity = openPolyarnoe();
        view(activity, R.id.company_map).performClick();
        MapController map = ((MapView) view(activity, R.id.map)).getMapController();
        // The company's marker is the first item of the first overlay, at the company's
        // coordinates, with its name in the balloon; the map centres on it.
        OverlayItem marker = map.getOverlayManager().getOverlays().get(0).getOverlayItems().get(0);
        assertEquals(62.0275, marker.getGeoPoint().getLat(), 1e-9);
        assertEquals(129.7325, marker.getGeoPoint().getLon(), 1e-9);
        TextView balloon = ((CompanyBalloonItem) marker.getBalloonItem()).getView().findViewById(R.id.balloon_company_name);
        assertEquals("Кафе Полярное", balloon.getText().toString());
        assertEquals(62.0275, map.getMapCenter().getLat(), 1e-9);

        ((ListView) activity.findViewById(R.id.drawer_left)).performItemClick(null, 3, 0);
        map = ((MapView) view(activity, R.id.map)).getMapController();
        // The map from the menu centres on the device's location at zoom 15 with no overlays.
        assertEquals(62.0276, map.getMapCenter().getLat(), 1e-9);
        assertEquals(15, map.getZoomCurrent(), 0);
        assertEquals(0, map.getOverlayManager().getOverlays().size());

        // With no location at all the map falls back to the default point checked below.
        app().setLocation(null);
        ((ListView) activity.findViewById(R.id.drawer_left)).performItemClick(null, 3, 0);
        map = ((MapView) view(activity, R.id.map)).getMapController();
        assertEquals(62.027222, map.getMapCenter().getLat(), 1e-9);
        assertEquals(129.731944, map.getMapCenter().getLon(), 1e-9);
    }

    @Test
    public void galleryOpensThePhotoViewerAtTheTappedPhoto() {
        MainActivity activity = openPolyarnoe();
        Gallery gallery = view(activity, R.id.company_gallery);
        // Tapping the second photo starts the viewer on page 1 of the two photos.
        gallery.performItemClick(null, 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
        ImageViewerActivity photos = viewer.get();
        assertEquals("Кафе Полярное", ((TextView) photos.findViewById(R.id.image_viewer_title)).getText().toString());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) photos.findViewById(R.id.image_viewer_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        photos.findViewById(R.id.image_viewer_back).performClick();
        // The viewer's back button finishes it.
        assertTrue(photos.isFinishing());
    }

    @Test
    public void aTurnedPageLoadsItsReviewsOnceAndKeepsItsCheckInAvatars() {
        MainActivity first = App.start();
        App.clickItem(first, R.id.categories_list, 1);
        int polyarnoe = names(companies(first)).indexOf("Кафе Полярное");
        ((ListView) view(first, R.id.companies_list)).performItemClick(null, polyarnoe, 0);
        first.getSupportFragmentManager().executePendingTransactions();
        MainActivity turned = App.rotate();
        Wait.until(() -> view(turned, R.id.company_progress).getVisibility() == View.GONE);
        App.scrollToBottom(view(turned, R.id.company_wrapper));
        Wait.until(() -> view(turned, R.id.company_progress).getVisibility() == View.GONE);
        // After the turn the reviews reach exactly 7, so the rotation did not start a second load
        // adding duplicates.
        assertEquals(7, ((LinearLayout) view(turned, R.id.company_reviews_list)).getChildCount());

        Wait.until(() -> ((Gallery) view(turned, R.id.company_gallery)).getAdapter() != null);
        MainActivity activity = App.rotate();
        LinearLayout avatars = view(activity, R.id.company_checkins);
        // Once avatars load, the count-tagged view shows how many of the 12 check-ins are not
        // shown: with 8 children, 7 avatars, it reads 5 more.
        Wait.until(() -> avatars.getChildCount() > 1);
        TextView more = avatars.findViewWithTag("count");
        assertEquals("и еще " + (12 - (avatars.getChildCount() - 1)), more.getText().toString());
    }

    @Test
    public void checkInsListPagesOnThroughATurnAndOpensAProfile() {
        MainActivity first = openPolyarnoe();
        LinearLayout avatars = view(first, R.id.company_checkins);
        // The count view opens the list of users who checked in, rotated before it loads.
        avatars.findViewWithTag("count").performClick();
        first.getSupportFragmentManager().executePendingTransactions();
        MainActivity activity = App.rotate();
        ListView list = (ListView) view(activity, android.R.id.list);
        View progress = view(activity, R.id.user_list_progress);
        Wait.until(() -> progress.getVisibility() == View.GONE && list.getAdapter().getCount() == 10);
        // Scroll callbacks with the last row visible: 5 first plus 5 visible of 10 asks for the
        // next page, reaching 12; at 12 of 12 nothing more comes.
        shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
        Wait.until(() -> progress.getVisibility() == View.GONE && list.getAdapter().getCount() == 12);
        shadowOf(list).getOnScrollListener().onScroll(list, 7, 5, 12);
        Wait.until(() -> progress.getVisibility() == View.GONE);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("aisen", list.getAdapter().getItem(0));
        // Tapping a user opens their profile under the profile title.
        list.performItemClick(null, 0, 0);
        Wait.until(() -> top(activity) instanceof ProfileFragment);
        assertEquals("Профиль", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void mayorAndCheckInsHiddenWhereNobodyCheckedInAndTheCheckinsWord() throws Exception {
        MainActivity activity = App.start();
        App.openCompany(activity, 1, 102);
        // A company without check-ins or photos hides the mayor, check-ins and gallery blocks.
        Wait.until(() -> ((TextView) view(activity, R.id.company_rating_text)).getText().length() > 0);
        assertEquals(View.GONE, view(activity, R.id.company_mayor).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.company_checkins_wrapper).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.company_gallery).getVisibility());

        // The private word helper is called by reflection; 2 and 24 take the few-form, 5 and 12
        // the many-form, teens included.
        Method word = CompanyFragment.class.getDeclaredMethod("getHumanWordCheckins", int.class);
        word.setAccessible(true);
        CompanyFragment page = (CompanyFragment) top(activity);
        assertEquals("чекина", word.invoke(page, 2));
        assertEquals("чекина", word.invoke(page, 24));
        assertEquals("чекинов", word.invoke(page, 5));
        assertEquals("чекинов", word.invoke(page, 12));
    }
}
