/*
 * Hosts every screen as a fragment stacked in one container, under a custom header and a side
 * drawer menu. onCreate connects the header buttons to one click listener, builds the drawer from
 * the login state, starts location updates, and starts two worker threads: one loads promotions,
 * the other compares database versions. Each thread posts a Runnable through the Handler so its
 * result is applied on the UI thread. Whenever the back stack changes, the top fragment's title
 * decides whether the header shows the back button or the menu button. Location fixes are stored
 * in the application and pushed to whichever company list or company screen is visible.
 */
package ru.rallevel.tiptop.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.adapters.MenuAdapter;
import ru.rallevel.tiptop.fragments.AuthFragment;
import ru.rallevel.tiptop.fragments.CategoriesFragment;
import ru.rallevel.tiptop.fragments.CompaniesFragment;
import ru.rallevel.tiptop.fragments.CompanyFragment;
import ru.rallevel.tiptop.fragments.IFragment;
import ru.rallevel.tiptop.fragments.MapFragment;
import ru.rallevel.tiptop.fragments.ProfileFragment;
import ru.rallevel.tiptop.fragments.SettingsFragment;
import ru.rallevel.tiptop.models.Action;
import ru.rallevel.tiptop.models.TipTopDb;

public class MainActivity extends FragmentActivity implements
        DrawerLayout.DrawerListener,
        LocationListener {

    private static final String TAG = "TipTop.MainActivity";

    private DrawerLayout mDrawerLayout;
    private LinearLayout mLayout;
    private ListView mDrawerList;
    private ImageButton mBtnBack, mBtnMenu;
    private ImageButton mBtnCheckIn;
    private Button mBtnUpdate;
    private TextView mTitle;
    private View mShadow;

    /**
     * Written by the update-check thread and read by afterCheckUpdate, which the handler post runs
     * afterwards on the UI thread.
     */
    private boolean hasUpdate;

    /**
     * The menu labels double as item identifiers: selectMenuItem compares the tapped label with
     * these strings.
     */
    private static final String MENU_SIGN_IN = "Войти";
    private static final String MENU_SEARCH = "Поиск предприятий";
    private static final String MENU_MAP = "Карта";
    private static final String MENU_ACTIONS = "Акции";
    private static final String MENU_SETTINGS = "Настройки";
    private static final String MENU_CHECK_INS = "Мои чекины";

    /**
     * Request codes for onActivityResult. REQUEST_UPDATE is sent with UpdateActivity.
     * REQUEST_SETTINGS makes the menu rebuild whatever the result code.
     */
    private static final int REQUEST_SETTINGS = 0;
    private static final int REQUEST_UPDATE = 1;

    /**
     * Drawer entries in display order, so a drawer position indexes straight into this list.
     */
    private ArrayList<String> menuItems = new ArrayList<String>();

    private TipTopApplication app;

    /**
     * Created while the activity is constructed on the main thread, so any Runnable posted to it
     * runs on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        app = (TipTopApplication) getApplication();

        mBtnMenu = (ImageButton) findViewById(R.id.header_menu);
        mBtnBack = (ImageButton) findViewById(R.id.header_back);
        mBtnCheckIn = (ImageButton) findViewById(R.id.header_checkin);
        mBtnUpdate = (Button) findViewById(R.id.main_upd_btn);
        mTitle = (TextView) findViewById(R.id.header_title);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLayout = (LinearLayout) findViewById(R.id.main_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_left);
        mShadow = findViewById(R.id.shadow);

        mTitle.setTypeface(app.getFontRegular());

        mBtnBack.setOnClickListener(clickListener);
        mBtnMenu.setOnClickListener(clickListener);
        mBtnUpdate.setOnClickListener(clickListener);
        mBtnCheckIn.setOnClickListener(clickListener);

        initMenu();

        // Location updates and the update check run on every creation: the old instance stops its
        // location updates in onDestroy, and the update button's visibility is not saved.
        initGps();
        tCheckUpdate();
        // Runs only on first creation. After recreation, the fragment manager restores the stack
        // itself, and the promotions are not loaded again.
        if (savedInstanceState == null) {
            tLoadActions();
            Fragment fragment = CategoriesFragment.newInstance(-1);
            replaceFragment(fragment, false);
        }
        // Sets the header for whatever fragment is on top now, including one the fragment manager
        // restored after recreation.
        headerChangeCheck();

        // Keeps the header in step with every push and pop, including pops done by the back
        // button.
        this.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                headerChangeCheck();
            }
        });

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("notify")) {
                Toast.makeText(this, extras.getString("notify"), Toast.LENGTH_LONG).show();
                // The extra is removed so the toast is not shown again if the activity is
                // recreated with the same intent.
                getIntent().removeExtra("notify");
            }
        }

    }


    /**
     * Rebuilds the list from scratch on every call. Logged out, it holds 5 entries: sign in,
     * promotions, search, map and settings. Logged in, the login replaces "sign in" and "my
     * check-ins" is added before settings, for 6 entries. A new adapter is set each time, so the
     * drawer always shows the current list.
     */
    public void initMenu() {
        menuItems.clear();
        if (app.getCurrentUser().isAuth()) {
            menuItems.add(app.getCurrentUser().getLogin());
        } else {
            menuItems.add(MENU_SIGN_IN);
        }
        menuItems.add(MENU_ACTIONS);
        menuItems.add(MENU_SEARCH);
        menuItems.add(MENU_MAP);
        if (app.getCurrentUser().isAuth()) {
            menuItems.add(MENU_CHECK_INS);
        }
        menuItems.add(MENU_SETTINGS);

        mDrawerLayout.setDrawerListener(this);
        mDrawerList.setAdapter(new MenuAdapter(this, menuItems, app.getFontLight()));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectMenuItem(position);
            }
        });
    }

    public void headerChangeCheck() {
        // Every fragment placed in R.id.fragment must implement IFragment for this cast to work.
        // The lookup returns the most recently added fragment in that container.
        IFragment fragment = (IFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null) {
            String title = fragment.getTitle();
            // The main screen is recognised only by its title matching the app name. On that
            // screen the menu button is shown in place of back.
            headerChange(title, title.equals(getString(R.string.app_name)));
        }
    }

    public void headerChange(String title, boolean isMain) {

        mTitle.setText(title);

        if (isMain) {
            mBtnBack.setVisibility(View.GONE);
            mBtnMenu.setVisibility(View.VISIBLE);
        } else {
            mBtnBack.setVisibility(View.VISIBLE);
            mBtnMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the company list only when a CompaniesFragment is found by its class-name tag and
     * is currently visible.
     */
    private Runnable afterLoadActions = new Runnable() {
        @Override
        public void run() {
            Log.d(app.getLogTag(), "afterLoadActions");
            CompaniesFragment fragment = (CompaniesFragment) getSupportFragmentManager()
                    .findFragmentByTag(CompaniesFragment.class.getName());
            if (fragment != null && fragment.isVisible()) {
                fragment.updateList();
            }
        }
    };

    private Runnable afterCheckUpdate = new Runnable() {
        @Override
        public void run() {
            Log.d(app.getLogTag(), "afterCheckUpdate");
            // Only ever shows the button. Hiding it happens in onActivityResult after a successful
            // update.
            if (hasUpdate) {
                mBtnUpdate.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Loads promotions on a plain thread, stores them in the application from that thread, then
     * hands the list refresh to the UI thread.
     */
    private void tLoadActions() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(app.getLogTag(), "tLoadActions");
                app.setActions(Action.loadActions());
                handler.post(afterLoadActions);
            }
        }).start();

    }

    private void tCheckUpdate() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(app.getLogTag(), "tCheckUpdate");
                hasUpdate = false;

                // With no stored local version there is nothing to compare, so hasUpdate stays
                // false. Example: local "3" and server first value "4" gives hasUpdate true and
                // the button appears. Equal values, or a null pair from the server call, leave it
                // false.
                if (app.getDbVersion().length() > 0) {

                    Pair<String, String> pair = TipTopDb.getVersion();
                    if (pair != null) {

                        if (!app.getDbVersion().equals(pair.first)) {
                            hasUpdate = true;
                        }
                    }
                }
                // Posted in every case, so afterCheckUpdate always runs once per check.
                handler.post(afterCheckUpdate);
            }
        }).start();
    }

    private void selectMenuItem(int position) {
        Fragment fragment;
        String name = menuItems.get(position);
        // The login is checked first, so a login that happens to equal one of the menu labels
        // would open the profile instead.
        if (name.equals(app.getCurrentUser().getLogin())) {

            fragment = ProfileFragment.newInstance(app.getCurrentUser().getLogin());
            replaceFragment(fragment);

        } else if (name.equals(MENU_SIGN_IN)) {
            fragment = AuthFragment.newInstance(false);
            replaceFragment(fragment);

        } else if (name.equals(MENU_ACTIONS)) {
            fragment = CompaniesFragment.newInstance(null, CompaniesFragment.CODE_ACTIONS);
            replaceFragment(fragment);
        } else if (name.equals(MENU_SEARCH)) {
            fragment = CategoriesFragment.newInstance(-1);
            replaceFragment(fragment);
        } else if (name.equals(MENU_MAP)) {
            fragment = new MapFragment();
            replaceFragment(fragment);
        } else if (name.equals(MENU_CHECK_INS)) {
            fragment = CompaniesFragment.newInstance(null, CompaniesFragment.CODE_CHECK_INS);
            replaceFragment(fragment);
        } else if (name.equals(MENU_SETTINGS)) {
            fragment = new SettingsFragment();
            replaceFragment(fragment);
        }

        // The drawer closes after every tap, even when the label matches no branch.
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    private void initGps() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // Picks the enabled provider that best fits fine accuracy. Its last known fix, which may
        // be null, seeds the application's location. Updates are requested with no minimum time
        // and a 5-metre minimum distance.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            app.setLocation(locationManager.getLastKnownLocation(provider));
            locationManager.requestLocationUpdates(provider, 0, 5, this);
        } else {
            // With no enabled provider, the listener is still registered on GPS so fixes arrive
            // once it is turned on.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5, this);
        }
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Fragment fragment;
            switch (view.getId()) {
                case R.id.main_upd_btn:
                    startActivityForResult(new Intent(getBaseContext(), UpdateActivity.class), REQUEST_UPDATE);
                    break;
                case R.id.header_menu:
                    mDrawerLayout.openDrawer(mDrawerList);
                    break;
                case R.id.header_back:
                    onBackPressed();
                    break;
                case R.id.header_checkin:
                    // A nearby-companies list needs a stored location. Without one, only a toast
                    // is shown.
                    if (app.hasGps()) {
                        fragment = CompaniesFragment.newInstance(null, CompaniesFragment.CODE_NEAR_COMPANIES);
                        replaceFragment(fragment);
                    } else {
                        Toast.makeText(getBaseContext(), "Невозможно определить ваше местоположение",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void shadow(int visible) {
        mShadow.setVisibility(visible);
    }

    public void replaceFragment(Fragment fragment) {
        replaceFragment(fragment, true);
    }

    /**
     * Uses add, not replace, so earlier fragments stay in the container beneath the new one. The
     * class name serves as both the tag and the back-stack name, which is how afterLoadActions and
     * onLocationChanged find fragments. Pass false only for the root screen, so back can never pop
     * it.
     */
    public void replaceFragment(Fragment fragment, boolean addBackStack) {
        String tag = fragment.getClass().getName();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment, fragment, tag);
        if (addBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
        // Clearing focus after the swap keeps a field on the covered screen from holding focus.
        View vFocus = this.getCurrentFocus();
        if (vFocus != null) {
            vFocus.clearFocus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_UPDATE) {

            if (resultCode == RESULT_OK) {
                mBtnUpdate.setVisibility(View.GONE);
            }

        } else if (requestCode == REQUEST_SETTINGS) {
            initMenu();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onDrawerSlide(View view, float v) {

    }

    @Override
    public void onDrawerOpened(View view) {

    }

    @Override
    public void onDrawerClosed(View view) {

    }

    @Override
    public void onDrawerStateChanged(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // The fix is stored first. A visible company list then recomputes all distances and
        // refreshes. Failing that, a visible single-company screen updates its one distance.
        if (location != null) {
            app.setLocation(location);

            CompaniesFragment fragment = (CompaniesFragment) getSupportFragmentManager()
                    .findFragmentByTag(CompaniesFragment.class.getName());
            if (fragment != null && fragment.isVisible()) {
                fragment.setDistances();
                fragment.updateList();
            } else {
                CompanyFragment companyFragment = (CompanyFragment) getSupportFragmentManager()
                        .findFragmentByTag(CompanyFragment.class.getName());
                if (companyFragment != null && companyFragment.isVisible()) {
                    companyFragment.setDistance();
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


}
