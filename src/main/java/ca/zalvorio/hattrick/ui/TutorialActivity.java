/*
 * Shows a swipeable tutorial whose pages are the images listed in an array resource passed as
 * TUTORIAL_SET_KEY. onCreate reads that resource, turns it into image resource IDs and feeds them
 * to a ViewPager through TutorialAdapter, with a circle indicator following the pager.
 * ImageChangeListener swaps the Skip and Got it controls when the last page is selected, and both
 * controls just finish the activity.
 */
package ca.zalvorio.hattrick.ui;

import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.base.BaseActivity;

import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends BaseActivity {

    public static final String PREFS_TUTORIAL_ACCOUNT = "PREFS_TUTORIAL_ACCOUNT";
    public static final String PREFS_TUTORIAL_SECTIONS = "PREFS_TUTORIAL_SECTIONS";
    public static final String PREFS_TUTORIAL_NAVIGATING = "PREFS_TUTORIAL_NAVIGATING";
    public static final String PREFS_TUTORIAL_CATEGORIES = "PREFS_TUTORIAL_CATEGORIES";
    public static final String PREFS_TUTORIAL_ARTICLES = "PREFS_TUTORIAL_ARTICLES";

    public static final String TUTORIAL_SET_KEY = "TUTORIAL_SET_KEY";

    private int mImagesResourceId;
    private int mHighestViewedPosition = 0;
    private TutorialAdapter mAdapter;
    private View mSkipView;
    private View mGotItView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are fixed to portrait; tablets keep the device's rotation.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_tutorial);

        Bundle data = getIntent().getExtras();
        if (data != null) {
            mImagesResourceId = data.getInt(TUTORIAL_SET_KEY);
        }
        // A missing extra leaves the ID at 0, the same as an explicit 0, and the activity closes
        // without showing anything.
        if (mImagesResourceId == 0) {
            finish();
            return;
        }

        mAdapter = new TutorialAdapter(getSupportFragmentManager(),
                getImageResourceArray(mImagesResourceId));
        ViewPager viewpager = findViewById(R.id.activity_tutorial_viewpager);
        viewpager.setAdapter(mAdapter);
        viewpager.addOnPageChangeListener(new ImageChangeListener());

        CirclePageIndicator indicator = findViewById(R.id.activity_tutorial_indicator);
        indicator.setViewPager(viewpager);
        indicator.setRadius(getResources().getDimension(R.dimen.tutorial_indicator_radius));

        mSkipView = findViewById(R.id.activity_tutorial_skiptour);
        mSkipView.setOnClickListener(new FinishClickListener());
        mGotItView = findViewById(R.id.activity_tutorial_button_gotit);
        mGotItView.setOnClickListener(new FinishClickListener());
    }

    /**
     * An entry that is not a resource comes back as 0, the default given to getResourceId.
     */
    private int[] getImageResourceArray(int resourceId) {
        final TypedArray typedArray = getResources().obtainTypedArray(resourceId);
        final int length = typedArray.length();
        final int[] resIds = new int[length];
        for (int i = 0; i < length; i++) {
            resIds[i] = typedArray.getResourceId(i, 0);
        }
        // The TypedArray must be recycled once read; the IDs were copied into resIds first, so
        // they stay usable.
        typedArray.recycle();
        return resIds;
    }

    private class ImageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Positions start at zero, so with four images position 3 is the last page and shows
            // Got it instead of Skip.
            if (position + 1 == mAdapter.getCount()) {
                mGotItView.setVisibility(View.VISIBLE);
                mSkipView.setVisibility(View.INVISIBLE);
            } else {
                mGotItView.setVisibility(View.INVISIBLE);
                mSkipView.setVisibility(View.VISIBLE);
            }
            // Keeps the largest position selected so far; selecting 0, 2, then 1 leaves it at 2.
            mHighestViewedPosition = mHighestViewedPosition >= position ? mHighestViewedPosition : position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    /**
     * Skip and Got it share this listener; neither stores anything before closing.
     */
    private class FinishClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    private class TutorialAdapter extends FragmentPagerAdapter {

        /**
         * Index i holds the image for pager position i.
         */
        private int[] mImageIds;

        public TutorialAdapter(FragmentManager fm, int[] imageIds) {
            super(fm);
            mImageIds = imageIds;
        }

        @Override
        public Fragment getItem(int position) {
            TutorialFragment fragment = new TutorialFragment();
            // The image is passed by setter rather than arguments. TutorialFragment keeps it
            // across rotation by retaining its instance, and in its saved state.
            fragment.setImageResource(mImageIds[position]);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count is the number of entries in the array resource.
            return mImageIds.length;
        }
    }
}
