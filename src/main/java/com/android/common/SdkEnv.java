package com.android.common;

import android.content.Context;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SDK's environment: the context that the SDK's start hands in, with its screen size in
 * pixels, the cache folder name and the MD5 names of cached files.
 */
public class SdkEnv {

    /**
     * Folder between the files directory and a cache root. It starts and ends with '/', because
     * the callers join it to both sides without a separator.
     */
    public static final String CACHE_DIR = "/sdk_cache/";

    /**
     * One shared instance; its screen size holds only after setContext.
     */
    private static final SdkEnv ENV = new SdkEnv();
    /**
     * Keeps the context handed in until the next setContext.
     */
    private static Context context;

    public int screenWidth;
    public int screenHeight;

    public static void setContext(Context context) {
        SdkEnv.context = context;
        // The size is read only here, so a later change of screen size shows only after setContext
        // runs again.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ENV.screenWidth = metrics.widthPixels;
        ENV.screenHeight = metrics.heightPixels;
    }

    public static SdkEnv env() {
        return ENV;
    }

    public static Context context() {
        return context;
    }

    /**
     * Lower-case MD5 of the text's UTF-8 bytes, always 32 hex digits.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masked to 0..255 so every byte prints as two hex digits, e.g. -1 as ff.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
