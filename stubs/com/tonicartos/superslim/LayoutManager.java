// Stand-in for SuperSLiM's sectioned layout manager, which no registry serves: it lays rows out
// as a plain vertical list through RecyclerView's LinearLayoutManager; headers are ordinary rows.
package com.tonicartos.superslim;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LayoutManager extends LinearLayoutManager {

    public LayoutManager(Context context) {
        super(context);
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {

        public boolean isHeader;
        public int headerDisplay;
        private int mSlm;
        private int mFirstPosition;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public static LayoutParams from(ViewGroup.LayoutParams source) {
            return source instanceof LayoutParams ? (LayoutParams) source : new LayoutParams(source);
        }

        public void setSlm(int slm) {
            mSlm = slm;
        }

        public void setFirstPosition(int firstPosition) {
            mFirstPosition = firstPosition;
        }
    }
}
