/*
 * Lets a pull-to-refresh start only when the attached RecyclerView is at its top, by asking that
 * list whether it can scroll up.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class FixedSwipeRefreshLayout extends SwipeRefreshLayout {

    private RecyclerView recyclerView;

    public FixedSwipeRefreshLayout(Context context) {
        super(context);
    }

    public FixedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecyclerView(RecyclerView recyclerView){
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean canChildScrollUp() {
        // setRecyclerView must be called before the first gesture, since the field is read
        // directly; -1 asks about the upward direction.
        return recyclerView.canScrollVertically(-1);
    }
}
