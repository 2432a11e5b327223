/*
 * Callback for a click on a list item: its view and position.
 */
package ca.zalvorio.hattrick.util;

import android.view.View;

public interface OnRecyclerItemClickListener {
    public void onItemClick(View v, int position);
}
