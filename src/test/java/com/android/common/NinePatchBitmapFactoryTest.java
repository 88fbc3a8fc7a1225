/*
 * Tests NinePatchBitmapFactory on hand-drawn 7x7 bitmaps. One has guides and is checked for its
 * stretch region, padding and drawn pixels. The other has none and must come back as a whole
 * BitmapDrawable.
 */
package com.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Guides of a raw ".9.png": stretch regions, padding, and no guides at all. */
@RunWith(RobolectricTestRunner.class)
public class NinePatchBitmapFactoryTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void stretchesOnlyGuidedRegionAndReadsPadding() {
        // 5x5 red content with a blue centre; only the centre row and column stretch.
        Bitmap raw = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
        // The guide rows and columns are cleared to transparent first, so only the black pixels
        // set after them mark regions.
        raw.eraseColor(Color.RED);
        for (int i = 0; i < 7; i++) {
            raw.setPixel(i, 0, Color.TRANSPARENT);
            raw.setPixel(0, i, Color.TRANSPARENT);
            // The bottom guide covers x 2 to 4, which is content index 1 to 3, giving divs [1, 4]:
            // left padding 1 and right padding 5 - 4 = 1.
            raw.setPixel(i, 6, i >= 2 && i <= 4 ? Color.BLACK : Color.TRANSPARENT);
            raw.setPixel(6, i, Color.TRANSPARENT);
        }
        raw.setPixel(3, 0, Color.BLACK);
        // One black pixel at 3 on each guide gives divs [2, 3], so only content row and column 2
        // stretch. With no right guide, the vertical padding falls back to them: top 2 and bottom
        // 5 - 3 = 2.
        raw.setPixel(0, 3, Color.BLACK);
        raw.setPixel(3, 3, Color.BLUE);

        Drawable drawable = NinePatchBitmapFactory.createNinePatchDrawable(res, raw);
        assertTrue(drawable instanceof NinePatchDrawable);
        assertEquals(5, drawable.getIntrinsicWidth());
        Rect padding = new Rect();
        drawable.getPadding(padding);
        assertEquals("bottom guide, then stretch region for the missing right guide", new Rect(1, 2, 1, 2), padding);

        Bitmap out = Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 25, 25);
        drawable.draw(new Canvas(out));
        // Drawn at 25x25, the fixed edges keep 2 pixels on each side and the stretched centre
        // spans x and y 2 to 22, so the middle is blue and the borders stay red.
        assertEquals(Color.BLUE, out.getPixel(12, 12));
        assertEquals(Color.RED, out.getPixel(12, 0));
        assertEquals(Color.RED, out.getPixel(0, 12));
        assertEquals(Color.RED, out.getPixel(24, 24));
    }

    @Test
    public void bitmapWithoutGuidesStaysWhole() {
        Bitmap plain = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.RED);
        Drawable drawable = NinePatchBitmapFactory.createNinePatchDrawable(res, plain);
        assertTrue(drawable instanceof BitmapDrawable);
        assertEquals(7, drawable.getIntrinsicWidth());
    }
}
