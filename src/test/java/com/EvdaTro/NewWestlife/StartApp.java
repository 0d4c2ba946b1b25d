/*
 * Runs the app under Robolectric as a single test: it opens a screen through RobolectricHost,
 * prints the texts the screen shows and renders its window to a file. NATIVE graphics mode makes
 * drawing produce real pixels in the bitmap.
 */
package com.EvdaTro.NewWestlife;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (see the README): opens the launcher, then the screen named by
 * -Dscreen (a title, e.g. "Playlist 482728") as a user would, prints what it shows and saves a PNG
 * to -Dpng (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
  @Test
  public void start() throws Exception
  {
    String screen = System.getProperty("screen", "");
    // An unset or empty screen property opens the launcher itself, passed on as null.
    Activity activity = new RobolectricHost().open(screen.isEmpty() ? null : screen).get();
    System.out.println("Screen: " + activity.getTitle());
    View root = activity.getWindow().getDecorView();
    print(root);
    // Measured and laid out at exactly 480 by 800 pixels, so the drawing fills a bitmap of the
    // same size whatever display Robolectric sets up.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    String png = System.getProperty("png", "target/screen.png");
    try (FileOutputStream out = new FileOutputStream(png))
    {
      // The quality value is ignored for PNG, which is lossless.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png);
  }

  /**
   * Walks the tree depth first, skips a whole subtree when its root is not VISIBLE, and prints
   * each non-empty text indented by two spaces.
   */
  private static void print(View view)
  {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
