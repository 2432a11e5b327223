/*
 * Computes card layout sizes from resource dimensions and the display width, then caches them in
 * one shared instance built lazily under a class lock with a second null check. resetCardProps
 * drops that instance and the loader's image sizes, so the next getCardProps call measures again.
 */
package ca.zalvorio.hattrick.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.util.ImgLoader;

public class CardProps {

  private static final float SHADOW_MULTIPLIER = 1.5f;

  private static CardProps sCardProps;

  public final int vShadowOffset;
  public final int hShadowOffset;

  public final float cardImageWidth;
  public final float cardImageHeight;

  public final float actualOuterPadding;
  public final float actualInnerPadding;

  public static CardProps getCardProps(Context context) {
    if (sCardProps == null) synchronized (CardProps.class) {
      if (sCardProps == null) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        sCardProps = new CardProps(context, width);
      }
    }
    return sCardProps;
  }

  public static synchronized void resetCardProps() {
    sCardProps = null;
    ImgLoader.resetImageSizes();
  }

  CardProps(Context context, int deviceWidth) {
    Resources r = context.getResources();

    float elevation = r.getDimension(R.dimen.cardview_default_elevation);

    // Shadows are rounded up to whole pixels, with the vertical one 1.5 times the elevation: an
    // elevation of 2 gives 3 vertically and 2 horizontally.
    vShadowOffset = (int) Math.ceil(SHADOW_MULTIPLIER * elevation);
    hShadowOffset = (int) Math.ceil(elevation);

    float padding = r.getDimension(R.dimen.outer_grid_padding);
    float innerPadding = r.getDimension(R.dimen.inner_grid_padding);
    int columns = r.getInteger(R.integer.item_list_columns);

    // The outer padding on both sides and the gaps between columns are split equally among the
    // columns: width 1080, padding 16, inner 8, 2 columns gives (1080 - 32 - 8) / 2 = 520; a ratio
    // of 1.5 then gives a height of about 346.7.
    cardImageWidth = (deviceWidth - 2 * padding - ((columns - 1) * innerPadding)) / columns;

    actualOuterPadding = (float) Math.ceil(padding);
    actualInnerPadding = (float) Math.ceil(innerPadding);

    TypedValue aspectRatio = new TypedValue();
    r.getValue(R.dimen.image_ratio, aspectRatio, true);

    cardImageHeight = cardImageWidth / aspectRatio.getFloat();
  }
}
