/*
 * Rebuilds a horizontal row of white-text labels, one per MetaTag, each time setMetaTags is
 * called, replacing the previous labels. The public viewType picks the text size and must be set
 * before that call to take effect. The row hides itself when the list is empty.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.zalvorio.hattrick.data.gen.MetaTag;

import java.util.List;

/**
 * A row of labels, one for each meta tag, each on the tag's own colour.
 */
public class MetaTagsView extends LinearLayout {

    public enum ViewType {
        /**
         * Text sizes in sp: 12 for NORMAL and 10 for SMALL.
         */
        NORMAL(12), SMALL(10);

        final int textSizeSp;

        ViewType(int textSizeSp) {
            this.textSizeSp = textSizeSp;
        }
    }

    public ViewType viewType = ViewType.NORMAL;

    public MetaTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setMetaTags(List<MetaTag> metaTags) {
        removeAllViews();
        // Turns 4dp into pixels for both the side padding and the gap after each label; the cast
        // truncates, so at density 2.625 the 10.5 becomes 10.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        for (MetaTag metaTag : metaTags) {
            TextView label = new TextView(getContext());
            label.setText(metaTag.getName());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewType.textSizeSp);
            label.setTextColor(Color.WHITE);
            // A null colour keeps the default background; a string that Color.parseColor cannot
            // read throws IllegalArgumentException.
            if (metaTag.getColor() != null) {
                label.setBackgroundColor(Color.parseColor(metaTag.getColor()));
            }
            label.setPadding(padding, 0, padding, 0);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(padding);
            addView(label, params);
        }
        // An empty list leaves no children and takes no space, because the view is set to GONE.
        setVisibility(metaTags.isEmpty() ? GONE : VISIBLE);
    }
}
