/*
 * Static helpers that convert a dimension resource to dp and scale a bitmap to a target width
 * while keeping its aspect ratio.
 */
package ru.ralvodex.myugra.banner;

import android.content.Context;
import android.graphics.Bitmap;

import ru.ralvodex.myugra.utils.Debug;

public class BannerUtil {

  /**
   * getDimension returns pixels, and dividing by density gives dp, truncated; for example 48px at
   * density 2.0 gives 24.
   */
  public static int getDpFromDimension(Context context, int dimensitionId) {
    return (int) (context.getResources().getDimension(dimensitionId) / context.getResources()
        .getDisplayMetrics().density);
  }

  public static Bitmap scaleToFitHeight(Bitmap b, int width)
  {
    // A 200x100 bitmap scaled to width 400 gives a factor of 2.0 and a height of 200.
    float factor = (float)width / (float)b.getWidth();
    if (width != 0) {
        Debug.logMessage(BannerUtil.class.toString(), "Width = " + width);
    }
    return Bitmap.createScaledBitmap(b, width, (int) (b.getHeight() * factor), true);
  }

}
