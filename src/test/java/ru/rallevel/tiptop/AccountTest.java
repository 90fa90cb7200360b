/*
 * Robolectric tests of accounts, driven through the main screen as a user would via the App
 * helpers: sign-up and its validation toasts, sign-in and the saved session cookie, the profile
 * page, logout from both settings screens, and the push registration id. Each test starts
 * MainActivity, taps drawer items or form buttons, and uses Wait.until for the asynchronous server
 * answers before it asserts. Drawer positions shift with the session: signed out, item 4 opens
 * settings; signed in, item 4 becomes the check-ins entry and settings moves to item 5.
 */
package ru.rallevel.tiptop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.rallevel.tiptop.App.app;
import static ru.rallevel.tiptop.App.top;
import static ru.rallevel.tiptop.App.view;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.activities.SettingsActivity;
import ru.rallevel.tiptop.fragments.CompanyFragment;
import ru.rallevel.tiptop.fragments.ProfileFragment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The navigation drawer list; tests click its rows by position and read its adapter items as
     * the visible menu titles.
     */
    private static ListView menu(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.drawer_left);
    }

    /**
     * Text of a view inside the fragment currently on top, looked up through App.view.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /**
     * Fills the four registration fields and submits; callers tap auth_reg first, which is the
     * step after which the email and repeat-password fields are asserted visible.
     */
    private static void signUp(MainActivity activity, String email, String nick, String pass, String pass2) {
        ((EditText) view(activity, R.id.auth_email)).setText(email);
        ((EditText) view(activity, R.id.auth_login)).setText(nick);
        ((EditText) view(activity, R.id.auth_pass)).setText(pass);
        ((EditText) view(activity, R.id.auth_pass2)).setText(pass2);
        // Each submit replaces the latest toast, so every check after it reads the outcome of this
        // call only.
        view(activity, R.id.auth_submit).performClick();
    }


    @Test
    public void signUpRegistersAndSignsIn() {
        MainActivity activity = App.start();
        menu(activity).performItemClick(null, 0, 0);
        view(activity, R.id.auth_reg).performClick();
        assertEquals(View.VISIBLE, view(activity, R.id.auth_email).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.auth_pass2).getVisibility());
        signUp(activity, "tuymaada@example.ru", "tuymaada", "secret99", "secret99");
        // Sign-up ends signed in, with no separate sign-in step.
        Wait.until(() -> app().getCurrentUser().isAuth());
        assertEquals("tuymaada", app().getCurrentUser().getLogin());
        Wait.until(() -> top(activity) instanceof ProfileFragment);
        // A successful sign-in also gets a non-empty push registration id.
        Wait.until(() -> app().getGcmRegId().length() > 0);
        // The drawer's first row shows the signed-in nick in place of the sign-in entry.
        assertEquals("tuymaada", menu(activity).getAdapter().getItem(0));
    }

    @Test
    public void signUpRulesAndTakenNames() {
        MainActivity activity = App.start();
        menu(activity).performItemClick(null, 0, 0);
        view(activity, R.id.auth_reg).performClick();
        // An empty field gives the single empty-fields toast, not the numbered rule list.
        signUp(activity, "", "nick", "secret1", "secret1");
        assertEquals("Пустые поля", ShadowToast.getTextOfLatestToast());
        // All three broken rules come back in one toast, numbered in order: e-mail, nick, password
        // length.
        signUp(activity, "mail@bad", "a", "12345", "12345");
        assertEquals("1. Неправильный e-mail\n2. Ник содержит плохие символы или слишком короткий\n"
                + "3. Пароль должен содержать не менее 6 символов", ShadowToast.getTextOfLatestToast());
        // A nick mixing Cyrillic and Latin letters fails the nick rule; the numbering restarts at
        // 1 and lists only the rules that fail, here nick and the password mismatch.
        signUp(activity, "mail@example.ru", "Айсенaisen", "secret1", "secret2");
        assertEquals("1. Ник содержит плохие символы или слишком короткий\n2. Пароли не совпадают",
                ShadowToast.getTextOfLatestToast());
        // These inputs pass the local checks, so the taken-e-mail toast comes from the server's
        // answer.
        signUp(activity, "aisen@example.ru", "Айсен", "secret1", "secret1");
        Wait.until(() -> "E-mail занят".equals(ShadowToast.getTextOfLatestToast()));
        // An upper-case form of an existing login is still reported as taken.
        signUp(activity, "new@example.ru", "AISEN", "secret1", "secret1");
        Wait.until(() -> "Ник занят".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the previous taken-nick toast so the next wait cannot be satisfied by it.
        ShadowToast.reset();
        signUp(activity, "new@example.ru", "Кюннэй", "secret1", "secret1");
        Wait.until(() -> "Ник занят".equals(ShadowToast.getTextOfLatestToast()));
        // None of the rejected attempts leaves a session behind.
        assertFalse(app().getCurrentUser().isAuth());
    }

    @Test
    public void signInGivesTheSessionAndReturnsToTheCompanyPage() {
        MainActivity activity = App.start();
        App.openCompany(activity, 1, 101);
        // Reviews need a session, so this tap opens the sign-in form instead.
        view(activity, R.id.company_reviews_btn).performClick();
        ((EditText) view(activity, R.id.auth_login)).setText("aisen");
        ((EditText) view(activity, R.id.auth_pass)).setText("wrong");
        view(activity, R.id.auth_submit).performClick();
        // A wrong password keeps the form and shows the failure toast.
        Wait.until(() -> "Не удалось авторизоваться".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) view(activity, R.id.auth_pass)).setText("secret1");
        view(activity, R.id.auth_submit).performClick();
        // After a successful sign-in the app goes back to the company page it came from.
        Wait.until(() -> top(activity) instanceof CompanyFragment);
        assertEquals("aisen", app().getCurrentUser().getLogin());
        // The session cookie is stored in preferences, prefixed with the cookie name and the
        // login.
        assertTrue(app().getPreferences().getString("cookie", "").startsWith("idCookie=aisen:"));
        assertEquals("aisen", menu(activity).getAdapter().getItem(0));
        // The check-ins entry at position 4 appears only for a signed-in user.
        assertEquals("Мои чекины", menu(activity).getAdapter().getItem(4));
        Wait.until(() -> app().getGcmRegId().length() > 0);
    }

    @Test
    public void sessionSurvivesARestart() {
        // A saved cookie with a percent-encoded login; re-running onCreate restores the user from
        // it, and the test expects the decoded login both in the user object and in the drawer.
        app().getPreferences().edit().putString("cookie", "idCookie=%D0%90%D0%B9%D1%81%D0%B5%D0%BD:token").commit();
        app().onCreate();
        assertEquals("Айсен", app().getCurrentUser().getLogin());
        MainActivity activity = App.start();
        assertEquals("Айсен", menu(activity).getAdapter().getItem(0));
    }

    @Test
    public void profileShowsInfoRanksPagedReviewsAndPhotos() {
        MainActivity activity = App.start();
        App.signIn(activity, "aisen", "secret1");
        // The profile data arrives asynchronously; the progress bar going GONE marks it loaded.
        Wait.until(() -> view(activity, R.id.profile_progressbar).getVisibility() == View.GONE);
        assertEquals("aisen", text(activity, R.id.profile_login));
        assertEquals("7", text(activity, R.id.profile_likes));
        assertEquals("7", text(activity, R.id.profile_tab_text_count));
        LinearLayout badges = view(activity, R.id.profile_ranks_badges);
        // One badge per rank; the second child of each badge holds its title.
        assertEquals(3, badges.getChildCount());
        assertEquals("Критик", ((TextView) ((LinearLayout) badges.getChildAt(0)).getChildAt(1)).getText().toString());

        LinearLayout reviews = view(activity, R.id.profile_reviews);
        // The first page of reviews holds 5 rows; scrolling the wrapper to its end loads the next
        // page, giving 7 in total.
        Wait.until(() -> reviews.getChildCount() == 5);
        assertEquals("Кинотеатр Центральный",
                ((TextView) reviews.getChildAt(0).findViewById(R.id.review_login)).getText().toString());
        App.scrollToBottom(view(activity, R.id.profile_wrapper));
        Wait.until(() -> reviews.getChildCount() == 7);

        GridView photos = view(activity, R.id.profile_fotos_grid);
        // The photo grid gets its adapter once photos load; one photo here.
        Wait.until(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1);
        photos.performItemClick(null, 0, 0);
        // Tapping a photo starts the viewer with the title in "company" and the photo URLs in
        // "images".
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("Фотографии aisen", viewer.getStringExtra("company"));
        assertEquals("http://service.example/upload/polyarnoe1.png", viewer.getStringArrayListExtra("images").get(0));
    }

    @Test
    public void unknownNickGivesItsToastUnlessTheScreenWasLeft() {
        MainActivity activity = App.start();
        // An unknown nick makes the profile load fail with a toast.
        activity.replaceFragment(ProfileFragment.newInstance("nobody"));
        Wait.until(() -> "Не удалось загрузить информацию о пользователе".equals(ShadowToast.getTextOfLatestToast()));

        // Runs the pending transaction so the fragment is attached and its request starts before
        // the back press leaves the screen.
        activity.replaceFragment(ProfileFragment.newInstance("nobody"));
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        // Waits 500 ms of wall time for the late answer, then checks that no second toast appeared
        // after leaving.
        long end = System.currentTimeMillis() + 500;
        Wait.until(() -> System.currentTimeMillis() > end);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void logoutFromTheSettingsScreen() {
        MainActivity activity = App.start();
        // Signed out, position 4 opens settings, where logout is disabled.
        menu(activity).performItemClick(null, 4, 0);
        assertFalse(view(activity, R.id.settings_logout).isEnabled());

        App.signIn(activity, "sardana", "secret2");
        Wait.until(() -> app().getGcmRegId().length() > 0);
        // Signed in, settings has moved to position 5.
        menu(activity).performItemClick(null, 5, 0);
        view(activity, R.id.settings_logout).performClick();
        assertFalse(app().getCurrentUser().isAuth());
        // Logout removes the stored cookie, not just the in-memory user.
        assertNull(app().getPreferences().getString("cookie", null));
        assertEquals("Войти", menu(activity).getAdapter().getItem(0));
        // The push registration id is cleared after logout.
        Wait.until(() -> app().getGcmRegId().length() == 0);

        // Puts the device near the company so distance is not what stops the check-in; menu item 2
        // leads back to the category list that openCompany starts from.
        App.moveTo(62.0276, 129.7324);
        menu(activity).performItemClick(null, 2, 0);
        App.openCompany(activity, 1, 101);
        view(activity, R.id.company_check_in_btn).performClick();
        Wait.until(() -> shadowOf(app()).getLatestPopupWindow() != null);
        LinearLayout messages = (LinearLayout) shadowOf(app()).getLatestPopupWindow().getContentView();
        // Signed out, check-in shows the sign-in message in the popup instead of checking in.
        assertEquals("Войдите, чтобы отметиться", ((TextView) messages.getChildAt(0)).getText().toString());
    }

    @Test
    public void logoutFromSettingsActivity() {
        MainActivity activity = App.start();
        App.signIn(activity, "sardana", "secret2");
        Wait.until(() -> app().getGcmRegId().length() > 0);
        // Robolectric records the started activity without running it, so the intent is taken back
        // and SettingsActivity is built from it by hand.
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Preference logout = settings.findPreference("logout");
        // Calls the preference's click listener directly, which is what a tap on the logout row
        // would do.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        assertTrue(settings.isFinishing());
        assertFalse(app().getCurrentUser().isAuth());
        // Delivers the settings result to MainActivity, which then redraws the drawer as signed
        // out.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("Войти", menu(activity).getAdapter().getItem(0));
        Wait.until(() -> app().getGcmRegId().length() == 0);

        // A fresh settings screen for a signed-out user shows logout disabled.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertFalse(settings.findPreference("logout").isEnabled());
    }

    @Test
    public void pushIdIsStaleForAnotherAppVersion() {
        // The stored push id counts only for the app version saved with it: bumping
        // reg_app_version by one makes the getter return an empty string.
        app().setGcmRegId("id1");
        assertEquals("id1", app().getGcmRegId());
        app().getPreferences().edit().putInt("reg_app_version", app().getAppVersion() + 1).commit();
        assertEquals("", app().getGcmRegId());
    }
}
