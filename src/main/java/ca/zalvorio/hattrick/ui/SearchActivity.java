/*
 * Hosts a search field and a results fragment. Pressing the keyboard's search action hands the
 * trimmed text to SearchResultsFragment. Its loader puts that text into the request parameters of
 * a SearchCall and gets the outcome back as bus events. The loader is on the bus only between
 * onResume and onPause, and the Up arrow finishes the activity.
 */
package ca.zalvorio.hattrick.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.api.SearchCall;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.ui.base.BaseActivity;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

import java.util.Map;

/**
 * Searches all content for the text typed in the toolbar and lists what the server finds.
 */
public class SearchActivity extends BaseActivity {

    /**
     * The same tag is used to add the fragment in onCreate and to find it again in the editor
     * listener, so the two must stay equal.
     */
    private static final String RESULTS_TAG = "results";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The fragment is added only on first creation. After recreation the FragmentManager
        // brings back the old one under the same tag, and adding again would make a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_fragment_holder_fragment_container, new SearchResultsFragment(), RESULTS_TAG)
                    .commit();
        }

        EditText searchField = findViewById(R.id.search_field);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The cast below relies on the fragment added under RESULTS_TAG. Returning true
                // consumes the search action, while any other action returns false and keeps its
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((SearchResultsFragment) getSupportFragmentManager().findFragmentByTag(RESULTS_TAG))
                            .search(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Util.setUpArrow(getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The results of the last search; nothing is asked for before the first one.
     */
    public static class SearchResultsFragment extends ContentFragment {

        /**
         * Stays null until the first search, and onRefresh checks for that.
         */
        private String mQuery;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The loader is built in onCreate, before onResume registers it on the bus.
            mContentLoader = new DefaultContentLoader(this) {
                @Override
                protected void retrieveContent(Map<String, String> params, boolean isRefresh) {
                    // super runs first, and then the query is put into params, so it replaces any
                    // value super left under that key.
                    super.retrieveContent(params, isRefresh);
                    params.put(SearchCall.QUERY_PARAM_SEARCH, mQuery);
                    new SearchCall(SearchResultsFragment.this.mEventBridge).search(params, isRefresh);
                }

                // These overrides only call super. They exist to carry @Subscribe on the class of
                // the object that is registered on the bus.
                @Override
                @Subscribe
                public void onSuccess(ContentCall.SuccessEvent successEvent) {
                    super.onSuccess(successEvent);
                }

                @Override
                @Subscribe
                public void onError(ContentCall.ErrorEvent errorEvent) {
                    super.onError(errorEvent);
                }
            };
        }

        /**
         * Stores the query for later refreshes and clears the filter label, then loads from the
         * first page.
         */
        void search(String query) {
            mQuery = query;
            clearFilterLabel();
            mContentLoader.loadInitial();
        }

        @Override
        public void onResume() {
            // Registering before super.onResume and unregistering after super.onPause keep the
            // loader on the bus for the whole span the superclass treats as resumed.
            BusProvider.getInstance().register(mContentLoader);
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            BusProvider.getInstance().unregister(mContentLoader);
        }

        @Override
        protected void onRefresh() {
            // A swipe before any search has no query to send, so the spinner is just stopped.
            if (mQuery == null) {
                mSwipeRefreshLayout.setRefreshing(false);
            } else {
                mContentLoader.loadInitial();
            }
        }
    }
}
