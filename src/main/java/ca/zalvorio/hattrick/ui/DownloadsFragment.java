package ca.zalvorio.hattrick.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.card.CardAdapter;
import ca.zalvorio.hattrick.card.OnCardChangedListener;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.util.DownloadService;

import com.squareup.otto.Subscribe;

/**
 * Fragment for displaying all downloaded content.
 */

public class DownloadsFragment extends ContentFragment {

    public static DownloadsFragment newInstance() {
        return new DownloadsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // mGrid and its CardAdapter come from the superclass view, so they are used only after
        // this call.
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // Filtering options are hidden for this list.
        hideFilteringOptions(true);

        loadDownloads();

        // Set the OnDownloadRemoved cardchange listener
        final OnDownloadRemovedListener listener = new OnDownloadRemovedListener();
        ((CardAdapter) mGrid.getAdapter()).setOnCardDownloadPressListener(listener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so downloads finished or removed elsewhere show up.
        onRefresh();
    }

    @Override
    protected void onRefresh() {
        // Refresh is just reloading all the complete downloads.
        loadDownloads();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected String getEmptyTitle() {
        return getString(R.string.downloads_empty_title);
    }

    @Override
    protected String getEmptySubtitle() {
        return getString(R.string.downloads_empty_subtitle);
    }

    @Override
    protected int getEmptyImageResource() {
        return R.drawable.download_empty_state;
    }

    @Override
    protected boolean showEmptyState() {
        // Always show Downloads empty state if no downloads
        return true;
    }

    private void loadDownloads() {

        final CardAdapter adapter = (CardAdapter) mGrid.getAdapter();
        // The cards are flagged as downloaded before the new dataset is set.
        adapter.setDownloaded(true);
        adapter.setDataset(ContentAbstract.getAllCompleteDownloads());
        adapter.notifyDataSetChanged();

        // Runs after the dataset change so the empty state matches the new item count.
        refreshEmptyState();
    }

    /**
     * Listener for an event where a downloads file is removed
     * from downloads. Removes, then calls refreshEmptyState() on the outer containing class.
     */
    private class OnDownloadRemovedListener extends OnCardChangedListener {

        @Override
        protected void onChanged(boolean checked, int position) {
            // Remove the card if it is unchecked.
            if (!checked) {
                ((CardAdapter)mGrid.getAdapter()).removeCard(position);
                // Runs after the removal so that removing the last card shows the empty state.
                refreshEmptyState();
            }
        }
    }

    @Subscribe
    public void onDownloadComplete(DownloadService.DownloadCompleteEvent event) {

        // The ID of the download is not checked here; any completed download
        // reloads the list.
        loadDownloads();
        // Stops the spinner even when no refresh was in progress.
        mSwipeRefreshLayout.setRefreshing(false);

    }
}
