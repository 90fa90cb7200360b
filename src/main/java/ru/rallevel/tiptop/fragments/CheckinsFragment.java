/*
 * Shows a paged list of user nicks that checked in at one company, fetched as JSON from a remote
 * API one page at a time. The company id travels in the arguments under "id". onCreate reads it
 * and builds the adapter over userNames, which survive recreation because the instance is
 * retained. onActivityCreated starts the first CheckinsLoader and installs a scroll listener that
 * advances page and starts another loader when the bottom row is visible, the previous load has
 * finished and fewer names are held than the server's total. Tapping a row opens the profile for
 * that nick.
 */
package ru.rallevel.tiptop.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.adapters.UserListAdapter;
import ru.rallevel.tiptop.utils.UrlUtil;

public class CheckinsFragment extends ListFragment implements IFragment{
	public static final String TAG = "TipTop.CheckinsFragment";
	private TipTopApplication app;
    /**
     * Base query; doInBackground appends the company id, then "&page=" and the current page
     * number.
     */
    private static final String URL = "http://service.example/api?action=checkin&companyId=";
    private int companyId;
    private ProgressBar progressBar;
    private List<String> userNames;
    private UserListAdapter adapter;
    /**
     * Page number sent with the next request. The scroll listener increments it before each
     * further load, so page 1 is fetched first.
     */
    private int page = 1;
    /**
     * Total reported by the last successful response. It stays 0 until then, which keeps the
     * scroll listener from asking for more pages.
     */
    private int checkinsTotalCount;
	/**
	 * Set when a load completes and cleared while one runs. Because the scroll listener requires
	 * it, repeated scroll callbacks during a load start nothing.
	 */
	private boolean isLoaded;
	/**
	 * True from the start of a load to its end, so a view rebuilt meanwhile does not fetch the same
	 * page again.
	 */
	private boolean isLoading;

    /**
     * Packs the company id into the arguments under "id", where onCreate reads it back, including
     * after recreation.
     */
    public static CheckinsFragment newInstance(int companyId) {
        CheckinsFragment f = new CheckinsFragment();
        Bundle args = new Bundle();
        args.putInt("id", companyId);
        f.setArguments(args);
        return f;
    }
    /**
     * Reads "id" from an existing bundle, defaulting to 0 when it is absent, and delegates to the
     * int overload.
     */
    public static CheckinsFragment newInstance(Bundle args) {
        int companyId = args.getInt("id", 0);
        return newInstance(companyId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps userNames, page and the load flags across configuration changes, so a rebuilt view
        // reuses them instead of refetching.
        setRetainInstance(true);
        Log.d(TAG, "onCreate");
        app = (TipTopApplication)getActivity().getApplication();
        companyId = getArguments().getInt("id", 0);
        userNames = new ArrayList<String>();
        // The adapter wraps userNames itself, so appending to that list and then calling
        // notifyDataSetChanged is how new rows appear.
        adapter = new UserListAdapter(getActivity(), userNames, app.getFontLight());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_userlist, container, false);
        progressBar = (ProgressBar)v.findViewById(R.id.user_list_progress);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        setListAdapter(adapter);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) { }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with rows 10 to 19 visible out of 20, 10 + 10 = 20 equals
                // totalItemCount, meaning the bottom row is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // With a total of 45 and 20 names held, the next page is requested. Once 45 are
                // held, nothing more is asked for.
                if ( userNames.size() < checkinsTotalCount && lastInScreen == totalItemCount && isLoaded ) {
                    page++;
                    new CheckinsLoader().execute();
                }
            }
        });
        // Skipped when a retained instance has already finished or is still running a load.
        if (!isLoaded && !isLoading) {
            new CheckinsLoader().execute();
        }
    }

    /**
     * Loads one page. onPreExecute shows progress and marks a load as running, doInBackground
     * fetches and parses into pageNames on a worker thread, and onPostExecute appends them on the
     * main thread.
     */
    private class CheckinsLoader extends AsyncTask<Void, Void, Void> {
        private final List<String> pageNames = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before the request so that the scroll listener, which demands isLoaded, does
            // not start another page while this one runs.
            isLoaded = false;
            isLoading = true;
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Set even when the request returned no names, so later scrolling can trigger another
            // load.
            isLoaded = true;
            isLoading = false;
            userNames.addAll(pageNames);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(ProgressBar.GONE);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a worker thread and keeps the page's nicks to itself; onPostExecute appends
            // them to the adapter's list on the main thread.
            String content = UrlUtil.sendGetRequest(URL + companyId + "&page=" + page);
            // An empty response leaves pageNames empty, so onPostExecute appends nothing.
            if (content.length() > 0) {
                try {
                    JSONObject json = new JSONObject(content);
                    // Only a "result" of "success" updates the total and adds names. Any other
                    // result, or a missing key that throws JSONException, leaves this page without
                    // names.
                    if ("success".equals(json.getString("result"))) {
                        checkinsTotalCount = json.getInt("checkinsTotalCount");
                        JSONArray checkins = json.getJSONArray("checkins");
                        for (int i=0; i < checkins.length(); i++) {
                            pageNames.add(checkins.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    @Override
    public String getTitle() {
        return "Здесь отметились";
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MainActivity activity = (MainActivity)getActivity();
        // position indexes userNames directly, because the adapter is built over that same list.
        ProfileFragment profileFragment = ProfileFragment.newInstance(userNames.get(position));
        activity.replaceFragment(profileFragment);
    }
}
