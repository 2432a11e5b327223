/*
 * Works out, once per process, the pixel sizes at which card, feature, hero and article images are
 * decoded, and which of three server widths (1920, 1280, 640) to request. It then builds Picasso
 * requests and picks image URLs from those sizes. Every public entry point first calls setSizes
 * when the volatile flag is clear. setSizes computes all sizes together under a class lock from
 * the screen width, the card props, resource dimens and the orientation, and sets the flag last.
 * resetImageSizes clears the flag so the next call recomputes. RoundedTransformation is a Picasso
 * transformation that rounds a bitmap's corners.
 */
package ca.zalvorio.hattrick.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.CardImage;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.abstracts.ContentBlockAbstract;
import ca.zalvorio.hattrick.ui.CardProps;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class ImgLoader {

    /**
     * Server image widths. setSizes buckets measured widths into them, and findSizedUrl and
     * getBlockPhotoUrl switch on them, so every request width it stores is one of these three.
     */
    private static final int LARGE_IMAGE_WIDTH = 1920;
    private static final int MEDIUM_IMAGE_WIDTH = 1280;
    private static final int SMALL_IMAGE_WIDTH = 640;

    // Volatile, so a thread that sees it set also sees the sizes written before it.
    private static volatile boolean imageSizeSet = false;

    /**
     * Cache sizes are the decode sizes passed to Picasso's resize; they stay -1 until setSizes
     * runs.
     */
    private static int sCardCacheWidth = -1;
    private static int sCardCacheHeight = -1;

    private static int sFeatureCacheWidth = -1;
    private static int sFeatureCacheHeight = -1;

    private static int sHeroCacheWidth = -1;
    private static int sHeroCacheHeight = -1;

    /**
     * Request widths choose which server URL to fetch and are always a bucket width, even when the
     * cache width is smaller.
     */
    private static int sCardRequestWidth = -1;
    private static int sFeatureRequestWidth = -1;

    private static int sFeatureArticleWidth = -1;
    private static int sFeatureArticleHeight= -1;

    /**
     * Only clears the flag; the old sizes stay until the next entry point recomputes them, which a
     * new orientation or screen width needs before it takes effect.
     */
    public static void resetImageSizes(){
        imageSizeSet = false;
    }

    public static RequestCreator cardPicassoRequest(Context context, String url) {
        if (!imageSizeSet){
            setSizes();
        }

        return Picasso.get()
                .load(url)
                .resize(sCardCacheWidth, sCardCacheHeight);
    }

    public static RequestCreator featurePicassoRequest(String url) {
        if (!imageSizeSet){
            setSizes();
        }
        return Picasso.get()
                .load(url)
                .resize(sFeatureCacheWidth, sFeatureCacheHeight);
    }

    /**
     * Uses the hero size, which in landscape comes from the banner dimens and otherwise equals the
     * feature size.
     */
    public static RequestCreator bannerPicassoRequest(String url) {
        if (!imageSizeSet){
            setSizes();
        }
        return Picasso.get()
                .load(url)
                .resize(sHeroCacheWidth, sHeroCacheHeight);
    }

    public static RequestCreator placeholderCardPicassoRequest(Context context, String url){

        if (!imageSizeSet) {
            setSizes();
        }

        // The height grows by the card's text section so the image also fills the area behind the
        // text; centerCrop keeps the aspect ratio by cropping whatever overflows the target box.
        int cardTextSectionHeight = (int) App.sAppContext.getResources().getDimension(R.dimen.card_text_section_height);
        return Picasso.get()
                .load(url)
                .resize(sCardCacheWidth, sCardCacheHeight + cardTextSectionHeight)
                .centerCrop();

    }

    public static RequestCreator categoryCardPicassoRequest(String url) {
        if (!imageSizeSet) {
            setSizes();
        }

        return Picasso.get()
                .load(url)
                .resize(sCardCacheWidth, sCardCacheHeight);
    }


    /**
     * Draws the source through a clamped bitmap shader into a new ARGB_8888 bitmap of the same
     * size, rounding its corners with the given radius.
     */
    public static class RoundedTransformation implements Transformation {

        private final float radius;
        private final boolean roundBottom;

        public RoundedTransformation(float radius, boolean roundBottom) {
            // The stored radius is one pixel less than the one passed in, and the cache key uses
            // this stored value.
            this.radius = radius - 1;

            this.roundBottom = roundBottom;
        }

        @Override public Bitmap transform(Bitmap source) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // True rounds all four corners. False then paints a plain rectangle over a bottom band
            // three radii high, so the bottom corners come out square. For example, radius 10 on a
            // 200-high bitmap stores 9 and repaints from row 173 down.
            if (roundBottom) {
                RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
                canvas.drawRoundRect(rect, radius, radius, paint);
            } else {
                RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
                canvas.drawRoundRect(rect, radius, radius, paint);
                canvas.drawRect(new RectF(0, (source.getHeight() - (radius * 3)), source.getWidth(), source.getHeight()), paint);
            }



            // Picasso expects a transformation that returns a new bitmap to recycle the source;
            // output here is always a fresh bitmap.
            if (source != output) {
                source.recycle();
            }

            return output;
        }

        /**
         * Picasso uses this key in its cache key, so two instances with the same stored radius and
         * flag share cached results.
         */
        @Override public String key() {
            return "rounded(radius=" + radius + ", roundBottom=" + roundBottom + ")";
        }
    }


    public static String getCardImageUrl(final CardImage cardImage) {
        if (!imageSizeSet){
            setSizes();
        }
        return findSizedUrl(sCardRequestWidth, cardImage);
    }

    public static String getFeatureImageUrl(final ContentAbstract contentAbstract) {
        if (!imageSizeSet){
            setSizes();
        }
        return findSizedUrl(sFeatureRequestWidth, contentAbstract);
    }

    /**
     * Maps a request width to the matching URL getter; any width other than the large or medium
     * bucket, including -1, falls to the small URL.
     */
    private static String findSizedUrl(int requestedSize, final CardImage cardImage) {
        if (!imageSizeSet){
            setSizes();
        }
        String imageUrl;
        switch (requestedSize) {
            case LARGE_IMAGE_WIDTH:
                imageUrl = cardImage.getFeatureImageLargeUrl();
                break;
            case MEDIUM_IMAGE_WIDTH:
                imageUrl = cardImage.getFeatureImageMediumUrl();
                break;
            default:
                imageUrl = cardImage.getFeatureImageSmallUrl();
                break;
        }

        return imageUrl;
    }

    /**
     * Content blocks follow the feature request width, so they use the same bucket as feature
     * images.
     */
    public static String getBlockPhotoUrl(ContentBlockAbstract contentBlock) {

        if (!imageSizeSet){
            setSizes();
        }

        String url;
        switch (sFeatureRequestWidth) {
            case LARGE_IMAGE_WIDTH:
                url = contentBlock.getLargeUrl();
                break;
            case MEDIUM_IMAGE_WIDTH:
                url = contentBlock.getMediumUrl();
                break;
            default:
                url = contentBlock.getSmallUrl();
                break;
        }

        return url;
    }

    private static void setSizes() {
        // This unlocked test lets the common path skip the lock.
        if (imageSizeSet) {
            return;
        }

        synchronized (ImgLoader.class) {
            //Check again after entering synchronized block to avoid multiple initializations
            if (imageSizeSet){
                return;
            }

            //Get the app context
            Context appContext = App.sAppContext;

            //Get the screen dimensions
            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Only the width is used, for the feature and article sizes.
            int screenWidth = size.x;

            //Get the application resources
            Resources resources = appContext.getResources();

            TypedValue ratioValue = new TypedValue();
            // image_ratio is read as a float, width over height, with references resolved; each
            // height below is ceil(width / ratio).
            resources.getValue(R.dimen.image_ratio, ratioValue, true);

            //Set Card Image size
            CardProps cardProps = CardProps.getCardProps(App.sAppContext.getApplicationContext());
            int imageWidth = (int) cardProps.cardImageWidth;
            // A width of at least a bucket snaps down to that bucket. Below 640 the image is
            // cached at its own width, but the 640 URL is still requested and scaled down. For
            // example, 1000 gives cache and request 640; 500 gives cache 500 and request 640.
            if (imageWidth >= LARGE_IMAGE_WIDTH) {
                sCardCacheWidth = LARGE_IMAGE_WIDTH;
                sCardRequestWidth = LARGE_IMAGE_WIDTH;
            } else if (imageWidth >= MEDIUM_IMAGE_WIDTH) {
                sCardCacheWidth = MEDIUM_IMAGE_WIDTH;
                sCardRequestWidth = MEDIUM_IMAGE_WIDTH;
            } else if (imageWidth >= SMALL_IMAGE_WIDTH) {
                sCardCacheWidth = SMALL_IMAGE_WIDTH;
                sCardRequestWidth = SMALL_IMAGE_WIDTH;
            } else {
                sCardCacheWidth = imageWidth;
                sCardRequestWidth = SMALL_IMAGE_WIDTH;
            }

            // For example, width 640 with ratio 1.5 gives 426.67, rounded up to 427.
            sCardCacheHeight = (int) Math.ceil(sCardCacheWidth / ratioValue.getFloat());

            int itemListColumns = resources.getInteger(R.integer.item_list_columns);
            //With a single column, feature images use the card image sizes
            if (itemListColumns == 1) {
                sFeatureCacheWidth = sCardCacheWidth;
                sFeatureCacheHeight = sCardCacheHeight;
                sFeatureRequestWidth = sCardRequestWidth;
            } else {
                //Get the hero image desired width
                //If we have a tablet UI, screen width may be larger than we want. Otherwise, use full screen width
                int heroWidth = (int) resources.getDimension(R.dimen.article_featured_image_max_width);
                if (screenWidth < heroWidth) {
                    heroWidth = screenWidth;
                }
                // Same bucketing as the card width, applied to the capped hero width.
                if (heroWidth >= LARGE_IMAGE_WIDTH) {
                    sFeatureCacheWidth = LARGE_IMAGE_WIDTH;
                    sFeatureRequestWidth = LARGE_IMAGE_WIDTH;
                } else if (heroWidth >= MEDIUM_IMAGE_WIDTH) {
                    sFeatureCacheWidth = MEDIUM_IMAGE_WIDTH;
                    sFeatureRequestWidth = MEDIUM_IMAGE_WIDTH;
                } else if (heroWidth >= SMALL_IMAGE_WIDTH) {
                    sFeatureCacheWidth = SMALL_IMAGE_WIDTH;
                    sFeatureRequestWidth = SMALL_IMAGE_WIDTH;
                } else {
                    sFeatureCacheWidth = heroWidth;
                    sFeatureRequestWidth = SMALL_IMAGE_WIDTH;
                }

                sFeatureCacheHeight = (int) Math.ceil(sFeatureCacheWidth / ratioValue.getFloat());

            }

            //Set size of Article Image
            int maxFeatureImageWidth = (int) appContext.getResources().getDimension(R.dimen.article_featured_image_max_width);

            // The article image is never wider than the max dimen or the screen, and it is not
            // bucketed.
            if (screenWidth > maxFeatureImageWidth) {
                sFeatureArticleWidth = maxFeatureImageWidth;
            } else {
                sFeatureArticleWidth = screenWidth;
            }

            sFeatureArticleHeight = (int) Math.ceil(sFeatureArticleWidth / ratioValue.getFloat());

            //In landscape, size the hero banner from its dimens
            //Otherwise fall back to feature image dimensions
            Configuration config = resources.getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the height drives the size: banner height minus the text section,
                // then width = ceil(height * ratio). For example, 400 minus 100 gives 300, and
                // ratio 1.5 gives width 450.
                sHeroCacheHeight = (int) resources.getDimension(R.dimen.hero_banner_height);
                sHeroCacheHeight = sHeroCacheHeight - (int) resources.getDimension(R.dimen.hero_text_section_height);
                sHeroCacheWidth = (int) Math.ceil(sHeroCacheHeight * ratioValue.getFloat());
            } else {
                sHeroCacheHeight = sFeatureCacheHeight;
                sHeroCacheWidth = sFeatureCacheWidth;
            }

            //Set a bool to indicate that we have set the sizes
            imageSizeSet = true;
        }
    }

    /**
     * Width in pixels of the article image: the smaller of the screen width and the max dimen.
     */
    public static int getFeatureArticleWidth() {
        if (!imageSizeSet) {
            setSizes();
        }
        return sFeatureArticleWidth;
    }

    public static int getFeatureArticleHeight(){
        if (!imageSizeSet) {
            setSizes();
        }
        return sFeatureArticleHeight;
    }

}
