package com.EvdaTro.NewWestlife;

/**
 * The app's own attribute sets, as its controls read them.
 */
final class Attrs
{
  static final class Styleable
  {
    /** mode, height ratio, parent id, width ratio: the indices AspectRatioImageView reads. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
