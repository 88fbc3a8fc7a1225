/*
 * Draws a red 20×20 RoundImageView into a bitmap and checks the pixels: corners given radius 10
 * are transparent, while corners given radius 0 and the centre stay red.
 */
package com.android.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoundImageViewTest {

    @Test
    public void clipsOnlyRoundedCorners() {
        RoundImageView view = new RoundImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new ColorDrawable(Color.RED));
        // The assertions expect the first and fourth values to round the two left corners, (0,0)
        // and (0,19).
        view.setR(10, 0, 0, 10);
        // Exact measure and layout give the view 20×20 bounds before draw.
        view.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 20, 20);
        Bitmap out = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        // With a 10-pixel radius, the corner pixel lies outside the arc.
        assertEquals(Color.TRANSPARENT, out.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, out.getPixel(0, 19));
        assertEquals(Color.RED, out.getPixel(19, 0));
        assertEquals(Color.RED, out.getPixel(19, 19));
        // The centre (10,10) lies inside every rounded edge.
        assertEquals(Color.RED, out.getPixel(10, 10));
    }
}
