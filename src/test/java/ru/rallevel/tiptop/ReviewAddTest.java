/*
 * Robolectric tests of adding a review as a signed-in user: rating rows, the text length rule,
 * attaching photos from the camera or from a content provider, removing previews, and where the
 * saved review then appears. Every test reaches the form through openReviewScreen and attaches
 * through pick, which drives the chooser dialog and feeds a fake result back to the activity.
 * Uploads and sends run off the main thread, so each check that depends on them goes through
 * Wait.until, with uploaded and send marking when that work is done.
 */
package ru.rallevel.tiptop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.rallevel.tiptop.App.app;
import static ru.rallevel.tiptop.App.top;
import static ru.rallevel.tiptop.App.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.fragments.CompanyFragment;
import ru.rallevel.tiptop.fragments.ProfileFragment;

@RunWith(RobolectricTestRunner.class)
public class ReviewAddTest {
    /**
     * Must stay at or above the 75-character minimum expected by the length test, since the first
     * test sends it and expects success.
     */
    private static final String LONG_TEXT = "Отличный ресторан: вкусная якутская кухня, уютный зал, "
            + "внимательные официанты и быстрая подача.";

    /** Signed in as sardana, the review screen of the company with that id in "Рестораны". */
    private static MainActivity openReviewScreen(int companyId) {
        MainActivity activity = App.start();
        App.signIn(activity, "sardana", "secret2");
        ((ListView) activity.findViewById(R.id.drawer_left)).performItemClick(null, 2, 0);
        // Waiting for the reviews text makes sure the company page has loaded before its reviews
        // button is tapped.
        App.openCompany(activity, 2, companyId);
        Wait.until(() -> ((TextView) view(activity, R.id.company_reviews)).getText().length() > 0);
        view(activity, R.id.company_reviews_btn).performClick();
        return activity;
    }

    /** Taps attach and the chooser's option; returns the picker started. */
    private static Intent pick(MainActivity activity, int option) {
        view(activity, R.id.review_add_attach).performClick();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Option 0 starts the camera, as attachPhoto asserts, and option 1 starts the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // The started intent is returned so the caller can answer that exact request with
        // receiveResult.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A photo from the gallery, picked from a provider that gives no file path. */
    private static void attachFromGallery(MainActivity activity) {
        Intent gallery = pick(activity, 1);
        Uri photo = Uri.parse("content://photos.example/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver is given the PNG bytes for the Uri, so the app can get the image
        // only by opening a stream on it.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
    }

    private static void attachPhoto(MainActivity activity) {
        Intent camera = pick(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Intent result = new Intent();
        // The camera answer carries its bitmap in the data extra, not as a Uri.
        result.putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, result);
    }

    private static boolean uploaded(LinearLayout images) {
        for (int i = 0; i < images.getChildCount(); i++) {
            // A visible progress view means that image is still uploading; an empty layout counts
            // as uploaded, so callers also check the child count.
            if (images.getChildAt(i).findViewById(R.id.image_progress).getVisibility() != View.GONE) {
                return false;
            }
        }
        return true;
    }

    private static void send(MainActivity activity, String text) {
        ((EditText) view(activity, R.id.review_add_text)).setText(text);
        view(activity, R.id.review_add_btn).performClick();
        // Either the form closed after success and left no button, or the button came back enabled
        // after a refused or failed send; both mean the request is over.
        Wait.until(() -> view(activity, R.id.review_add_btn) == null || view(activity, R.id.review_add_btn).isEnabled());
    }

    @Test
    public void reviewWithCriteriaAndPhotoReachesTheCompanyPageAndTheProfile() {
        MainActivity activity = openReviewScreen(105);
        TableLayout ratings = view(activity, R.id.review_add_ratings);
        // Company 105 is expected to show three rating rows.
        assertEquals(3, ratings.getChildCount());
        ((EditText) view(activity, R.id.review_add_text)).setText("Вкусно");
        // Six letters of text against the 75-character minimum leave 69 to go.
        assertEquals("Еще 69 символов", ((TextView) view(activity, R.id.review_add_counter)).getText().toString());

        attachPhoto(activity);
        attachPhoto(activity);
        LinearLayout images = view(activity, R.id.review_images);
        Wait.until(() -> images.getChildCount() == 2 && uploaded(images));
        // Tapping a preview removes it, so after each tap one more photo brings the count back to
        // two.
        images.getChildAt(0).performClick();
        attachPhoto(activity);
        images.getChildAt(1).performClick();
        attachPhoto(activity);
        Wait.until(() -> images.getChildCount() == 2 && uploaded(images));

        // The rows get 4, 5 and 4; the rating label on the company page is checked later.
        for (int i = 0; i < 3; i++) {
            ((RatingBar) ratings.getChildAt(i).findViewById(R.id.rating_item_view)).setRating(i == 1 ? 5 : 4);
        }
        send(activity, LONG_TEXT);
        assertEquals("Спасибо, ваш отзыв добавлен", ShadowToast.getTextOfLatestToast());
        // After a successful send, the app goes back to the company page.
        Wait.until(() -> top(activity) instanceof CompanyFragment);

        activity.onBackPressed();
        activity.onBackPressed();
        // Reopening from the category loads the company anew, so the review list shows what was
        // saved.
        App.openCompany(activity, 2, 105);
        LinearLayout reviews = view(activity, R.id.company_reviews_list);
        Wait.until(() -> reviews.getChildCount() == 1);
        assertEquals("sardana", ((TextView) reviews.getChildAt(0).findViewById(R.id.review_login)).getText().toString());
        assertEquals(LONG_TEXT, ((TextView) reviews.getChildAt(0).findViewById(R.id.review_text)).getText().toString());
        Wait.until(() -> ((Gallery) view(activity, R.id.company_gallery)).getAdapter() != null);
        // Only the two photos still attached at sending time reach the gallery; the two removed
        // previews do not.
        assertEquals(2, ((Gallery) view(activity, R.id.company_gallery)).getAdapter().getCount());
        assertEquals("Хорошо", ((TextView) view(activity, R.id.company_rating_text)).getText().toString());

        activity.replaceFragment(ProfileFragment.newInstance("sardana"));
        Wait.until(() -> top(activity) instanceof ProfileFragment
                && ((LinearLayout) view(activity, R.id.profile_reviews)).getChildCount() == 2);
        LinearLayout mine = view(activity, R.id.profile_reviews);
        // In the profile list, the login field carries the company name.
        assertEquals("Ресторан Лена", ((TextView) mine.getChildAt(0).findViewById(R.id.review_login)).getText().toString());
        GridView photos = view(activity, R.id.profile_fotos_grid);
        // This wait is also the assertion: if the grid never reaches three photos, the wait times
        // out and the test fails.
        Wait.until(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 3);
    }

    @Test
    public void sendingNeedsARatingAndEitherNoTextOrEnoughOfIt() {
        MainActivity activity = openReviewScreen(104);
        // An empty text with no rating is refused with the rating message, so the rating rule is
        // checked before the length rule.
        send(activity, "");
        assertEquals("Поставьте оценку", ShadowToast.getTextOfLatestToast());
        TableLayout ratings = view(activity, R.id.review_add_ratings);
        ((RatingBar) ratings.getChildAt(0).findViewById(R.id.rating_item_view)).setRating(4);
        // With a rating set, a short text is refused, but the empty text sent next is accepted.
        send(activity, "Коротко");
        assertEquals("Отзыв должен быть не менее 75 символов", ShadowToast.getTextOfLatestToast());
        send(activity, "");
        assertEquals("Спасибо, ваш отзыв добавлен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attachHidesAtSevenThroughATurnAndAFailedUploadUndoesItsPreview() {
        MainActivity first = openReviewScreen(105);
        for (int i = 0; i < 6; i++) {
            attachPhoto(first);
        }
        attachFromGallery(first);
        LinearLayout attached = view(first, R.id.review_images);
        // Six camera photos plus one gallery photo reach the limit of seven.
        Wait.until(() -> attached.getChildCount() == 7 && uploaded(attached));
        // After rotation, the new activity must rebuild all seven previews and keep attach hidden.
        MainActivity activity = App.rotate();
        LinearLayout images = view(activity, R.id.review_images);
        assertEquals(7, images.getChildCount());
        assertEquals(View.GONE, view(activity, R.id.review_add_attach).getVisibility());
        // Removing one preview drops the count below seven, which shows attach again.
        images.getChildAt(0).performClick();
        assertEquals(6, images.getChildCount());
        assertEquals(View.VISIBLE, view(activity, R.id.review_add_attach).getVisibility());

        // With the cookies gone, the next upload fails; its preview must be removed and the local
        // sign-in state kept.
        CookieManager.getInstance().removeAllCookie();
        attachPhoto(activity);
        Wait.until(() -> "Не удалось загрузить картинку".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, images.getChildCount());
        assertTrue(app().getCurrentUser().isAuth());
    }
}
