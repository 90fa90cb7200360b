/*
 * Lets the user sign in or register with the portal from a single form; the register button
 * switches between the two modes by showing or hiding the e-mail and second password fields.
 * Submit validates the input, then signIn or signUp runs the network calls on a new thread, after
 * first clearing the WebView CookieManager store, and then reads the idCookie entry back from it.
 * Results pass to the UI thread through the shared fields cookie and error, which a Runnable
 * posted on handler reads. A non-null cookie leads to success(), which saves the user, starts GCM
 * registration and then either pops back or opens the profile.
 */
package ru.rallevel.tiptop.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.utils.CheckSum;
import ru.rallevel.tiptop.utils.UrlUtil;

public class AuthFragment extends Fragment implements IFragment {

    public static final String TAG = "TipTop.AuthFragment";
    /**
     * This is the search key in extractCookie, so the stored value keeps the name, for example
     * "idCookie=abc".
     */
    private static final String COOKIE_PREFIX = "idCookie=";
    private static final String CHARSET = "UTF-8";

    /**
     * The bracketed tokens are substituted with String.replace just before each request; only the
     * sign-in URL has its values URL-encoded first.
     */
    private static final String URL_CHECK_EMAIL = "http://portal.example/page/email/[email]";
    private static final String URL_CHECK_LOGIN = "http://portal.example/id/checker.json/[login]?callback=";
    private static final String URL_AUTH = "http://id.portal.example/users?action=authenticate&login=[login]&password=[password]";
    private static final String URL_REGISTER = "http://portal.example/page/register";

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * This request code is passed to the Play Services error dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * The GCM registration id is appended directly after "device=".
     */
    private static final String URL_REGISTER_DEVICE = "http://app.portal.example/api?action=register&device=";

    private TipTopApplication app;
    /**
     * This comes from the fragment arguments; success() uses it to choose between popping back to
     * the previous screen and opening the profile.
     */
    private boolean hasReturn;
    private ActionType actionType = ActionType.SIGN_IN;
    private Button mBtnReg;
    private Button mBtnSubmit;
    private EditText mEmail;
    private EditText mLogin;
    private EditText mPass;
    private EditText mPass2;
    private ProgressBar mProgressBar;
    /**
     * The handler is created with the fragment on the UI thread, so Runnables posted from worker
     * threads run there and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * The sign-up worker thread writes this before posting afterSignUp, which reads it.
     */
    private RegError error = RegError.NO;
    /**
     * Null after an attempt means no idCookie entry was found; worker threads set it and the
     * posted Runnables read it.
     */
    private String cookie;
    /**
     * The nick must be 2 to 40 characters, all Cyrillic or all Latin letters plus digits, dot,
     * underscore, hyphen or caret. For example, "Ivan_1" matches, while "a" (too short) and a nick
     * that mixes the two alphabets do not.
     */
    private static final Pattern NICK_PATTERN = Pattern.compile(
            "^([А-Яа-я0-9\\._\\-^]){2,40}$|^([A-Za-z0-9\\._\\-^]){2,40}$",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "([_A-Za-z0-9-]+)(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})",
            Pattern.CASE_INSENSITIVE);

    /**
     * This list is recreated on every sign-up submit before the validators run, because each
     * validator appends its message to it.
     */
    private List<String> errors;

    /**
     * In the no-error case, a null cookie means the registration POST did not leave a session
     * cookie behind.
     */
    private Runnable afterSignUp = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setVisibility(ProgressBar.GONE);
            if (error == RegError.NO) {
                if (cookie == null) {
                    toast("Не удалось зарегистрироваться");
                } else {
                    success();
                }
            } else if (error == RegError.EMAIL) {
                toast("E-mail занят");
            } else if (error == RegError.NICK) {
                toast("Ник занят");
            }
        }
    };

    /**
     * The sign-in result depends only on whether a session cookie was found; no server response
     * text is examined.
     */
    private Runnable afterSignIn = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setVisibility(ProgressBar.GONE);
            if (cookie == null) {
                toast("Не удалось авторизоваться");
            } else {
                success();
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.auth_submit:
                    authSubmit();
                    break;
                case R.id.auth_reg:
                    authReg();
                    break;
            }
        }
    };

    /**
     * The flag is stored in the arguments so that it survives the fragment being recreated by the
     * system.
     */
    public static AuthFragment newInstance(boolean hasReturn) {
        AuthFragment fragment = new AuthFragment();
        Bundle args = new Bundle();
        args.putBoolean("hasReturn", hasReturn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps actionType, cookie and error across configuration changes;
        // onCreateView still rebinds every view field.
        setRetainInstance(true);

        // This requires the fragment to be created through newInstance, which sets this argument.
        hasReturn = getArguments().getBoolean("hasReturn");
        app = (TipTopApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_auth, container, false);

        mEmail = (EditText) v.findViewById(R.id.auth_email);
        mLogin = (EditText) v.findViewById(R.id.auth_login);
        mPass = (EditText) v.findViewById(R.id.auth_pass);
        mPass2 = (EditText) v.findViewById(R.id.auth_pass2);
        mBtnReg = (Button) v.findViewById(R.id.auth_reg);
        mBtnSubmit = (Button) v.findViewById(R.id.auth_submit);
        mProgressBar = (ProgressBar) v.findViewById(R.id.auth_progress);

        mEmail.setTypeface(app.getFontLight());
        mLogin.setTypeface(app.getFontLight());
        mPass.setTypeface(app.getFontLight());
        mPass2.setTypeface(app.getFontLight());
        mBtnReg.setTypeface(app.getFontLight());
        mBtnSubmit.setTypeface(app.getFontLight());

        mBtnReg.setOnClickListener(clickListener);
        mBtnSubmit.setOnClickListener(clickListener);

        return v;
    }

    /**
     * Toggles the mode. Sign-up shows the e-mail and confirmation fields and gives the password
     * keyboard a Next action; sign-in hides them and restores Send.
     */
    private void authReg() {
        if (actionType.equals(ActionType.SIGN_IN)) {
            actionType = ActionType.SIGN_UP;
            mBtnReg.setText("Авторизация");
            mPass.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mEmail.setVisibility(View.VISIBLE);
            mPass2.setVisibility(View.VISIBLE);
        } else {
            actionType = ActionType.SIGN_IN;
            mBtnReg.setText("Регистрация");
            mPass.setImeOptions(EditorInfo.IME_ACTION_SEND);
            mEmail.setVisibility(View.GONE);
            mPass2.setVisibility(View.GONE);
        }
    }

    /**
     * Login and password are checked first because both modes need them; e-mail and confirmation
     * are required only in sign-up mode.
     */
    private void authSubmit() {
        final String email = mEmail.getText().toString().trim();
        final String login = mLogin.getText().toString().trim();
        final String pass = mPass.getText().toString().trim();
        final String pass2 = mPass2.getText().toString().trim();

        if (login.length() == 0 || pass.length() == 0) {
            toast("Пустые поля");
        } else if (actionType == ActionType.SIGN_IN) {
            mProgressBar.setVisibility(ProgressBar.VISIBLE);
            signIn(login, pass);
        } else if (email.length() == 0 || pass2.length() == 0) {
            toast("Пустые поля");
        } else {
            errors = new ArrayList<String>();

            // All three validators always run, so every problem is reported at once instead of
            // stopping at the first.
            validateEmail(email);
            validateLogin(login);
            validatePassword(pass, pass2);

            if (errors.size() == 0) {
                mProgressBar.setVisibility(ProgressBar.VISIBLE);
                signUp(email, login, pass, pass2);
            } else {
                StringBuilder errorsMsg = new StringBuilder();
                for (int i = 0; i < errors.size(); i++) {
                    if (i > 0) {
                        errorsMsg.append("\n");
                    }
                    // This produces a numbered list, for example "1. Неправильный e-mail\n2.
                    // Пароли не совпадают".
                    errorsMsg.append(i + 1).append(". ").append(errors.get(i));
                }
                toast(errorsMsg.toString());
            }
        }
    }

    /**
     * Both availability checks finish before anything is posted. When both the e-mail and the nick
     * are taken, the e-mail error wins, and only one toast is shown.
     */
    private void signUp(final String email, final String login, final String pass, final String pass2) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean isEmailFree = !isExistEmail(email);
                final boolean isNickFree = !isExistNick(login);

                if (isEmailFree && isNickFree) {
                    error = RegError.NO;

                    Map<String, String> params = new HashMap<String, String>(6);
                    params.put("email", email);
                    params.put("nick", login);
                    params.put("password1", pass);
                    params.put("password2", pass2);
                    params.put("accept", "on");
                    // The server receives a daily-changing hash of the submitted credentials
                    // alongside the form fields.
                    params.put("key", registrationKey(email, login, pass));

                    final CookieManager cookieManager = CookieManager.getInstance();
                    // Clearing the cookies first stops a leftover idCookie from an earlier session
                    // from being read as the result of this request.
                    cookieManager.removeAllCookie();

                    UrlUtil.sendPostMultiPartRequest(URL_REGISTER, params, null);

                    cookie = extractCookie(COOKIE_PREFIX, cookieManager.getCookie("http://portal.example"));
                } else {
                    if (!isEmailFree) {
                        error = RegError.EMAIL;
                    } else {
                        error = RegError.NICK;
                    }
                }
                // Posting hands the result to the UI thread; afterSignUp must not run on this
                // worker thread because it touches views.
                handler.post(afterSignUp);
            }
        }).start();
    }

    private void signIn(final String login, final String pass) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();

                try {
                    // Login and password are URL-encoded because they go into the query string.
                    String url = URL_AUTH
                            .replace("[login]", URLEncoder.encode(login, CHARSET))
                            .replace("[password]", URLEncoder.encode(pass, CHARSET));
                    UrlUtil.sendGetRequest(url);
                } catch (UnsupportedEncodingException e) {
                    // If encoding fails, no request is sent, and the cookie lookup below runs
                    // without a request having been made.
                    e.printStackTrace();
                }

                cookie = extractCookie(COOKIE_PREFIX, cookieManager.getCookie("http://portal.example"));

                handler.post(afterSignIn);
            }
        }).start();
    }

    /**
     * The order matters: the user is filled from the cookie and saved before GCM registration and
     * navigation, and initMenu runs in both branches.
     */
    private void success() {
        app.getCurrentUser().setValues(cookie);
        app.saveUser();
        registerGcm();
        if (hasReturn) {
            getFragmentManager().popBackStack();
        } else {
            Fragment fragment = ProfileFragment.newInstance(app.getCurrentUser().getLogin());
            ((MainActivity) getActivity()).replaceFragment(fragment, false);
            // All back stack entries are popped so the user cannot navigate back to the login form
            // after the profile replaces it.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        ((MainActivity) getActivity()).initMenu();
    }

    private void toast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * At most one message is reported. For example, "abc"/"xyz" gives only the length error, and
     * the mismatch check runs only once the password has 6 or more characters.
     */
    private boolean validatePassword(String pass, String pass2) {
        boolean result = true;
        if (pass.length() < 6) {
            errors.add("Пароль должен содержать не менее 6 символов");
            result = false;
        } else if (!pass.equals(pass2)) {
            errors.add("Пароли не совпадают");
            result = false;
        }
        return result;
    }

    private boolean validateLogin(String login) {
        boolean result = NICK_PATTERN.matcher(login).matches();
        if (!result) {
            errors.add("Ник содержит плохие символы или слишком короткий");
        }
        return result;
    }

    private boolean validateEmail(String email) {
        boolean result = EMAIL_PATTERN.matcher(email).matches();

        if (!result) {
            errors.add("Неправильный e-mail");
        }
        return result;
    }

    // Returns the "name=value" part of the named cookie, or null if absent
    private String extractCookie(String name, String cookies) {
        String result = null;
        if (cookies != null) {
            // For example, with cookies "a=1; idCookie=xyz; b=2", the text from the match onward
            // is "idCookie=xyz; b=2", which is then cut at the first ';' to give "idCookie=xyz".
            int pos = cookies.indexOf(name);
            if (pos != -1) {
                String cookie = cookies.substring(pos);
                if (cookie != null) {
                    int end = cookie.indexOf(";");
                    String value;
                    if (end == -1) {
                        value = cookie;
                    } else {
                        value = cookie.substring(0, end);
                    }
                    if (value != null) {
                        result = value;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only a response body of exactly "true" counts as taken; any other body treats the e-mail as
     * free.
     */
    private boolean isExistEmail(String email) {
        return UrlUtil.sendGetRequest(URL_CHECK_EMAIL.replace("[email]", email)).equals("true");
    }

    /**
     * Any response containing "exist" counts as taken.
     */
    private boolean isExistNick(String nick) {
        return UrlUtil.sendGetRequest(URL_CHECK_LOGIN.replace("[login]", nick)).contains("exist");
    }

    // Registration key: SHA-1 of salt, credentials and the current day of year
    private String registrationKey(final String email, final String nick, final String password) {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_YEAR (1 to 366 in the device's time zone) is appended, so the same credentials
        // hash differently on different days.
        return CheckSum.getHashSHA1("YOUR_REGISTRATION_SALT" + email + nick + password + calendar.get(Calendar.DAY_OF_YEAR));
    }

    @Override
    public String getTitle() {
        return "Авторизация/Регистрация";
    }

    private enum ActionType {
        SIGN_IN, SIGN_UP
    }

    /**
     * signUp sets NO, EMAIL or NICK; afterSignUp shows a message for each of these three.
     */
    enum RegError {
        NO, EMAIL, NICK, UNKNOWN
    }

    /**
     * An empty stored registration id means the device is not yet registered, so registration runs
     * only once until that id is set.
     */
    private void registerGcm() {
        if (checkPlayServices()) {
            if (app.getGcmRegId().length() == 0) {
                registerGcmInBackground();
            }
        }
    }

    /**
     * For recoverable errors, the resolution dialog is shown, but false is still returned, so
     * registration is skipped on this attempt.
     */
    private boolean checkPlayServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        final boolean result = resultCode == ConnectionResult.SUCCESS;

        if (!result) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        }
        return result;
    }

    /**
     * gcm.register blocks, so it runs on its own thread. On IOException the id stays empty, which
     * lets the next successful login try again.
     */
    private void registerGcmInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);
                try {
                    final String regId = gcm.register(SENDER_ID);

                    app.setGcmRegId(regId);
                    UrlUtil.sendGetRequest(URL_REGISTER_DEVICE + regId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
