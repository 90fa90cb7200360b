/*
 * Lists companies for a category id, a search query or one of three negative codes (nearby
 * companies, own check-ins, companies with actions). Companies load on a background thread, and
 * ratings are then refreshed from a remote API. onCreateView wires the views, picks the sort from
 * the code and calls tLoadCompanies unless a load has finished or is running. That thread fills
 * companies, sets distances and sorts where needed, then posts afterLoadCompanies to the handler,
 * which shows the list and starts tLoadRatings to update ratings in place. The sort buttons
 * reorder the shared companies list, and the search field reloads it for a new query.
 */
package ru.rallevel.tiptop.fragments;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.adapters.CompanyAdapter;
import ru.rallevel.tiptop.models.Company;
import ru.rallevel.tiptop.utils.UrlUtil;
import ru.rallevel.tiptop.views.EditTextSearch;

public class CompaniesFragment extends Fragment  implements IFragment {
	public static final String TAG = "TipTop.CompaniesFragment";
	/**
	 * Negative codes select special lists instead of a real category. tLoadCompanies switches on
	 * them, and getTitle maps them to titles.
	 */
	public static final int CODE_CHECK_INS = -3;
	public static final int CODE_NEAR_COMPANIES = -4;
	public static final int CODE_ACTIONS = -2;
	/**
	 * Set in onAttach, which runs before onCreate, so onCreate can reach the application through
	 * it.
	 */
	private MainActivity mActivity;

    private ProgressBar mProgress;
	private Button mBtnSortDistance, mBtnSortRating;
	private LinearLayout mWrapper, mSortWrapper;
	private EditTextSearch mSearch;
	private ListView mList;
	private CompanyAdapter adapter;
	private List<Company> companies;
	private TipTopApplication app;
    private String query;

	private int categoryId;
	/**
	 * RATING by default. onCreateView switches to DISTANCE for nearby companies or TIME for
	 * check-ins, and tLoadCompanies forces RATING again whenever a query is set.
	 */
	private Sort currentSort = Sort.RATING;

	/**
	 * Stays true across view rebuilds of this retained instance, so the list is not reloaded then.
	 * A search still reloads through tLoadCompanies.
	 */
	private boolean isCompaniesLoaded = false;
	/**
	 * True while a load runs, so a view rebuilt meanwhile does not start a second one into the same
	 * list.
	 */
	private boolean isCompaniesLoading = false;
	/**
	 * Bound to the looper of the thread that constructs the fragment. Loader threads post their
	 * view updates through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Runs after each companies load. It refreshes the adapter and buttons, swaps the progress bar
	 * for the list and clears the running flag. It fetches ratings only when at least one company
	 * was found.
	 */
	private Runnable afterLoadCompanies = new Runnable() {
		@Override
		public void run() {
			updateList();
			mWrapper.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
			isCompaniesLoaded = true;
			isCompaniesLoading = false;
			if (companies.size() > 0) {
				tLoadRatings();
			}
		}
	};

	/**
	 * Ascending by getSort(), with ties broken by name. Used for the TIME sort of check-ins.
	 */
	private static Comparator<Company> comparatorBySortValue = new Comparator<Company>(){
		@Override
		public int compare(Company c1, Company c2) {
			return (c1.getSort() > c2.getSort() ? 1 :
					c1.getSort() < c2.getSort() ? -1 : c1.getName().compareTo(c2.getName()));
		}
	};

	/**
	 * Highest rating first, with equal ratings falling back to name order. For example, a 5 comes
	 * before a 3, and two 4s sort alphabetically.
	 */
	private static Comparator<Company> comparatorByRating = new Comparator<Company>() {
		@Override
		public int compare(Company c1, Company c2) {
			return (c1.getRating() > c2.getRating() ? -1 :
					c1.getRating() < c2.getRating() ? 1 : c1.getName().compareTo(c2.getName()));
		}
	};
	/**
	 * Nearest first. Equal distances compare as 0, and because Collections.sort is stable, they
	 * keep their existing order.
	 */
	private static Comparator<Company> comparatorByDistance = new Comparator<Company>() {
		@Override
		public int compare(Company c1, Company c2) {
			return (c1.getDistance() > c2.getDistance() ? 1 : c1.getDistance() < c2.getDistance() ? -1 : 0);
		}
	};

    /**
     * Stores the category under "id" and the query under "query". A null query means a category or
     * code list rather than a search.
     */
    public static CompaniesFragment newInstance(String query, int categoryId) {
        CompaniesFragment f = new CompaniesFragment();
        Bundle args = new Bundle();
        args.putInt("id", categoryId);
        args.putString("query", query);
        f.setArguments(args);
        return f;
    }
    /**
     * Rebuilds the fragment from a bundle; a missing id reads as 0 and a missing query as null.
     */
    public static CompaniesFragment newInstance(Bundle args) {
        int categoryId = args.getInt("id", 0);
        String query = args.getString("query");
        return newInstance(query, categoryId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that companies, the adapter and the load flags survive view rebuilds, which
        // the load guard in onCreateView relies on.
        setRetainInstance(true);
        Log.d(TAG, "onCreate");
        app = (TipTopApplication)mActivity.getApplication();
        query = getArguments().getString("query");
        categoryId = getArguments().getInt("id");
        companies = new ArrayList<Company>();
	    adapter = new CompanyAdapter(mActivity, companies, app.getActions(), app.getFontLight());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.fragment_companies, container, false);
		mList = (ListView) v.findViewById(R.id.companies_list);
        mProgress = (ProgressBar) v.findViewById(R.id.companies_progress);
		mWrapper = (LinearLayout)v.findViewById(R.id.companies_list_wrapper);
		mSortWrapper = (LinearLayout)v.findViewById(R.id.companies_sort);
		mBtnSortRating = (Button)v.findViewById(R.id.companies_sort_rating);
		mBtnSortDistance = (Button)v.findViewById(R.id.companies_sort_distance);
		mSearch = (EditTextSearch) v.findViewById(R.id.companies_search);

		mSearch.setTypeface(app.getFontLight());
		// Hides the soft keyboard when the search field loses focus.
		mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
                }
			}
		});

        mList.setAdapter(adapter);
        mList.setOnItemClickListener(itemClickListener);
		mBtnSortRating.setOnClickListener(clickListener);
		mBtnSortRating.setTypeface(app.getFontLight());
        mSearch.setOnEditorActionListener(searchActionListener);
		// Without GPS, setDistances is never called by the loader, so the distance sort button is
		// hidden.
		if (!app.hasGps()) {
			mBtnSortDistance.setVisibility(View.GONE);
		} else {
			mBtnSortDistance.setOnClickListener(clickListener);
			mBtnSortDistance.setTypeface(app.getFontLight());
		}
        if (categoryId == CODE_NEAR_COMPANIES) {
            currentSort = Sort.DISTANCE;
        }
        // Check-ins are always ordered by their sort value, so the sort buttons and the search
        // field are hidden.
        if (categoryId == CODE_CHECK_INS) {
            currentSort = Sort.TIME;
            mSortWrapper.setVisibility(View.GONE);
            mSearch.setVisibility(View.GONE);
        } else {
            mSortWrapper.setVisibility(View.VISIBLE);
            mSearch.setVisibility(View.VISIBLE);
        }
		// Started after the sort is set, since the loader thread sorts by it.
		if (!isCompaniesLoaded && !isCompaniesLoading) {
			tLoadCompanies();
		}

		return v;
	}

	/**
	 * Touches views before handing work to a new thread, so it is called on the main thread. The
	 * list is cleared first, so results are not appended to a previous load.
	 */
	private void tLoadCompanies() {
		Log.d(TAG, "tLoadCompanies");
		isCompaniesLoading = true;
		mWrapper.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
        // A search always shows the query in the field and sorts by rating, even when it was
        // started from a special code.
        if (query != null) {
            mSearch.setText(query);
	        currentSort = Sort.RATING;
        }
		companies.clear();
		// The worker fills the same list the adapter wraps. The adapter is notified only when
		// afterLoadCompanies runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
                if (query != null) {
                    // A negative code is not a real category, so it is replaced by 0 before
                    // searching.
                    if (categoryId < 0) {
                        categoryId = 0;
                    }
                    // Searches remotely when online and in the local database otherwise.
                    if (app.hasInternet()) {
                        companies.addAll(Company.findByNameInWeb(mActivity, query, categoryId));
                    } else {
                        companies.addAll(Company.findByNameInDb(mActivity, query, categoryId));
                    }
                } else {
                    switch (categoryId) {
                        case CODE_NEAR_COMPANIES:
                            companies.addAll(Company.getNearCompanies(mActivity, app.getLocation(), 300));
                            break;
                        case CODE_CHECK_INS:
                            companies.addAll(Company.getCheckinCompanies(mActivity, app.getCurrentUser().getLogin()));
                            break;
                        case CODE_ACTIONS:
                            // The company ids are the keys of the actions map. With no actions,
                            // the list stays empty.
                            if (app.getActions() != null && app.getActions().size()>0) {
                                int[] companyIds = new int[app.getActions().size()];
                                int i = 0;
                                for (int id : app.getActions().keySet()) {
                                    companyIds[i] = id;
                                    i++;
                                }
                                companies.addAll(Company.getByIds(mActivity, companyIds));
                            }
                            break;
                        default:
                            companies.addAll(Company.getByCategoryId(mActivity, categoryId));
                            break;
                    }
                }

				// Distances are filled for every mode when GPS exists, but only nearby companies
				// are sorted by them here. Other modes keep the order returned by the loader
				// unless sorted below.
				if (app.hasGps()) {
					setDistances();
                    if (categoryId == CODE_NEAR_COMPANIES) {
                        sortCompanies(); // сортировка по дистанции
                    }
				}

				// currentSort is TIME for check-ins, so sortCompanies orders them by sort value.
				if (categoryId == CODE_CHECK_INS) {
					sortCompanies();
				}

				handler.post(afterLoadCompanies);
			}
		}).start();
	}

	/**
	 * Sends every company id in one comma-separated request; for example, ids 3 and 7 become
	 * "3,7,". It runs off the main thread and posts only the adapter refresh back.
	 */
	private void tLoadRatings() {
		Log.d(TAG, "tLoadRatings");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Maps company id to the company itself, so entries in the response, in any order,
				// update the right company even if the list is sorted or reloaded meanwhile.
				final Map<Integer, Company> companiesById = new HashMap<Integer, Company>(companies.size());
				StringBuilder ids = new StringBuilder();
				Company company;
				for (int i = 0; i < companies.size(); i++) {
					company = companies.get(i);
					companiesById.put(company.getCompanyId(), company);
					ids.append(company.getCompanyId()).append(",");
				}
				String content = UrlUtil.sendGetRequest(URL + ids.toString());
				final Map<Integer, Integer> ratingsMap = new HashMap<Integer, Integer>();
				// An empty response skips parsing but still refreshes the list below.
				if (content.length() > 0) {
					try {
						JSONObject json = new JSONObject(content);
						if (json.has("companies")) {
							int id, reviewsCount, rating;
							JSONArray companies = json.getJSONArray("companies");
							for (int i = 0; i < companies.length(); i++) {
								// Each array entry wraps its fields in a "company" object. A
								// missing key throws and ends the loop, while updates already
								// applied are kept.
								JSONObject companyJson = companies.getJSONObject(i).getJSONObject("company");
								id = companyJson.getInt("id");
								rating = companyJson.getInt("rating");
								reviewsCount = companyJson.getInt("reviewsCountAll");
								// Skips ids that were not asked for.
								company = companiesById.get(id);
								if (company != null) {
									company.setReviewsCount(reviewsCount);
									// The review count is always updated, but only changed ratings
									// are recorded. As a result, saveRatings writes back only
									// companies whose rating moved.
									if (rating != company.getRating()) {
										company.setRating(rating);
										ratingsMap.put(company.getCompanyId(), rating);
									}
								}
							}
						}
					} catch (JSONException e) { e.printStackTrace();}
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						updateList();
					}
				});
				// Saved on the worker thread after the refresh has been posted, so the list update
				// does not wait for storage.
				if (ratingsMap.size() > 0) {
					Company.saveRatings(mActivity, ratingsMap);
				}
			}
		}).start();
	}
    /**
     * Ratings endpoint; tLoadRatings appends the comma-separated id list to it.
     */
    private static final String URL = "http://service.example/api?action=companies&ids=";

	/**
	 * Shared by both sort buttons. It sets the sort, reorders companies in place and refreshes the
	 * list, which also disables the button for the active sort.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.companies_sort_rating:
					currentSort = Sort.RATING;
                    sortCompanies();
                    updateList();
					break;
				case R.id.companies_sort_distance:
					currentSort = Sort.DISTANCE;
                    sortCompanies();
                    updateList();
					break;
                default:
                    break;
			}
		}
	};
	/**
	 * Does nothing without a current location. It skips any company whose latitude or longitude is
	 * exactly 0. Distances are the distanceTo meters, rounded.
	 */
	public void setDistances() {
		if (app.getLocation() != null) {
			Location companyLocation;
			for (Company c : companies) {
				if (c.getLatitude() != 0 && c.getLongitude() != 0) {
					companyLocation = new Location("tiptop_provider");
					companyLocation.setLatitude(c.getLatitude());
					companyLocation.setLongitude(c.getLongitude());
					c.setDistance(Math.round(app.getLocation().distanceTo(companyLocation)));
				}
			}
		}
	}
	/**
	 * The button for the current sort is disabled and the other is enabled. TIME counts as
	 * not-distance, so under TIME the rating button is disabled.
	 */
	public void updateList() {
		adapter.notifyDataSetChanged();
		if (currentSort == Sort.DISTANCE) {
			mBtnSortDistance.setEnabled(false);
			mBtnSortRating.setEnabled(true);
		} else {
			mBtnSortDistance.setEnabled(true);
			mBtnSortRating.setEnabled(false);
		}
	}
	/**
	 * Sorts companies in place. TIME, or any sort other than DISTANCE and RATING, uses the
	 * sort-value comparator.
	 */
	private void sortCompanies() {
		if (currentSort == Sort.DISTANCE) {
			Collections.sort(companies, comparatorByDistance);
		} else if (currentSort == Sort.RATING){
			Collections.sort(companies, comparatorByRating);
		} else {
			Collections.sort(companies, comparatorBySortValue);
		}
	}
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			// pos indexes companies directly, since the adapter wraps that list.
			CompanyFragment fragment = CompanyFragment.newInstance(companies.get(pos).getId());
			mActivity.replaceFragment(fragment);
		}
	};
    private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only the search action with non-blank text reloads the list. Otherwise it returns
            // false so default handling proceeds.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String query = textView.getText().toString().trim();
                if (query.length() > 0) {
                    CompaniesFragment.this.query = query;
                    tLoadCompanies();
                    return true;
                }
            }
            return false;
        }
    };

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be MainActivity. onCreate, the loaders and the click
		// listener all use this reference.
		mActivity = (MainActivity)activity;
	}

    @Override
    public String getTitle() {
        // A query takes precedence over the category code, so a search started from any list is
        // titled as a search.
        String title;
            if (query != null) {
                title = "Поиск";
            } else {
                if (categoryId == CODE_NEAR_COMPANIES) {
                    title = "Ближайшие предприятия";
	            } else if (categoryId == CODE_ACTIONS) {
		            title = "Акции";
				} else if (categoryId == CODE_CHECK_INS) {
					title = "Мои чекины";
                } else {
                    title = "Предприятия";
                }
            }
        return title;
    }

    private enum Sort {
        RATING, DISTANCE, TIME
    }
}
