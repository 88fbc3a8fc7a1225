/*
 * Builds ExampleActivity under Robolectric and prints the class, position and size of the banner
 * and of each tagged view inside it. It then draws the whole window into a PNG, clicks the close
 * view and reports whether the banner is still in the content view. It checks nothing; the output
 * is for a person to read.
 */
package com.android.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example under Robolectric and prints what it shows; it asserts nothing.
 * Run it with `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    /**
     * Every tag must be found inside the banner, since a null view makes the printf below throw on
     * getClass.
     */
    private static final String[] TAGS = {"ad_title", "ad_subtitle", "ad_desc", "ad_action",
            "ad_image", "ad_icon", "ad_choices", "ad_close"};

    @Test
    public void run() throws Exception {
        // setup() drives the activity through its start-up, so onCreate has already added the
        // banner before it is read.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is the content's first child because the activity sets no layout of its own.
        View banner = content.getChildAt(0);
        System.out.printf("banner %s at (%.0f, %.0f) size %dx%d%n", banner.getClass().getSimpleName(),
                banner.getX(), banner.getY(), banner.getWidth(), banner.getHeight());
        for (String tag : TAGS) {
            View view = banner.findViewWithTag(tag);
            System.out.printf("  %s %s at (%.0f, %.0f) size %dx%d%n", tag, view.getClass().getSimpleName(),
                    view.getX(), view.getY(), view.getWidth(), view.getHeight());
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and try-with-resources closes the file
        // even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/example.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/example.png");
        banner.findViewWithTag("ad_close").performClick();
        // indexOfChild returns -1 once the close click has removed the banner, so this line then
        // prints false.
        System.out.println("banner on screen after close click: " + (content.indexOfChild(banner) >= 0));
    }
}
