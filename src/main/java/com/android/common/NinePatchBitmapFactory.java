package com.android.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Builds a NinePatchDrawable from a raw ".9.png" bitmap that still has its one-pixel guide
 * border, as aapt leaves it under assets. Black pixels in the top and left guides mark the
 * stretch regions, those in the bottom and right guides the padding.
 */
public class NinePatchBitmapFactory {

    /** Res_png_9patch: no single colour hint for a patch. */
    private static final int NO_COLOR = 0x00000001;
    /** Size of the serialized Res_png_9patch header before the divs. */
    private static final int HEADER_SIZE = 32;

    /**
     * Returns a NinePatchDrawable of the bitmap without its border, or a plain BitmapDrawable of
     * the whole bitmap when it has no guides.
     */
    public static Drawable createNinePatchDrawable(Resources res, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A guide border needs at least one content pixel inside it, so a side of 1 or 2 pixels is
        // shown whole.
        if (width < 3 || height < 3) {
            return new BitmapDrawable(res, bitmap);
        }
        int[] top = new int[width - 2];
        int[] left = new int[height - 2];
        int[] bottom = new int[width - 2];
        int[] right = new int[height - 2];
        // A one-row or one-column read that skips the corner pixels; a 7x7 bitmap gives 5 values
        // per guide.
        bitmap.getPixels(top, 0, width - 2, 1, 0, width - 2, 1);
        bitmap.getPixels(bottom, 0, width - 2, 1, height - 1, width - 2, 1);
        bitmap.getPixels(left, 0, 1, 0, 1, 1, height - 2);
        bitmap.getPixels(right, 0, 1, width - 1, 1, 1, height - 2);
        ArrayList<Integer> xDivs = divs(top);
        ArrayList<Integer> yDivs = divs(left);
        // Without a stretch region on both axes there is no nine-patch to build.
        if (xDivs == null || yDivs == null || xDivs.isEmpty() || yDivs.isEmpty()) {
            return new BitmapDrawable(res, bitmap);
        }
        Rect padding = new Rect();
        // A padding guide may be missing or not a guide; padding() then takes the stretch region.
        padding(divs(bottom), xDivs, width - 2, padding, true);
        padding(divs(right), yDivs, height - 2, padding, false);

        // Divs count from the content's left and top, so they stay valid once the border is cut
        // off.
        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, width - 2, height - 2);
        // Example: one stretch run per axis gives 2 divs each, so 2 * 2 = 4 colours and a chunk of
        // 32 + 4 * (2 + 2 + 4) = 64 bytes.
        int colors = (xDivs.size() / 2 + 1) * (yDivs.size() / 2 + 1);
        ByteBuffer chunk = ByteBuffer.allocate(HEADER_SIZE + 4 * (xDivs.size() + yDivs.size() + colors))
                .order(ByteOrder.nativeOrder());
        chunk.put((byte) 1);
        // Each count must fit in one byte.
        chunk.put((byte) xDivs.size());
        chunk.put((byte) yDivs.size());
        chunk.put((byte) colors);
        // Offsets from the chunk start: x divs at 32, y divs after the x divs, colours after both.
        chunk.putInt(HEADER_SIZE);
        chunk.putInt(HEADER_SIZE + 4 * xDivs.size());
        chunk.putInt(padding.left);
        chunk.putInt(padding.right);
        chunk.putInt(padding.top);
        chunk.putInt(padding.bottom);
        chunk.putInt(HEADER_SIZE + 4 * (xDivs.size() + yDivs.size()));
        for (int div : xDivs) {
            chunk.putInt(div);
        }
        for (int div : yDivs) {
            chunk.putInt(div);
        }
        for (int i = 0; i < colors; i++) {
            chunk.putInt(NO_COLOR);
        }
        return new NinePatchDrawable(res, content, chunk.array(), padding, null);
    }

    /**
     * Start and end (exclusive) of each black run of a guide line. Null when the line holds a
     * pixel that is neither black nor transparent, so it is no guide.
     */
    private static ArrayList<Integer> divs(int[] line) {
        ArrayList<Integer> divs = new ArrayList<>();
        boolean inside = false;
        for (int i = 0; i < line.length; i++) {
            // Only opaque black counts as marked; fully transparent pixels are gaps, and any other
            // visible colour rejects the line.
            boolean black = line[i] == Color.BLACK;
            if (!black && Color.alpha(line[i]) != 0) {
                return null;
            }
            // Each edge is recorded; e.g. transparent, black, black, transparent, black gives 1,
            // 3, 4 and then 5 at the end.
            if (black != inside) {
                divs.add(i);
                inside = black;
            }
        }
        // A run that reaches the end is closed at the line's length, so divs always come in pairs.
        if (inside) {
            divs.add(line.length);
        }
        return divs;
    }

    /**
     * Sets the padding along one axis from its guide's first black run. A missing padding guide
     * takes the first stretch region's bounds, as aapt does.
     */
    private static void padding(ArrayList<Integer> guide, ArrayList<Integer> stretch, int size,
                                Rect padding, boolean horizontal) {
        // A guide that did not parse (null) counts as missing too.
        ArrayList<Integer> divs = guide == null || guide.isEmpty() ? stretch : guide;
        int start = divs.get(0);
        // The end is measured inward from the far edge: a run [2, 3] on a 5-pixel axis gives start
        // 2 and end 2.
        int end = size - divs.get(1);
        if (horizontal) {
            padding.left = start;
            padding.right = end;
        } else {
            padding.top = start;
            padding.bottom = end;
        }
    }
}
