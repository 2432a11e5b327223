/*
 * Wraps a SpinnerAdapter and shifts its rows down by one: row 0 is a prompt inflated from a given
 * layout, and position n shows wrapped row n - 1. With three wrapped rows the count is 4, and
 * position 2 shows wrapped row 1. The prompt has a null item and id -1, and its drop-down row is
 * an empty View. Stable ids, emptiness and data observers come from the wrapped adapter.
 */
package ca.zalvorio.hattrick.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Puts a prompt row before the rows of another adapter, so that a spinner starts with nothing
 * chosen: position 0 is the prompt, whose item is null, and position n is the other adapter's
 * n - 1.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter {

    private final SpinnerAdapter mAdapter;
    /**
     * Layout resource whose root must be a TextView, since getView casts it to set the prompt
     * text.
     */
    private final int mNothingSelectedLayout;
    private final String mPrompt;
    private final LayoutInflater mInflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, String prompt, Context context) {
        mAdapter = adapter;
        mNothingSelectedLayout = nothingSelectedLayout;
        mPrompt = prompt;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            TextView prompt = (TextView) mInflater.inflate(mNothingSelectedLayout, parent, false);
            prompt.setText(mPrompt);
            return prompt;
        }
        // convertView is not passed on, so a recycled prompt TextView never reaches the wrapped
        // adapter; each row is built anew.
        return mAdapter.getView(position - 1, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // The prompt can't be chosen, so its drop-down row is empty.
            return new View(parent.getContext());
        }
        return mAdapter.getDropDownView(position - 1, null, parent);
    }

    @Override
    public int getCount() {
        // One extra row for the prompt; an empty wrapped adapter still gives a count of 1.
        return mAdapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : mAdapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? -1 : mAdapter.getItemId(position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // The prompt and wrapped rows share one view type, so the spinner may hand either kind
        // back as convertView.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Emptiness follows the wrapped adapter even though the count is at least 1.
        return mAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go to the wrapped adapter, so its data changes reach the spinner directly.
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }
}
