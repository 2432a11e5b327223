/*
 * Shows one image in a zoomable view. It loads the intent's image first, sized to the passed width
 * and height or through the feature request, and only once that load succeeds loads the big URI
 * into the same view with no placeholder. The first image thus stays on screen until the big one
 * arrives.
 */
package ca.zalvorio.hattrick.ui;

import android.os.Bundle;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.base.BaseActivity;
import ca.zalvorio.hattrick.ui.view.ImageViewTouchMinSize;
import ca.zalvorio.hattrick.util.ImgLoader;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Shows an image full screen, zoomable. The image already on screen is shown at once, then the
 * large one replaces it.
 */
public class ImageActivity extends BaseActivity {

    private ImageViewTouchMinSize mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        mImageView = findViewById(R.id.image);

        Bundle extras = getIntent().getExtras();
        // With no extras there is nothing to show, so the screen closes at once.
        if (extras == null) {
            finish();
            return;
        }
        final String bigUri = extras.getString("IMAGE_BIG_URI_EXTRA");
        final boolean isFeature = extras.getBoolean("IS_FEATURE_EXTRA");
        final int width = extras.getInt("IMAGE_WIDTH_EXTRA");
        final int height = extras.getInt("IMAGE_HEIGHT_EXTRA");

        // The same sizing and feature flag apply to both loads.
        request(extras.getString("IMAGE_URI_EXTRA"), isFeature, width, height).into(mImageView, new Callback() {
            @Override
            public void onSuccess() {
                if (bigUri != null) {
                    // noPlaceholder keeps the first image visible during this second load.
                    request(bigUri, isFeature, width, height).noPlaceholder().into(mImageView);
                }
            }

            // A failed first load leaves the view empty and never starts the big one.
            @Override
            public void onError(Exception e) {
            }
        });
    }

    private RequestCreator request(String uri, boolean isFeature, int width, int height) {
        if (isFeature) {
            return ImgLoader.featurePicassoRequest(uri);
        }
        RequestCreator request = Picasso.get().load(uri);
        // Resizes only when both sizes are positive; a missing extra reads as 0, so the image
        // loads at its own size.
        return width > 0 && height > 0 ? request.resize(width, height) : request;
    }
}
