/*
 * Base activity that places a subclass layout inside a scroll view over a full-screen background
 * image. onCreate sets the shell layout and loads the background with Picasso, fitted and
 * centre-cropped to the image view. A subclass's setContentView then inflates into the scroll
 * view, so it must come after super.onCreate.
 */
package ca.zalvorio.hattrick.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ScrollView;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.base.BaseActivity;

import com.squareup.picasso.Picasso;

/**
 * A generic base class that shows a full-screen background image behind a scrolling body
 */
public class FullBackgroundBaseActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_full_background_base);

        //Set background
        ImageView backgroundImageView = findViewById(R.id.background_image);
        Picasso.get().load(R.drawable.registration_background).fit().centerCrop().into(backgroundImageView);
    }

    @Override
    public void setContentView(final int layoutResId) {
        // A ScrollView accepts only one direct child, so each subclass can call setContentView
        // only once.
        ScrollView scrollView = findViewById(R.id.body_scrollview);
        getLayoutInflater().inflate(layoutResId, scrollView, true);
    }
}
