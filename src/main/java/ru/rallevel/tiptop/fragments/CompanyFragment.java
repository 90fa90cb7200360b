/*
 * Shows one company's details screen. onCreate loads the Company by the id in the arguments, and
 * onCreateView binds the views and calls show(), which fills the basic fields and starts two
 * background loads. tLoadReviews fetches a page of reviews. tLoadAttributes fetches rating,
 * photos, check-ins, mayor and rating parameters. Each worker thread posts a Runnable through the
 * shared handler, so showReviews or showAttributes update views on the handler's thread. Fields
 * such as reviews, page, images and the loading flags are shared between those threads and the UI,
 * and they outlive view rebuilds because the instance is retained.
 */
package ru.rallevel.tiptop.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.activities.ImageViewerActivity;
import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.adapters.ImageAdapter;
import ru.rallevel.tiptop.dialogs.Chooser;
import ru.rallevel.tiptop.models.Action;
import ru.rallevel.tiptop.models.Company;
import ru.rallevel.tiptop.models.Review;
import ru.rallevel.tiptop.models.User;
import ru.rallevel.tiptop.utils.UrlUtil;
import ru.rallevel.tiptop.views.ScrollViewExtended;
import ru.rallevel.tiptop.views.ScrollViewListener;

public class CompanyFragment extends Fragment implements IFragment
{
    public static final String TAG = "TipTop.CompanyFragment";
    /**
     * Photo base URLs, chosen by each photo's type in tLoadAttributes: type 1 uses this one and
     * type 0 the catalog base on the next line.
     */
    private static final String URL_PHOTO_TIPTOP   = "http://app.example/upload/";
    private static final String URL_PHOTO_CATALOG  = "http://images.example/images/photo/";
    /**
     * The company id is appended directly to these query URLs. The companies reply is parsed in
     * tLoadAttributes and the check-in reply's messages in checkin.
     */
    private static final String URL_COMPANIES      = "http://app.example/api?action=companies&ids=";
    private static final String URL_ADD_CHECK_IN   = "http://app.example/api?action=add_checkin&v=2&company=";
    /**
     * Maximum check-in distance, compared with the rounded metre value that setDistance stores
     * from Location.distanceTo; it is also put into the out-of-range toast text.
     */
    private static final int DISTANCE_FOR_CHECK_IN = 500;
    private TipTopApplication app;
    /**
     * Null when the argument id was 0 or Company.getById found nothing; onCreateView then skips
     * show() and only shows a toast.
     */
    private Company
        company;
    /**
     * Holds every page fetched so far: the worker thread appends to it and showReviews redraws the
     * whole list from it.
     */
    private List<Review>
        reviews       = new ArrayList<>();
    /**
     * Zero-based page index passed to Review.getList, incremented before each scroll-triggered
     * load.
     */
    private int
        page          = 0;
    private LinearLayout
        mReviewsList,
        mCheckinsWrapper,
        mMayorWrapper;
    private ScrollViewExtended
        mCompanyWrapper;
    private Gallery
        mGallery;
    private TextView
        mName,
        mDesc,
        mAction,
        mAddress,
        mPhone,
        mWorkTime,
        mMapLink,
        mDistance,
        mReviewsCount,
        mRatingText;
    private Button
        mBtnReview,
        mBtnCheckin;
    private ProgressBar
        mReviewsProgress;
    private RatingBar
        mRating;
    /**
     * Loading blocks a second request while one is running. Loaded gates the scroll trigger and
     * tells show() to redraw the retained list instead of fetching again.
     */
    private boolean
        isReviewsLoaded   = false,
        isReviewsLoading  = false;
    /**
     * Created with the fragment, so posted runnables run on that thread's looper; worker threads
     * use it to hand results back to view code.
     */
    private Handler
        handler           = new Handler();
    /**
     * Posted after a page arrives. It clears the loading state, redraws and hides the spinner,
     * which lets the scroll listener request the next page.
     */
    private Runnable afterLoadReviews = new Runnable()
    {
        @Override
        public void run()
        {
            isReviewsLoaded = true;
            isReviewsLoading = false;
            showReviews();
            mReviewsProgress.setVisibility(View.GONE);
        }
    };
    /**
     * Posted both by the worker in tLoadAttributes and directly from show() when the rating data
     * is already on the company.
     */
    private Runnable afterLoadAttributes = new Runnable()
    {
        @Override
        public void run()
        {
            showAttributes();
        }
    };
    /**
     * Full photo URLs, null until a load finds photosCount above zero; handed to the gallery
     * adapter and to the image viewer.
     */
    private ArrayList<String>
        images;
    /**
     * Nicks of recent visitors, read with getString. Set only when checkinsTotalCount is above
     * zero, and that total may exceed this array's length.
     */
    private JSONArray
        checkins;
    private int
        checkinsTotalCount,
        mayorCheckinsCount;
    private String
        mayorNick;
    private MainActivity
        mActivity;
    /**
     * Maps rating parameter id to name from the companies reply. Stays null when the array is
     * empty, and is stored in the application before the add-review screen opens.
     */
    private Map<Integer, String>
        params;
    /**
     * Shared by the fixed views, by each check-in avatar and by every review layout built in
     * showReviews, so it tells callers apart by tag first and by view id second.
     */
    private View.OnClickListener
        clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // views tagged with a nick open that user's profile
                if (view.getTag() != null && !String.valueOf(view.getTag()).equals("null"))
                {
                    mActivity.replaceFragment(ProfileFragment.newInstance(String.valueOf(view.getTag())));
                }
                else
                {
                    switch (view.getId())
                    {
                        case R.id.company_reviews_btn:
                            if (app.getCurrentUser().isAuth())
                            {
                                // Params exist only after tLoadAttributes found parameters;
                                // otherwise the application keeps the null value set in onCreate.
                                if (params != null && params.size() > 0)
                                {
                                    app.setRatingParams(params);
                                }
                                // The add-review screen receives only the id; rating parameters
                                // reach it through the application.
                                ReviewAddFragment addReviewFragment = ReviewAddFragment.newInstance(company.getCompanyId());
                                mActivity.replaceFragment(addReviewFragment);
                            }
                            else
                            {
                                // Users who are not authenticated are sent to the sign-in screen
                                // instead.
                                AuthFragment authFragment = AuthFragment.newInstance(true);
                                mActivity.replaceFragment(authFragment);
                            }
                            break;
                        case R.id.company_phone:
                            // Removes every character except digits, commas and plus, then splits
                            // on commas. For example "+7 (123) 45-67, 8 800" becomes ["+71234567",
                            // "8800"].
                            final String[] numbers = mPhone.getText().toString().replaceAll("[^\\d,+]*", "").split(",");
                            Chooser chooser = new Chooser("Позвонить", numbers, "Отмена", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    // The chooser's item index maps straight back into numbers;
                                    // ACTION_DIAL opens the dialer with the number filled in and
                                    // does not place the call.
                                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers[i])));
                                }
                            });
                            chooser.show(getFragmentManager(), TAG);
                            break;
                        case R.id.company_check_in_btn:
                            checkin();
                            break;
                        case R.id.company_desc:
                            // Undoes the four-line clamp set in show(): unlimited lines, no
                            // ellipsis and no arrow drawable.
                            mDesc.setMaxLines(Integer.MAX_VALUE);
                            mDesc.setEllipsize(null);
                            mDesc.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            break;
                        case R.id.company_mayor:
                            // Uses the nick read by tLoadAttributes; the wrapper is made visible
                            // only when that nick is non-empty.
                            mActivity.replaceFragment(ProfileFragment.newInstance(mayorNick));
                            break;
                        case R.id.review_login:
                            String nick = ((TextView)view).getText().toString();
                            // Reviews carrying the anonymous placeholder nick have no profile, so
                            // taps on them do nothing.
                            if (!"Аноним".equals(nick))
                            {
                                mActivity.replaceFragment(ProfileFragment.newInstance(nick));
                            }
                            break;
                        case R.id.company_map:
                            // Coordinates and name are passed to the map screen as fragment
                            // arguments under these keys.
                            MapFragment mapFragment = new MapFragment();
                            Bundle arguments        = new Bundle();
                            arguments.putDouble("longitude", company.getLongitude());
                            arguments.putDouble("latitude",  company.getLatitude());
                            arguments.putString("companyName", company.getName());
                            mapFragment.setArguments(arguments);
                            mActivity.replaceFragment(mapFragment);
                            break;
                    }
                }
            }
        };

    /**
     * Stores only the id; the company itself is looked up in onCreate, once the activity is
     * attached.
     */
    public static CompanyFragment newInstance(int companyId)
    {
        CompanyFragment fragment = new CompanyFragment();
        Bundle          args     = new Bundle();
        args.putInt("id", companyId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the id from an existing bundle and defaults to 0, which onCreate treats as no company.
     */
    public static CompanyFragment newInstance(Bundle bundle)
    {
        int id = bundle.getInt("id", 0);
        return newInstance(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so company, reviews, page, images
        // and the flags outlive each view hierarchy built in onCreateView.
        setRetainInstance(true);
        Log.d(TAG, "onCreate");
        // mActivity is set in onAttach, which the fragment lifecycle runs before onCreate.
        app = (TipTopApplication)mActivity.getApplication();
        // Clears rating parameters left in the application by an earlier screen; the reviews
        // button stores this company's set later.
        app.setRatingParams(null);
        int id = getArguments().getInt("id", 0);
        if (id != 0)
        {
            company = Company.getById(mActivity, id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_company, container, false);
        mCompanyWrapper  = (ScrollViewExtended)v.findViewById(R.id.company_wrapper);
        mName            = (TextView)v.findViewById(R.id.company_name);
        mPhone           = (TextView)v.findViewById(R.id.company_phone);
        mDesc            = (TextView)v.findViewById(R.id.company_desc);
        mAction          = (TextView)v.findViewById(R.id.company_action_text);
        mAddress         = (TextView)v.findViewById(R.id.company_address);
        mDistance        = (TextView)v.findViewById(R.id.company_distance);
        mWorkTime        = (TextView)v.findViewById(R.id.company_work_time);
        mBtnReview       = (Button)v.findViewById(R.id.company_reviews_btn);
        mBtnCheckin      = (Button)v.findViewById(R.id.company_check_in_btn);
        mRatingText      = (TextView)v.findViewById(R.id.company_rating_text);
        mReviewsCount    = (TextView)v.findViewById(R.id.company_reviews);
        mMapLink         = (TextView)v.findViewById(R.id.company_map);
        mGallery         = (Gallery)v.findViewById(R.id.company_gallery);
        mReviewsList     = (LinearLayout)v.findViewById(R.id.company_reviews_list);
        mCheckinsWrapper = (LinearLayout)v.findViewById(R.id.company_checkins_wrapper);
        mMayorWrapper    = (LinearLayout)v.findViewById(R.id.company_mayor);
        mReviewsProgress = (ProgressBar)v.findViewById(R.id.company_progress);
        mRating          = (RatingBar)v.findViewById(R.id.company_rating);
        // The light font is used for body text and the regular font only for the name.
        Typeface tf      = app.getFontLight();
        mName.setTypeface(app.getFontRegular());
        mPhone.setTypeface(tf);
        mDesc.setTypeface(tf);
        mAddress.setTypeface(tf);
        mDistance.setTypeface(tf);
        mWorkTime.setTypeface(tf);
        mBtnReview.setTypeface(tf);
        mBtnCheckin.setTypeface(tf);
        mRatingText.setTypeface(tf);
        mReviewsCount.setTypeface(tf);
        mMapLink.setTypeface(tf);
        mAction.setTypeface(tf);
        mPhone.setOnClickListener(clickListener);
        mDesc.setOnClickListener(clickListener);
        mMapLink.setOnClickListener(clickListener);
        mBtnReview.setOnClickListener(clickListener);
        mBtnCheckin.setOnClickListener(clickListener);
        mMayorWrapper.setOnClickListener(clickListener);
        if (company != null)
        {
            // load the next page of reviews once scrolled to the bottom
            mCompanyWrapper.setScrollViewListener(new ScrollViewListener()
            {
                @Override
                public void onScrollChanged(ScrollViewExtended scrollView, int x1, int y1, int x2, int y2)
                {
                    View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                    int diff  = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
                    // diff is 0 only when the last child's bottom meets the viewport's bottom.
                    // Example: child bottom 2400, height 1600 and scrollY 800 give 0. The next
                    // page then loads if fewer reviews are held than the company count and no load
                    // is running.
                    if (diff == 0 && reviews.size() < company.getReviewsCount() && isReviewsLoaded)
                    {
                        // Incremented before the call so Review.getList receives the next page
                        // index.
                        page++;
                        tLoadReviews();
                    }
                }
            });
            show(company);
        }
        else
        {
            Toast.makeText(mActivity, "Предприятие не найдено", Toast.LENGTH_LONG).show();
        }
        return v;
    }

    /**
     * Fills the header fields and chooses between fetching and redrawing. It runs on every view
     * creation, so it must handle data that the retained instance has already loaded.
     */
    public void show(Company company)
    {
        this.company = company;
        mName.setText(company.getName());
        // An empty description, phone, work time or address hides its view instead of showing a
        // blank line.
        if (company.getDescription().length() > 0)
        {
            mDesc.setText(Html.fromHtml(company.getDescription()));
            mDesc.setVisibility(View.VISIBLE);
        }
        else
        {
            mDesc.setVisibility(View.GONE);
        }
        // The line count is known only after layout, so the clamp waits for the first global
        // layout pass.
        ViewTreeObserver vto = mDesc.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                ViewTreeObserver obs = mDesc.getViewTreeObserver();
                // Removed on its first call, so the clamp runs once per show() and a later layout
                // pass cannot undo a tap that expanded the text.
                obs.removeGlobalOnLayoutListener(this);
                // With more than four lines the text is clamped to four, and an arrow drawable
                // marks it as expandable by tap.
                if(mDesc.getLineCount() > 4)
                {
                    mDesc.setMaxLines(4);
                    mDesc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_next_item, 0);
                }
            }
        });
        if (company.getPhone().length() > 0)
        {
            mPhone.setText(company.getPhone());
            mPhone.setVisibility(View.VISIBLE);
        }
        else
        {
            mPhone.setVisibility(View.GONE);
        }
        if (company.getWorkTime().length() > 0)
        {
            mWorkTime.setText(company.getWorkTime());
            mWorkTime.setVisibility(View.VISIBLE);
        }
        else
        {
            mWorkTime.setVisibility(View.GONE);
        }
        setDistance();
        if (company.getAddress().length() > 0)
        {
            mAddress.setText(company.getAddress());
            mAddress.setVisibility(View.VISIBLE);
        }
        else
        {
            mAddress.setVisibility(View.GONE);
        }
        // A reviews count of -1 means rating data has not been fetched yet; showAttributes
        // displays it as 0. Offline, no fetch starts and the attribute views are left as they are.
        if (company.getReviewsCount() == -1)
        {
            if (UrlUtil.isAvailableNetwork(mActivity))
            {
                tLoadAttributes(company.getCompanyId());
            }
        }
        else
        {
            // posted to the name view, so it runs once the new view is laid out and has a width
            mName.post(afterLoadAttributes);
        }
        // After a view rebuild with reviews already held, they are redrawn from memory; otherwise
        // the current page is requested.
        if (!isReviewsLoaded)
        {
            tLoadReviews();
        }
        else
        {
            showReviews();
        }
        // Actions come from the application's map keyed by company id. Two actions yield
        // <b>d1</b><br>t1<br><br><b>d2</b><br>t2: each bold description sits over its time, with a
        // blank line between actions.
        if (app.getActions() != null && app.getActions().containsKey(company.getCompanyId()))
        {
            List<Action>       actions    = app.getActions().get(company.getCompanyId());
            final StringBuilder html       = new StringBuilder();
            for (int i = 0; i < actions.size(); i++)
            {
                Action action = actions.get(i);
                if (i > 0)
                {
                    html.append("<br><br>");
                }
                html.append("<b>");
                html.append(action.getDescription());
                html.append("</b><br>");
                html.append(action.getTime());
            }
            mAction.setText(Html.fromHtml(html.toString()));
            mAction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides distance and map link when the company has no real address. With GPS, it computes the
     * distance once and shows the check-in button within range. Without GPS it changes nothing.
     */
    public void setDistance()
    {
        if (company.getAddressReal() == null)
        {
            mDistance.setVisibility(View.GONE);
            mMapLink.setVisibility(View.GONE);
        }
        else if (app.hasGps())
        {
            // Computed only when no cached human-readable distance exists and both coordinates are
            // positive; the rounded metres are stored on the company for checkin() to reuse.
            if (company.getHumanDistance() == null && company.getLatitude() > 0 && company.getLongitude() > 0)
            {
                Location location = new Location("tiptop_provider");
                location.setLatitude(company.getLatitude());
                location.setLongitude(company.getLongitude());
                company.setDistance(Math.round(app.getLocation().distanceTo(location)));
            }
            mDistance.setText(company.getHumanDistance());
            mDistance.setVisibility(View.VISIBLE);
            mMapLink.setVisibility(View.VISIBLE);
            // A distance of exactly 500 still counts; 501 leaves the button untouched.
            if (company.getDistance() <= DISTANCE_FOR_CHECK_IN)
            {
                mBtnCheckin.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts a background fetch of the current page; the guard below turns overlapping calls into
     * no-ops.
     */
    private void tLoadReviews()
    {
        Log.d(TAG, "tLoadReviews");
        // a load still running when the view is rebuilt draws the reviews itself once it ends
        if (isReviewsLoading)
        {
            return;
        }
        isReviewsLoading = true;
        // Cleared so the scroll listener cannot trigger another page request until
        // afterLoadReviews runs.
        isReviewsLoaded = false;
        mReviewsProgress.setVisibility(View.VISIBLE);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs off the main thread: results go straight into the shared list, and the view
                // update is handed to the handler.
                reviews.addAll(Review.getList(company.getCompanyId(), page));
                handler.post(afterLoadReviews);
            }
        }).start();
    }

    /**
     * Rebuilds the review rows from scratch each time, so appended pages show up without duplicate
     * rows; a review whose layout is null is skipped.
     */
    private void showReviews()
    {
        mReviewsList.removeAllViews();
        View view;
        for (Review review : reviews)
        {
            view = review.getLayout(mActivity, app.getFontLight(), false, clickListener);
            if (view != null)
            {
                mReviewsList.addView(view);
            }
        }
    }

    /**
     * Fetches the companies entry for one id on a worker thread and stores rating, photos,
     * check-ins, mayor and parameters in fields. It then posts afterLoadAttributes, even after an
     * empty reply or a JSON error.
     */
    private void tLoadAttributes(final int companyId)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String content = UrlUtil.sendGetRequest(URL_COMPANIES + companyId);
                // An empty reply skips parsing; the posted runnable then shows whatever the fields
                // already hold.
                if (content.length() > 0)
                {
                    try
                    {
                        JSONObject json = new JSONObject(content);
                        if (json.has("companies"))
                        {
                            JSONArray           companies           = json.getJSONArray("companies");
                            // Only the first element is read, since the request carries a single
                            // id.
                            JSONObject          cJsonObject         = companies.getJSONObject(0).getJSONObject("company");

                            int                 rating              = cJsonObject.getInt("rating");
                            int                 reviewsCount        = cJsonObject.getInt("reviewsCountAll");

                            int                 photosCount         = cJsonObject.getInt("photosCount");
                            if (photosCount > 0)
                            {
                                // Capacity comes from photosCount, while the loop adds one entry
                                // for each item in photosFirst.
                                images = new ArrayList<>(photosCount);
                                JSONArray photos = cJsonObject.getJSONArray("photosFirst");
                                JSONObject        photo;
                                StringBuilder     path;
                                for (int i = 0; i < photos.length(); i++)
                                {
                                    photo = photos.getJSONObject(i);
                                    path = new StringBuilder();
                                    // Type 0 gets the catalog base, type 1 the app base, and any
                                    // other type no base. Example: type 1, path "a/b" and image
                                    // "c.jpg" give the upload base followed by a/b/c.jpg.
                                    if (photo.getInt("type") == 0)
                                    {
                                        path.append(URL_PHOTO_CATALOG);
                                    }
                                    else if (photo.getInt("type") == 1)
                                    {
                                        path.append(URL_PHOTO_TIPTOP);
                                    }
                                    path.append(photo.getString("path"));
                                    path.append("/");
                                    path.append(photo.getString("image"));
                                    images.add(path.toString());
                                }
                            }

                            checkinsTotalCount     = companies.getJSONObject(0).getInt("checkinsTotalCount");

                            if (checkinsTotalCount > 0)
                            {
                                checkins = companies.getJSONObject(0).getJSONArray("checkins");
                            }

                            if (companies.getJSONObject(0).has("mayorNick"))
                            {
                                mayorNick = companies.getJSONObject(0).getString("mayorNick");
                            }

                            if (companies.getJSONObject(0).has("mayorCheckinsCount"))
                            {
                                mayorCheckinsCount = companies.getJSONObject(0).getInt("mayorCheckinsCount");
                            }

                            // The map is created only for a non-empty array; with zero entries the
                            // loop below never runs, so it never touches a null map.
                            JSONArray params = companies.getJSONObject(0).getJSONArray("parameters");
                            if (params.length() > 0)
                            {
                                CompanyFragment.this.params = new HashMap<>(params.length());
                            }
                            JSONObject param;
                            for (int i = 0; i < params.length(); i++)
                            {
                                param = params.getJSONObject(i);
                                CompanyFragment.this.params.put(param.getInt("id"), param.getString("name"));
                            }

                            // Set last, so a JSON error before this point leaves the reviews count
                            // unchanged (-1 on a first load), while earlier fields may already be
                            // filled.
                            company.setRating(rating);
                            company.setReviewsCount(reviewsCount);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Posted outside the try, so the screen updates whether or not parsing succeeded.
                handler.post(afterLoadAttributes);
            }
        }).start();
    }

    /**
     * Draws rating, review count, gallery, check-in avatars and mayor from the fields. It reads
     * mName's width to size the avatar row, which is why show() posts it to that view instead of
     * calling it directly.
     */
    private void showAttributes()
    {
        Log.d(TAG, "showAttributes");
        mRating.setRating(company.getRating());
        mRatingText.setText(company.getRatingName());
        // -1 means the count was never fetched, so it is shown as 0.
        mReviewsCount.setText(String.valueOf(company.getReviewsCount() == -1? 0 : company.getReviewsCount()));
        if (images != null && images.size() > 0)
        {
            mGallery.setAdapter(new ImageAdapter(mActivity, images, -1));
            // With two or more photos, the gallery starts on the second item.
            if (images.size() > 1)
            {
                mGallery.setSelection(1);
            }
            mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    Intent intent = new Intent(mActivity, ImageViewerActivity.class);
                    // The viewer receives the tapped index, the company name and the full URL
                    // list.
                    intent.putExtra("pos", position);
                    intent.putExtra("company", company.getName());
                    intent.putStringArrayListExtra("images", images);
                    startActivity(intent);
                }
            });
            mGallery.setVisibility(View.VISIBLE);
        }
        if (checkins != null && checkins.length() > 0)
        {
            // how many avatars fit in a row; leave room for the "more" label when needed
            int avatarsCapacity = mName.getWidth() / 86;
            // Each avatar is 80 wide plus a 6 margin, hence 86. Example: a width of 720 gives 8;
            // with 12 check-ins that drops to 6, so six avatars show and the label reads 6 more.
            if (checkinsTotalCount > avatarsCapacity)
            {
                avatarsCapacity -= 2;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(80, 80);
            layoutParams.setMargins(0, 0, 6, 0);
            LinearLayout checkinsLayout = (LinearLayout)mCheckinsWrapper.findViewById(R.id.company_checkins);
            // Stops at the array length or the capacity, whichever comes first. Each avatar is
            // tagged with its nick so clickListener opens that profile.
            for (int i = 0; i < checkins.length() && i < avatarsCapacity; i++)
            {
                try {
                   String nick = checkins.getString(i);
                   ImageView view = new ImageView(mActivity);
                   view.setTag(nick);
                   view.setOnClickListener(clickListener);
                   view.setLayoutParams(layoutParams);
                   checkinsLayout.addView(view);
                   ImageLoader.getInstance().displayImage(User.getAvatarUrl(nick, User.AvatarType.SMALL), view);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The remainder is counted from the server total, not from the array, so it can
            // include visitors absent from checkins.
            if (checkinsTotalCount - avatarsCapacity > 0)
            {
                TextView count = new TextView(mActivity);
                count.setHeight(80);
                // This tag is never read by clickListener; the label has its own listener, which
                // opens the full check-in list instead of a profile.
                count.setTag("count");
                count.setGravity(Gravity.CENTER_VERTICAL);
                count.setTypeface(app.getFontLight());
                count.setTextColor(getResources().getColor(R.color.blue));
                count.setText("и еще " + String.valueOf(checkinsTotalCount - avatarsCapacity));
                count.setPadding(20, 0, 10, 0);
                count.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        mActivity.replaceFragment(CheckinsFragment.newInstance(company.getCompanyId()));
                    }
                });
                checkinsLayout.addView(count);
            }
            mCheckinsWrapper.setVisibility(View.VISIBLE);
        }
        else
        {
            mCheckinsWrapper.setVisibility(View.GONE);
        }

        if (mayorNick != null && mayorNick.length() > 0)
        {
            ImageView imageView = (ImageView)mMayorWrapper.findViewById(R.id.mayor_avatar);
            ImageLoader.getInstance().displayImage(User.getAvatarUrl(mayorNick, User.AvatarType.SMALL), imageView);

            TextView textView = (TextView)mMayorWrapper.findViewById(R.id.mayor_nick);
            textView.setText(mayorNick);
            textView.setTypeface(app.getFontLight());

            TextView textViewCheckins = (TextView)mMayorWrapper.findViewById(R.id.mayor_checkins);
            textViewCheckins.setText(mayorCheckinsCount + " " + getHumanWordCheckins(mayorCheckinsCount) + " за 30 дней");

            mMayorWrapper.setVisibility(View.VISIBLE);
        }
        else
        {
            mMayorWrapper.setVisibility(View.GONE);
        }

    }

    /**
     * Picks the noun form from the last digits. A last digit of 1, except 11, gives the first form
     * (1, 21). A last digit of 2 to 4 outside 10 to 20 gives the second (2, 22, 34). Everything
     * else, including 11, 12, 14 and 5, gives the third.
     */
    private String getHumanWordCheckins(int count)
    {
        int lastDigit = count % 10;
        if (lastDigit == 1 && count % 100 != 11)
        {
            return "чекин";
        }
        return lastDigit > 1 && lastDigit < 5 && (count % 100 < 10 || count % 100 > 20)? "чекина" : "чекинов";
    }

    /**
     * Checks the stored distance again and disables the button while the request runs. The
     * server's messages then appear in a full-screen popup, or in a toast if the popup layout does
     * not inflate, and the button is enabled again in both cases.
     */
    public void checkin()
    {
        if (company.getDistance() <= DISTANCE_FOR_CHECK_IN)
        {
            mBtnCheckin.setEnabled(false);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    final List<String> messages = new ArrayList<>();
                    String content = UrlUtil.sendGetRequest(URL_ADD_CHECK_IN + company.getCompanyId());
                    if (content.length() > 0)
                    {
                        try
                        {
                            // A JSON error keeps any messages read before it; an error at the top
                            // level leaves the list empty and the popup shows no text.
                            JSONArray messagesJson = new JSONObject(content).getJSONArray("messages");
                            for (int i = 0; i < messagesJson.length(); i++)
                            {
                                messages.add(messagesJson.getString(i));
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // An empty reply becomes the generic server error string.
                        messages.add(getString(R.string.server_error));
                    }
                    // A read-only view of the list is handed to the UI runnable, which runs on the
                    // handler's thread.
                    final List<String> unModifyMessages = Collections.unmodifiableList(messages);
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout popupWrapper = (LinearLayout)inflater.inflate(R.layout.popup, null);
                            if (popupWrapper != null)
                            {
                                TextView message;
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.setMargins(10, 10, 10, 10);
                                for (String msg : unModifyMessages)
                                {
                                    message = new TextView(mActivity);
                                    message.setText(msg);
                                    message.setLayoutParams(layoutParams);
                                    message.setGravity(Gravity.CENTER);
                                    message.setTextColor(getResources().getColor(R.color.black));
                                    message.setBackgroundResource(R.color.yellow);
                                    message.setTextSize(18);
                                    message.setPadding(20, 20, 20, 20);
                                    message.setTypeface(app.getFontLight());
                                    popupWrapper.addView(message);
                                }
                                // The shadow is shown before the popup and hidden again on
                                // dismiss, so the two stay paired.
                                mActivity.shadow(View.VISIBLE);
                                final PopupWindow popup = new PopupWindow(popupWrapper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                popup.setAnimationStyle(R.style.popupAnimation);
                                // Tapping anywhere in the full-screen wrapper dismisses the popup.
                                popupWrapper.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        popup.dismiss();
                                        mActivity.shadow(View.GONE);
                                    }
                                });
                                popup.showAtLocation(popupWrapper, Gravity.CENTER, 0, 0);
                            }
                            else
                            {
                                // Joins the messages with newlines, so ["a", "b"] shows a and b on
                                // separate lines.
                                StringBuilder messages = new StringBuilder();
                                for (int i = 0; i < unModifyMessages.size(); i++)
                                {
                                    if (i > 0)
                                    {
                                        messages.append("\n");
                                    }
                                    messages.append(unModifyMessages.get(i));
                                }
                                Toast.makeText(mActivity, messages.toString(), Toast.LENGTH_LONG).show();
                            }
                            // Re-enabled after either the popup or the toast.
                            mBtnCheckin.setEnabled(true);
                        }
                    });
                }
            }).start();
        }
        else
        {
            // Out of range: the [distance] placeholder in the string resource is replaced with
            // 500.
            Toast.makeText(mActivity, getString(R.string.check_in_distance).replace("[distance]", String.valueOf(DISTANCE_FOR_CHECK_IN)), Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be a MainActivity, as onCreate, the click handling and checkin all call
        // its methods.
        mActivity = (MainActivity)activity;
	}

	@Override
	public String getTitle()
    {
        String title;
		// Falls back to a generic label when no company was found.
		if (company != null)
        {
            title = company.getName();
        }
        else
        {
            title = "Предприятие";
        }
        return title;
	}
}
