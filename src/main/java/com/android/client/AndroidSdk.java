package com.android.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.android.common.SdkCache;
import com.android.common.SdkEnv;
import com.android.common.SdkLog;

import java.util.HashMap;

/**
 * The SDK's start and its registry of native banners shown over the activity's content.
 */
public class AndroidSdk {

    /**
     * At most one view per tag; the static map holds each banner view until it is hidden.
     */
    private static final HashMap<String, View> BANNERS = new HashMap<>();
    /**
     * Set by onCreate; showNativeBanner needs it, so onCreate must come first.
     */
    private static Activity activity;

    public static void onCreate(Activity activity) {
        AndroidSdk.activity = activity;
        SdkEnv.setContext(activity);
        SdkCache.cache().makeValid(activity);
        SdkLog.setDebug(activity);
    }

    /**
     * Shows the layout of configFile at (x, y) pixels under tag. Positive w and h fit the layout
     * to that size; otherwise its own scale stays. A config that does not parse shows nothing.
     */
    public static void showNativeBanner(String tag, String configFile, int x, int y, int w, int h) {
        NativeConfig config = NativeConfig.createNativeConfig(configFile);
        if (config == null) {
            return;
        }
        if (w > 0 && h > 0) {
            config.setScale(w, h);
        }
        // Taking off the old banner of the same tag first keeps one view per tag; otherwise the
        // old view would stay on screen untracked.
        hideNativeBanner(tag);
        View view = config.createView(tag);
        view.setTranslationX(x);
        view.setTranslationY(y);
        int[] size = config.getSize();
        // The size is read after setScale, so a given w and h become these layout params exactly.
        activity.addContentView(view, new ViewGroup.LayoutParams(size[0], size[1]));
        BANNERS.put(tag, view);
    }

    public static void hideNativeBanner(String tag) {
        View view = BANNERS.remove(tag);
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
