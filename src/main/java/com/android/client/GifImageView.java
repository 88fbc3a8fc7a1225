/*
 * Shows GIF data by buffering a stream into memory and decoding it with ImageDecoder, then starts
 * the result when it is animated. FIT_XY stretches the image to the view's bounds.
 */
package com.android.client;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Shows a GIF and plays it where it is animated.
 */
class GifImageView extends ImageView {

    GifImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * Reads the whole stream and closes it.
     */
    void setGifInputStream(InputStream is) throws IOException {
        // The whole stream is buffered because the decoder source here is built from a ByteBuffer.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            is.close();
        }
        Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes.toByteArray())));
        setImageDrawable(drawable);
        // Only an animated GIF yields an Animatable drawable; a still image is just shown.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
