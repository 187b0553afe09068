package com.mideria.card;

import android.graphics.Color;

/**
 * Utility for colors 
 */
public class ColorUtil {
  
  /**
   * Alpha 255 is fully opaque, so colorOpaque drops any alpha the input colour carried.
   */
  private static int defaultAlpha = 255;

  /** Returns the color with the default (fully opaque) alpha */
  public static int colorOpaque(int color) {
    return colorWithAlpha(color, defaultAlpha); 
  }

  /** Get color with specified alpha */
  public static int colorWithAlpha(int color, int alpha) {
    // Only the red, green and blue channels of the input are kept; its own alpha is replaced.
    return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
  }

}
