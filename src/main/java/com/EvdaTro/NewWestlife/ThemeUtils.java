/*
 * Each helper takes a context, which is usually one wrapped in a style by obtainStyle. Colour
 * reads go through obtainStyledAttributes with a one-element attribute array, and each TypedArray
 * is recycled before returning.
 */
package com.EvdaTro.NewWestlife;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's themes: a style is a context wrapped in that style.
 */
public class ThemeUtils
{
  /** The style resource an attribute names, or 0 when it names none. */
  public static int resolveResourceId(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    // resolveAttribute's true argument follows references, so the returned id is the final
    // resource.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }
  
  public static Context obtainStyle(Context context, int styleRes)
  {
    // The wrapper takes styleRes as its theme, so attributes read through it come from that style.
    return new ContextThemeWrapper(context, styleRes);
  }
  
  public static int getTextColor(Context style)
  {
    return getAttributeColor(style, android.R.attr.textColorPrimary);
  }
  
  /** The style's secondary text colour, or the given primary colour when it has none. */
  public static int getSecondaryColor(Context style, int primaryColor)
  {
    TypedArray a = style.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
    // primaryColor is returned when the attribute is absent from the style.
    int color = a.getColor(0, primaryColor);
    a.recycle();
    return color;
  }
  
  /** The colour of a theme attribute, 0 when unresolved. */
  public static int getAttributeColor(Context context, int attr)
  {
    TypedArray a = context.obtainStyledAttributes(new int[] { attr });
    // 0 is returned when the attribute is absent.
    int color = a.getColor(0, 0);
    a.recycle();
    return color;
  }
}
