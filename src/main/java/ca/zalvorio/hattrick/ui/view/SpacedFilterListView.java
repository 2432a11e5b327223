package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.gridlayout.widget.GridLayout;

import ca.zalvorio.hattrick.R;

/**
 * This is a view that provides a list of toggleable filters.
 * <p/>
 * This is the same as {@link ca.zalvorio.hattrick.ui.view.FilterListView}, with the buttons laid out
 * in an evenly weighted grid.
 */
public class SpacedFilterListView extends FilterListView {

	private GridLayout mGrid;

	public SpacedFilterListView(Context context) {
		super(context);
	}

	public SpacedFilterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpacedFilterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void inflateFilterList() {
		// The grid is kept because button placement reads its child and column counts.
		mGrid = (GridLayout) inflate(getContext(), R.layout.spaced_filter_list_item, this).findViewById(R.id.filters);
	}

	@Override
	protected ToggleButton inflateToggleButton(LayoutInflater layoutInflater, ViewGroup parent) {
		ToggleButton button = (ToggleButton) layoutInflater.inflate(R.layout.spaced_filter_toggle_button, parent, false);
		// The cast holds only because inflating against parent creates params from parent, so
		// parent must be a GridLayout.
		GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) button.getLayoutParams();
		// Puts the button in the next free cell, e.g. 3 columns and 4 children give column 1, row
		// 1. This holds only if each button joins mGrid before the next is inflated. The column
		// count must not be zero. Weight 1.0 spreads the cells evenly.
		layoutParams.columnSpec = GridLayout.spec(mGrid.getChildCount() % mGrid.getColumnCount(), 1.0F);
		layoutParams.rowSpec = GridLayout.spec(mGrid.getChildCount() / mGrid.getColumnCount(), 1.0F);

		return button;
	}
}
