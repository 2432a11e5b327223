/*
 * Shows a title above one toggle button per Item and reports button changes to a ToggleListener.
 * setItems builds the buttons and tags each one with its Item, which setCheckedItems,
 * getCheckedItems and the shared change listener all read back. In exclusive mode, checking one
 * button unchecks and re-enables all the others and disables itself. mReportClicks is shared state
 * that silences the listener while the code itself changes buttons.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.util.FontCache;

import java.util.ArrayList;
import java.util.List;

public class FilterListView extends LinearLayout {

    private static final String TAG = "FilterListView";

    private TextView                   mTitleView;
    private ViewGroup                  mFilterLayout;
    private List<Item>                 mItems;
    private boolean                    mExclusive;
    /**
     * While false, checked-state changes still run but are not passed to mToggleListener; it is
     * lowered only around code-driven changes and then restored.
     */
    private boolean                    mReportClicks = true;
    private List<ToggleButton>         mButtons      = new ArrayList<>();
    /**
     * Button ids start here and rise by one per item, restarting on each setItems call, so three
     * items get ids 1, 2 and 3.
     */
    private int                        FIRST_BUTTON_ID = 1;
    private ToggleListener             mToggleListener;

    public FilterListView(Context context) {
        super(context);
        init();
    }

    public FilterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor; the layout must be inflated first, because the filter container
     * and title are looked up in it.
     */
    protected void init() {
        inflateFilterList();
        setOrientation(LinearLayout.VERTICAL);
        mFilterLayout = findViewById(R.id.filters);
        mTitleView = findViewById(R.id.title);
        mTitleView.setTypeface(FontCache.get("fonts/Roboto-Medium.ttf", getContext()));
    }

    protected void inflateFilterList() {
        inflate(getContext(), R.layout.flow_filter_list_item, this);
    }

    /**
     * Not attaching to the group lets setItems configure the button before adding it itself.
     */
    protected ToggleButton inflateToggleButton(LayoutInflater layoutInflater, ViewGroup group) {
        return (ToggleButton) layoutInflater.inflate(R.layout.flow_filter_toggle_button,
                                                     group, false);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setItems(List<Item> items) {
        mItems = items;
        // Old buttons leave both the layout and mButtons, so the two lists stay in step and in
        // item order.
        mFilterLayout.removeAllViews();
        mButtons.clear();

        int id = FIRST_BUTTON_ID;
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        for (Item item : mItems) {
            ToggleButton button = inflateToggleButton(layoutInflater, mFilterLayout);
            button.setText(item.text);
            button.setTextOn(item.text);
            button.setTextOff(item.text);
            button.setTag(item);
            button.setId(id++);
            button.setOnCheckedChangeListener(buttonCheckedChangeListener);
            mFilterLayout.addView(button);
            mButtons.add(button);
        }
    }

    public void redrawButtons() {
        // Does nothing while the view is not VISIBLE or has no buttons; otherwise it re-applies
        // each button's own current, on and off text.
        if (getVisibility() != View.VISIBLE || mButtons.isEmpty()) {
            return;
        }

        for (ToggleButton toggleButton : mButtons) {
            toggleButton.setText(toggleButton.getText());
            toggleButton.setTextOn(toggleButton.getTextOn());
            toggleButton.setTextOff(toggleButton.getTextOff());
        }
    }

    public void setCheckedItems(List<Item> items) {
        // Silenced so that applying a selection from code is not reported as user toggles.
        mReportClicks = false;
        for (ToggleButton button : mButtons) {
            // contains uses Item.equals, which compares only id and type, so an Item with matching
            // id and type but other text still checks the button.
            if (items.contains(button.getTag())) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }
        mReportClicks = true;
    }

    public List<Item> getCheckedItems() {
        List<Item> checkedItems = new ArrayList<>();
        for (ToggleButton button : mButtons) {
            if (button.isChecked()) {
                // Result follows button order, which is the order of the list given to setItems.
                checkedItems.add((Item) button.getTag());
            }
        }
        return checkedItems;
    }

    public void setExclusive(boolean exclusive) {
        mExclusive = exclusive;
    }

    public void setToggleListener(ToggleListener toggleListener) {
        mToggleListener = toggleListener;
    }

    protected CompoundButton.OnCheckedChangeListener buttonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saved so that a change made inside setCheckedItems, where reporting is off, stays
            // unreported after the exclusive loop.
            boolean previousState = mReportClicks;
            if (mExclusive && isChecked) {
                // A disabled checked button cannot be unchecked by a tap, so one choice stays
                // selected until another button is checked and this one is re-enabled.
                buttonView.setEnabled(false);
                mReportClicks = false;
                for (ToggleButton button : mButtons) {
                    if (button != buttonView) {
                        // Each setChecked(false) re-enters this listener with isChecked false,
                        // which skips this branch and, with reporting off, reports nothing.
                        button.setChecked(false);
                        button.setEnabled(true);
                    }
                }
                mReportClicks = previousState;
            }
            if (null != mToggleListener && mReportClicks) {
                mToggleListener.toggled((Item) buttonView.getTag(), isChecked);
            }
        }
    };

    public static class Item {

        public final Long id;
        public final String text;
        public final String type;

        public Item(Long id, String type) {
            this(id, null, type);
        }

        public Item(Long id, String text, String type) {
            this.id = id;
            this.text = text;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            // Text is ignored: Item(7L, "A", "x") equals Item(7L, "x").
            return o instanceof FilterListView.Item
                   && ((FilterListView.Item) o).id.equals(this.id) && ((FilterListView.Item) o).type
                    .equals(this.type);
        }
    }

    public interface ToggleListener {

        public void toggled(Item item, boolean isChecked);
    }

}
