/*
 * Adapts ItemTouchHelper to a list owner given as a Draggable: a vertical drag reports each step
 * as a swap of two adapter positions, and a horizontal swipe reports a remove. Each gesture needs
 * both its constructor flag and the runtime switch from setEnabled. View types added with
 * addInvalidViewType get no movement flags and refuse drops, so those rows stay put and dragged
 * rows can't swap with them.
 */
package ca.zalvorio.hattrick.library;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets a list's rows be dragged up and down (on a long press) and swiped away, each when asked
 * for and while enabled. Rows of the invalid view types can be neither moved nor dropped on.
 */
public class DragTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * The list owner, which must change its data for each callback, since the helper only moves
     * the views.
     */
    public interface Draggable {
        void remove(int position);

        void swap(int firstPosition, int secondPosition);
    }

    private final Draggable mDraggable;
    private final boolean mLongPressDragEnabled;
    private final boolean mSwipeEnabled;
    /**
     * View types of fixed rows, such as headers; adding a type twice has no further effect.
     */
    private final Set<Integer> mInvalidViewTypes = new HashSet<>();
    /**
     * Runtime switch combined with both constructor flags; starts enabled.
     */
    private boolean mEnabled = true;

    public DragTouchHelperCallback(Draggable draggable, boolean longPressDragEnabled, boolean swipeEnabled) {
        mDraggable = draggable;
        mLongPressDragEnabled = longPressDragEnabled;
        mSwipeEnabled = swipeEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void addInvalidViewType(int viewType) {
        mInvalidViewTypes.add(viewType);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return mEnabled && mLongPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return mEnabled && mSwipeEnabled;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Zero flags mean this row can be neither dragged nor swiped.
        if (mInvalidViewTypes.contains(viewHolder.getItemViewType())) {
            return 0;
        }
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current, @NonNull RecyclerView.ViewHolder target) {
        return !mInvalidViewTypes.contains(target.getItemViewType());
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Called as the dragged row passes each target, so a drag from position 2 to 5 arrives as
        // swaps 2-3, 3-4 and 4-5; returning true tells the helper the move happened.
        mDraggable.swap(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Either horizontal direction removes the row; the direction isn't passed on.
        mDraggable.remove(viewHolder.getAdapterPosition());
    }
}
