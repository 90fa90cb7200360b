/*
 * Shows one user's profile. On creation a background thread fetches the profile JSON for the nick
 * given to newInstance, then posts afterLoadUser to the handler. afterLoadUser fills the header
 * and tab counts, draws rank badges, loads the avatar and starts the first review and photo loads.
 * Reviews and photos are fetched on their own threads into lists held by the fragment, and each
 * load posts a runnable that redraws its view. Because the instance is retained, onCreateView can
 * run again after loading and replays afterLoadUser, so cached data is redrawn without new
 * requests.
 */
package ru.rallevel.tiptop.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.activities.ImageViewerActivity;
import ru.rallevel.tiptop.adapters.UserImageAdapter;
import ru.rallevel.tiptop.models.Rank;
import ru.rallevel.tiptop.models.Review;
import ru.rallevel.tiptop.models.User;
import ru.rallevel.tiptop.utils.UrlUtil;
import ru.rallevel.tiptop.views.ScrollViewExtended;
import ru.rallevel.tiptop.views.ScrollViewListener;

public class ProfileFragment extends Fragment implements IFragment {

    // фрагмент для показа профиля пользователя. отзывы, рейтинг, ранги и т.д.
    private static final String ARGUMENT_KEY = "nick";

    public static final String THUMB_MID_PREFIX = "thumb_mid_";
    public static final String URL_PHOTOS = "http://service.example/upload/";

    public static final String TAG = "TipTop.ProfileFragment";
    public static final String URL_PROFILE = "http://service.example/api?action=profile&nick=";

    private ProgressBar mAvatarProgress, mReviewsProgress;

    /**
     * Both counts come from the profile JSON. They are zero until it loads, and a zero count makes
     * the matching loader skip its request.
     */
    private int reviewsCount, photosCount;
    private int likes;
    private int rating;
    /**
     * Zero-based page index. The scroll listener increments it before tLoadReviews, and both
     * Review.getUserReviews and User.getImages receive its current value.
     */
    private int page = 0;
    private String nick;

    private List<Rank> ranks;
    /**
     * Null until the first successful afterLoadUser, and that null is how afterLoadUser tells a
     * first load from a redraw. Later pages are appended, never replaced.
     */
    private List<Review> reviews;
    private LinearLayout mReviewsList, mRanksBadges;

    TabHost profileTabs;
    private TextView profileReviewsCountText;
    private TextView profileRanksCountText;
    private TextView profilePhotosCountText;
    private GridView gridPhotos;

    private ScrollViewExtended mWrapper;
    private ProgressBar mProgressBar;
    private ImageView mAvatar;
    private TextView mLogin, mRating, mLikes;
    private Button mPhoneValidate;

    private boolean phoneValidated;

    private TipTopApplication app;
    /**
     * A Handler made with no arguments is bound to the looper of the thread that constructs the
     * fragment. The loader threads post their finishing runnables through it so that views are
     * touched on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set only when the profile JSON parsed with a success result. The two flags below are false
     * while a request is running and true once its result has been drawn.
     */
    private boolean isProfileLoaded;
    private boolean isReviewsLoaded;
    private boolean isImagesLoaded;
    /**
     * Index-aligned lists: the relative names from the server, and the same names prefixed with
     * URL_PHOTOS for the image viewer.
     */
    private ArrayList<String> imagesName;
    private ArrayList<String> imagesAbsoluteName;

    /**
     * The nick travels in the arguments bundle so that it survives fragment recreation; onCreate
     * reads it back under the same key.
     */
    public static ProfileFragment newInstance(String nick) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle b = new Bundle();
        b.putString(ARGUMENT_KEY, nick);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across activity recreation, so onCreate and its
        // profile request run once, while onCreateView runs again for each new view.
        setRetainInstance(true);
        Log.d(TAG, "onCreate");
        app = (TipTopApplication) getActivity().getApplication();
        nick = this.getArguments().getString(ARGUMENT_KEY);
        tLoadProfile();
    }

    /**
     * Builds three tabs, each with an inflated indicator. The count TextViews taken from those
     * indicators are kept for showUser, and the tags tab1 to tab3 are what the scroll listener
     * compares against.
     */
    private void createProfileTabs(LayoutInflater inflater, View v) {
        profileTabs = (TabHost) v.findViewById(R.id.profile_tabs);
        profileTabs.setup();

        TabHost.TabSpec tabSpec = profileTabs.newTabSpec("tab1");
        View tabIndicator = inflater.inflate(R.layout.profile_tab, null);
        ((TextView) tabIndicator.findViewById(R.id.profile_tab_text)).setText("Отзывы");
        profileReviewsCountText = (TextView) tabIndicator.findViewById(R.id.profile_tab_text_count);
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(R.id.profile_reviews);
        profileTabs.addTab(tabSpec);

        tabSpec = profileTabs.newTabSpec("tab2");
        tabIndicator = inflater.inflate(R.layout.profile_tab, null);
        ((TextView) tabIndicator.findViewById(R.id.profile_tab_text)).setText("Награды");
        profileRanksCountText = (TextView) tabIndicator.findViewById(R.id.profile_tab_text_count);
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(R.id.profile_ranks_badges);
        profileTabs.addTab(tabSpec);

        profileTabs.setCurrentTabByTag("tab1");

        tabSpec = profileTabs.newTabSpec("tab3");
        tabIndicator = inflater.inflate(R.layout.profile_tab, null);
        ((TextView) tabIndicator.findViewById(R.id.profile_tab_text)).setText("Фото");
        profilePhotosCountText = (TextView) tabIndicator
                .findViewById(R.id.profile_tab_text_count);
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(R.id.profile_fotos);
        profileTabs.addTab(tabSpec);

        // Selects the reviews tab again after the third tab is added, so it is the tab shown
        // first.
        profileTabs.setCurrentTabByTag("tab1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        mWrapper = (ScrollViewExtended) v.findViewById(R.id.profile_wrapper);
        mLogin = (TextView) v.findViewById(R.id.profile_login);
        mRating = (TextView) v.findViewById(R.id.profile_rating);
        mLikes = (TextView) v.findViewById(R.id.profile_likes);
        mAvatar = (ImageView) v.findViewById(R.id.profile_avatar);
        mAvatarProgress = (ProgressBar) v.findViewById(R.id.profile_avatar_progress);
        mReviewsList = (LinearLayout) v.findViewById(R.id.profile_reviews);
        mProgressBar = (ProgressBar) v.findViewById(R.id.profile_progressbar);
        mReviewsProgress = (ProgressBar)v.findViewById(R.id.profile_reviews_progressbar);
        mRanksBadges = (LinearLayout) v.findViewById(R.id.profile_ranks_badges);
        mPhoneValidate = (Button) v.findViewById(R.id.profile_phone_validate);
        mPhoneValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/page/activation?returnUrl"));
                startActivity(browserIntent);
            }

        });

        // The tabs must exist before the replay below, because showUser writes into the count
        // views they create.
        createProfileTabs(inflater, v);
        createProfileImages(v);

        // On a view recreated after a successful load, this redraws from the retained fields and
        // cached lists instead of requesting them again.
        if (isProfileLoaded) afterLoadUser.run();

        mWrapper.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollViewExtended scrollView, int x, int y, int oldx, int oldy) {
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                // Distance from the bottom of the visible area to the bottom of the last child.
                // For example, a child bottom of 2000 with height 800 and scrollY 1200 gives 0,
                // meaning the scroll has reached the end.
                int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

                // долистали до конца на вкладке отзывов
                if (diff == 0 && ("tab1".equals(profileTabs.getCurrentTabTag()))) {
                    Log.d(TAG, "mReviewsList " + mReviewsList.getChildCount());
                    Log.d(TAG, "reviewsCount " + reviewsCount);
                    Log.d(TAG, "isReviewsLoaded " +  (isReviewsLoaded ? "true" : "false"));

                    // Loads more only while fewer review views than reviewsCount are shown and no
                    // page is in flight. For example, 25 reviews with 10 shown and none loading
                    // requests page 1.
                    if (mReviewsList.getChildCount() < reviewsCount && isReviewsLoaded) {
                        // Подгружаем
                        page++;
                        tLoadReviews();
                    }
                }
            }
        });

        return v;
    }

    private void createProfileImages(View v) {
        gridPhotos = (GridView)v.findViewById(R.id.profile_fotos_grid);
    }

    /**
     * Fields are written on the worker thread and read by afterLoadUser after the post. On an
     * empty response, a parse error or a result other than success, isProfileLoaded stays false
     * and afterLoadUser shows an error toast instead.
     */
    private void tLoadProfile() {
        Log.d(TAG, "tLoadProfile");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String url = URL_PROFILE + User.encode(nick);
                String json = UrlUtil.sendGetRequest(url);
                if (json.length() > 0) {
                    try {
                        JSONObject j = new JSONObject(json);
                        if ("success".equals(j.getString("result"))) {
                            // пользователь найден
                            JSONObject user = j.getJSONObject("user");
                            ranks = Rank.getFromJsonArray(user.getJSONArray("ranks"));
                            rating = user.getInt("rating");
                            reviewsCount = user.getInt("reviewsCount");
                            // The likes sum is read from the top-level object, not from the nested
                            // user object.
                            likes = j.getInt("likes_sum");
                            photosCount = user.getInt("photosCount");
                            isProfileLoaded = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Posted in every case, so the failure branch of afterLoadUser also runs.
                handler.post(afterLoadUser);
            }
        }
        ).start();
    }

    /**
     * Clears the flag and shows the spinner on the calling thread before the worker starts. The
     * worker appends one page to reviews, so reviews must already be created, which afterLoadUser
     * does first.
     */
    private void tLoadReviews() {
        Log.d(TAG, "tLoadReviews");
        isReviewsLoaded = false;
        mReviewsProgress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no reviews, no request is made, but the post still runs, so the flag is
                // reset and the spinner hidden.
                if (reviewsCount > 0) {
                    reviews.addAll(Review.getUserReviews(nick, page));
                }
                handler.post(afterLoadReviews);
            }
        }).start();
    }

    /**
     * Both lists are cleared and refilled on the worker thread. Each name gets URL_PHOTOS
     * prepended, so a name such as a.jpg becomes the upload base followed by a.jpg.
     */
    private void tLoadImages() {
        Log.d(TAG, "tLoadImages");
        isImagesLoaded = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                imagesName.clear();
                imagesAbsoluteName.clear();

                // получим список изображений
                if (photosCount > 0) {
                    imagesName.addAll(User.getImages(nick, page));
                    for(String name : imagesName) {
                        imagesAbsoluteName.add(URL_PHOTOS + name);
                    }
                }
                handler.post(afterLoadPhotos);
            }
        }).start();
    }

    /**
     * Sets a new adapter on every call, built from the relative names and the base URL. A tap
     * opens the viewer at that position with the absolute list.
     */
    private void showImages() {
        gridPhotos.invalidateViews();
        gridPhotos.setAdapter(new UserImageAdapter(app.getBaseContext(), imagesName, URL_PHOTOS));
        gridPhotos.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                intent.putExtra("pos", position);
                intent.putExtra("company", "Фотографии " + nick);
                intent.putStringArrayListExtra("images", imagesAbsoluteName );
                startActivity(intent);

            }
        });
    }

    /**
     * Marks loading done, then rebuilds every review view from the whole list. A null layout is
     * skipped, so the child count can be lower than the list size.
     */
    private Runnable afterLoadReviews = new Runnable() {
        @Override
        public void run() {
            isReviewsLoaded = true;
            mReviewsProgress.setVisibility(View.GONE);
            mReviewsList.removeAllViews();
            for(Review r : reviews) {
                LinearLayout v = r.getLayout(getActivity(), app.getFontLight(), true, null);
                if (v != null) mReviewsList.addView(v);
            }
        }
    };

    /**
     * Runs on the handler thread after each profile request and on each onCreateView once the
     * profile is loaded.
     */
    private Runnable afterLoadUser = new Runnable() {
        @Override
        public void run() {
            // A screen left before the answer came has no activity to show it in.
            if (getActivity() == null) {
                return;
            }
            if (isProfileLoaded) {
                // Once the profile is loaded, the first run starts the review and photo requests;
                // later runs reuse what is cached.
                showUser();
                // A null list means the first load. Otherwise cached reviews are redrawn without a
                // request, once no page is loading into them.
                if (reviews == null) {
                    // в первый раз отзывы надо загрузить
                    reviews = new ArrayList<Review>(reviewsCount);
                    tLoadReviews();
                } else if (isReviewsLoaded) {
                    // обновлять не надо
                    afterLoadReviews.run();
                }
                // Same first-load and redraw pattern as for reviews, using imagesName as the
                // marker.
                if (imagesName == null) {
                    imagesName = new ArrayList<String>();
                    imagesAbsoluteName = new ArrayList<String>();
                    tLoadImages();
                } else if (isImagesLoaded) {
                    afterLoadPhotos.run();
                }
            } else {
                // всплывающее окошко об ошибке
                Toast.makeText(ProfileFragment.this.getActivity(),
                        "Не удалось загрузить информацию о пользователе",
                        Toast.LENGTH_LONG).show();
            }
        }
     };

    private Runnable afterLoadPhotos = new Runnable() {
      public void run() {
          isImagesLoaded = true;
          showImages();
      }
    };

    /**
     * Relies on ranks being non-null, which holds whenever isProfileLoaded is true. It swaps the
     * full-screen spinner for the content.
     */
    private void showUser() {
        mLogin.setText(nick);
        mRating.setText("" + rating);
        mLikes.setText("" + likes);
        profileReviewsCountText.setText(String.valueOf(reviewsCount));
        profileRanksCountText.setText(String.valueOf(ranks.size()));
        profilePhotosCountText.setText(String.valueOf(photosCount));

        mWrapper.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        showRanks();
        loadAvatar();
    }

    /**
     * Groups badge and name pairs into horizontal lines of at most maxCountInOneLine pairs. With
     * the value 1, each rank gets its own line.
     */
    private void showRanks() {

        // Removes badges left from an earlier draw, since this runs again on every redraw.
        mRanksBadges.removeAllViewsInLayout();

        if (ranks != null && !ranks.isEmpty()) {
            int maxCountInOneLine = 1;
            int index = 0;

            LinearLayout line = null;

            for(Rank rank : ranks) {
                // название награды
                TextView textRank = new TextView(app.getBaseContext());
                textRank.setText(rank.getName());
                textRank.setTextSize(16);
                textRank.setTextColor(0xFF000000);
                LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpText.leftMargin = 5;
                lpText.gravity = Gravity.CENTER;

                ImageView imageRank = new ImageView(app.getBaseContext());
                ImageLoader.getInstance().displayImage(Rank.getImageUrl(rank), imageRank);
                LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpImage.leftMargin = 8;
                // Fixed 45 by 45 layout size in pixels for each badge image.
                lpImage.height = 45; lpImage.width = lpImage.height;

                // Index cycles from 1 up to the maximum, and 1 starts a new line. With a maximum
                // of 3 it runs 1, 2, 3, 1; with 1 it stays at 1, so there is a line per rank.
                index = index >= maxCountInOneLine ? 1 : index + 1;

                if (index == 1) {
                    line = new LinearLayout(app.getBaseContext());
                    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    line.setOrientation(LinearLayout.HORIZONTAL);
                    lineParams.topMargin = 5;
                    mRanksBadges.addView(line, lineParams);
                }
                line.addView(imageRank, lpImage);
                line.addView(textRank, lpText);
            }
        }
    }

    /**
     * Hides the avatar and shows its spinner while the image loads, and restores both when the
     * load completes or fails.
     */
    private void loadAvatar() {
            ImageLoader.getInstance().displayImage(User.getAvatarUrl(nick, User.AvatarType.NORMAL),
                            mAvatar,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                    mAvatar.setVisibility(View.INVISIBLE);
                                    mAvatarProgress.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    mAvatar.setVisibility(View.VISIBLE);
                                    mAvatarProgress.setVisibility(View.GONE);
                                    // Visibility is restored first, but the toast needs an
                                    // attached activity, which may be gone when the callback
                                    // arrives.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // всплывающее окошко об ошибке
                                    Toast.makeText(ProfileFragment.this.getActivity(),
                                            "Не удалось загрузить аватар",
                                            Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    mAvatar.setVisibility(View.VISIBLE);
                                    mAvatarProgress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            }
            );
    }

    /**
     * Title given through IFragment for this screen.
     */
    @Override
    public String getTitle() {
        return "Профиль";
    }

}
