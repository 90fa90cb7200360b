/*
 * Shows a category list. With no id (−1) it shows the top-level categories plus a leading "Акции"
 * entry and a trailing "Все категории" entry; otherwise it shows the children of the given
 * category. The list is built once in onCreate and kept through setRetainInstance, then handed to
 * the adapter in onCreateView. Tapping an item opens either a company list or a deeper category
 * list depending on its parentId. Submitting text in the search field opens a company list
 * filtered by that query.
 */
package ru.rallevel.tiptop.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.activities.MainActivity;
import ru.rallevel.tiptop.adapters.CategoryAdapter;
import ru.rallevel.tiptop.models.Category;
import ru.rallevel.tiptop.views.EditTextSearch;

public class CategoriesFragment extends Fragment implements IFragment {

    public static final String TAG = "TipTop.CategoriesFragment";

    private TipTopApplication app;
    private EditTextSearch mSearch;
    private ListView mList;
    /**
     * −1 marks the root screen and also selects the title returned by getTitle.
     */
    private int id;

    private List<Category> categories;

    public static CategoriesFragment newInstance(int cid) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putInt("id", cid);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A bundle without "id" falls back to −1 and so shows the root list.
     */
    public static CategoriesFragment newInstance(Bundle bundle) {
        int cid = bundle.getInt("id", -1);
        return newInstance(cid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        app = (TipTopApplication) getActivity().getApplication();

        if (getArguments() != null) {
            // Without arguments, or without an "id" entry, the fragment uses the root value −1.
            id = getArguments().getInt("id", -1);
        } else {
            id = -1;
        }

        if (id == -1) {
            categories = Category.getTopCategories(getActivity());
            // The actions entry gets parentId Integer.MAX_VALUE so that a click passes the
            // positive-parent test and opens companies with the CODE_ACTIONS id.
            Category actions = new Category();
            actions.setId(CompaniesFragment.CODE_ACTIONS);
            actions.setName("Акции");
            actions.setParentId(Integer.MAX_VALUE);
            // Inserting at index 0 puts the actions entry above every loaded category.
            categories.add(0, actions);

            // With id 0 and parentId 0, a click on this entry opens a CategoriesFragment for id 0,
            // which loads getByParentId(0).
            Category category = new Category();
            category.setId(0);
            category.setName("Все категории");
            category.setParentId(0);

            categories.add(category);
        } else {
            categories = Category.getByParentId(getActivity(), id);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categories, container, false);

        mSearch = (EditTextSearch) v.findViewById(R.id.categories_search);
        mList = (ListView) v.findViewById(R.id.categories_list);

        mSearch.setOnEditorActionListener(searchActionListener);
        mSearch.setTypeface(app.getFontLight());

        mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus hides the soft keyboard so it does not stay open over the list.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
                }
            }
        });

        mList.setAdapter(new CategoryAdapter(getActivity(), categories, app.getFontLight()));
        mList.setOnItemClickListener(clickListener);

        return v;
    }

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Fragment fragment;
            // parentId decides the target. For example, parentId 5 opens CompaniesFragment for
            // that category id, while parentId 0 opens a CategoriesFragment one level deeper.
            if (categories.get(position).getParentId() > 0) {
                fragment = CompaniesFragment.newInstance(null, categories.get(position).getId());
            } else {
                fragment = CategoriesFragment.newInstance(categories.get(position).getId());
            }
            ((MainActivity) getActivity()).replaceFragment(fragment);
        }
    };

    private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            // Only the keyboard's search action with a non-blank query is handled; otherwise false
            // is returned and the default editor handling continues.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                final String query = textView.getText().toString().trim();
                if (query.length() > 0) {
                    // The query is passed with category id 0 instead of the current category.
                    CompaniesFragment fragment = CompaniesFragment.newInstance(query, 0);
                    ((MainActivity) getActivity()).replaceFragment(fragment);
                    handled = true;
                }
            }
            return handled;
        }
    };

    @Override
    public String getTitle() {
        // The root list shows the app name, and any nested list shows the fixed title "Категория".
        return id == -1 ? getString(R.string.app_name) : "Категория";
    }
}
