/*
 * Shows one tutorial image, whose resource can arrive before or after the view exists.
 * setImageResource stores it and applies it at once if the view is built; otherwise onCreateView
 * applies the stored value. onSaveInstanceState and onCreate carry the value across process death.
 */
package ca.zalvorio.hattrick.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.base.BaseFragment;

public class TutorialFragment extends BaseFragment {

    private static final String STATE_IMAGE_RES = "imageRes";

    private int mImageRes;
    private ImageView mTutorialImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        mTutorialImageView = view.findViewById(R.id.fragment_tutorial_imageview);
        mTutorialImageView.setImageResource(mImageRes);
        return view;
    }

    public void setImageResource(int resId) {
        mImageRes = resId;
        // Before onCreateView has run the view is null, so the value is only stored for later.
        if (mTutorialImageView != null) {
            mTutorialImageView.setImageResource(mImageRes);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so mImageRes survives configuration changes; the saved state brings it back
        // when the process was killed, as the pager then does not set it again.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            mImageRes = savedInstanceState.getInt(STATE_IMAGE_RES);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the read in onCreate; both use the STATE_IMAGE_RES key.
        outState.putInt(STATE_IMAGE_RES, mImageRes);
    }
}
