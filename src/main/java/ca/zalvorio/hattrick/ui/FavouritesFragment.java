/*
 * Fragment listing the user's favourite content in title order, built on ContentFragment's grid
 * and loader. onCreate installs a loader that searches through SearchCall with the favourites-only
 * flag, sets title sort and starts the first load before any view exists. The loader listens on
 * the Otto bus only between onResume and onPause. When a card is un-favourited it is removed from
 * both the adapter and the loader, and the empty state is refreshed.
 */
package ca.zalvorio.hattrick.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.SearchCall;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.card.CardAdapter;
import ca.zalvorio.hattrick.card.OnCardChangedListener;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.ui.contents.SearchContentLoader;

import com.squareup.otto.Subscribe;

import java.util.Map;

/**
 * A fragment showing the user's favourite content, sorted by title.
 */
public class FavouritesFragment extends ContentFragment {

    public static FavouritesFragment newInstance() {
        return new FavouritesFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContentLoader = new DefaultContentLoader(this) {
            @Override
            protected void retrieveContent(Map<String, String> params, boolean isRefresh) {
                // The base method fills params first; the favourites flag is put afterwards, so it
                // replaces any value the base stored under that key.
                super.retrieveContent(params, isRefresh);
                params.put(SearchCall.QUERY_PARAM_FAVORITES_ONLY, SearchCall.QUERY_VALUE_TRUE);
                new SearchCall(FavouritesFragment.this.mEventBridge).search(params, isRefresh);
            }

            // These overrides only delegate, but they carry @Subscribe again because Otto finds
            // handlers on the registered object's own class, not on its superclasses.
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

        ((SearchContentLoader)mContentLoader).setSortType(SearchCall.QUERY_VALUE_TITLE, false);
        // Runs after the sort type is set, so the very first request is already ordered by title.
        mContentLoader.loadInitial();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter cast below needs the grid that super.onCreateView prepares, so that call
        // comes first.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        ((CardAdapter) mGrid.getAdapter()).setOnCardFavouritePressListener(new OnFavouriteRemovedListener());

        return v;
    }

    @Override
    public void onResume() {
        // Registered before super.onResume and unregistered after super.onPause, so the loader is
        // on the bus for the whole time the base class treats the fragment as resumed.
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
        mContentLoader.refreshContent();
    }

    @Override
    protected String getEmptyTitle() {
        return getString(R.string.favourite_empty_title);
    }

    @Override
    protected String getEmptySubtitle() {
        return getString(R.string.favourite_empty_subtitle);
    }

    @Override
    protected int getEmptyImageResource() {
        return R.drawable.favourite_empty_state;
    }

    /**
     * Title is the only order used here: progression sort is turned off, and an empty list shows
     * the favourites empty state.
     */
    @Override
    protected boolean shouldAddProgressionSort() {
        return false;
    }

    @Override
    protected boolean showEmptyState() {
        return true;
    }

    private class OnFavouriteRemovedListener extends OnCardChangedListener {
        @Override
        protected void onChanged(boolean isSelected, int position) {
            // Only un-selecting reacts. The same position is removed from the adapter and from the
            // loader to keep both lists aligned, and refreshEmptyState then shows the empty screen
            // once the last favourite is gone.
            if (!isSelected) {
                ((CardAdapter) mGrid.getAdapter()).removeCard(position);
                mContentLoader.removeContent(position);
                refreshEmptyState();
            }
        }
    }

}
