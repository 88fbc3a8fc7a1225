/*
 * Robolectric tests that drive AndroidSdk as an app would, each starting from a fresh Activity and
 * AndroidSdk.onCreate. They check what onCreate sets up, the screen scaling of every banner
 * element and a banner fitted to an explicit size. They also check that a config that does not
 * parse adds nothing, and that a banner comes off by close click, by hide and by a new show under
 * the same tag.
 */
package com.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.common.SdkCache;
import com.android.common.SdkEnv;
import com.android.common.SdkLog;
import com.android.view.RoundImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start, show and close: the SDK as an app drives it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSdkTest {

    private Activity activity;
    private ViewGroup content;

    @Before
    public void start() {
        // Robolectric's setup brings the activity to resumed, and onCreate must follow before any
        // show call, because showNativeBanner adds to the stored activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidSdk.onCreate(activity);
        content = activity.findViewById(android.R.id.content);
    }

    @Test
    public void onCreateSetsUpEnvironmentCacheAndLog() {
        assertSame(activity, SdkEnv.context());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, SdkEnv.env().screenWidth);
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, SdkEnv.env().screenHeight);
        // The cache root lies under the files directory and a write to it succeeds, so makeValid
        // took effect.
        assertTrue(SdkCache.cache().internalRoot().startsWith(activity.getFilesDir() + "/"));
        assertTrue(SdkCache.cache().cache("key", new byte[]{1}, false));
        assertFalse(SdkLog.debug());
    }

    @Test
    public void showsEveryElementScaledByScreen() {
        AndroidSdk.showNativeBanner("main", "banner.json", 7, 9, 0, 0);
        // With w and h at 0, the layout keeps its own scale, which the test expects to be screen
        // width over 160 and height over 235. On a 320x470 screen both are 2, so the banner's
        // width is (int) (160 * 2) = 320 and its height (int) (50 * 2) = 100.
        float sx = SdkEnv.env().screenWidth / 160f;
        float sy = SdkEnv.env().screenHeight / 235f;
        assertEquals(1, content.getChildCount());
        ViewGroup banner = (ViewGroup) content.getChildAt(0);
        // x and y become translations, not margins, so they are checked unscaled.
        assertEquals(7f, banner.getTranslationX(), 0);
        assertEquals(9f, banner.getTranslationY(), 0);
        assertEquals((int) (160 * sx), banner.getLayoutParams().width);
        assertEquals((int) (50 * sy), banner.getLayoutParams().height);
        assertTrue(banner.getBackground() instanceof NinePatchDrawable);

        TextView title = banner.findViewWithTag("ad_title");
        assertEquals(0xFF212121, title.getCurrentTextColor());
        assertEquals(9 * sx, title.getTextSize(), 0.01);
        assertEquals(50 * sx, title.getTranslationX(), 0);
        assertEquals(3 * sy, title.getTranslationY(), 0);
        assertEquals((int) (90 * sx), title.getLayoutParams().width);
        assertEquals((int) (12 * sy), title.getLayoutParams().height);
        TextView subtitle = banner.findViewWithTag("ad_subtitle");
        assertEquals("own alpha byte keeps its RGB", 0xFF5D4037, subtitle.getCurrentTextColor());
        assertEquals(0xFF424242, ((TextView) banner.findViewWithTag("ad_desc")).getCurrentTextColor());
        assertTrue(banner.findViewWithTag("ad_image") instanceof FrameLayout);
        assertTrue(banner.findViewWithTag("ad_icon") instanceof RoundImageView);
        assertEquals(112 * sx, banner.findViewWithTag("ad_choices").getTranslationX(), 0);
        assertNotNull(((ImageView) banner.findViewWithTag("ad_close")).getDrawable());

        TextView action = banner.findViewWithTag("ad_action");
        assertEquals(0xFFFFFFFF, action.getCurrentTextColor());
        // The GIF view sits directly before the action in child order and shares its x, so it
        // draws beneath the action.
        View gif = banner.getChildAt(banner.indexOfChild(action) - 1);
        assertTrue(gif instanceof GifImageView);
        assertEquals(action.getTranslationX(), gif.getTranslationX(), 0);
        AnimatedImageDrawable animation = (AnimatedImageDrawable) ((GifImageView) gif).getDrawable();
        // isRunning shows that GifImageView started the animation.
        assertTrue(animation.isRunning());
    }

    @Test
    public void showsNinePatchActionScaledToGivenSize() {
        // An explicit w and h fit the layout to 320x100, so the layout params equal those numbers
        // and the action's text size, x and width are exact pixel values.
        AndroidSdk.showNativeBanner("nine", "banner_nine.json", 0, 0, 320, 100);
        View banner = content.getChildAt(0);
        assertEquals(320, banner.getLayoutParams().width);
        assertEquals(100, banner.getLayoutParams().height);
        TextView action = banner.findViewWithTag("ad_action");
        assertTrue(action.getBackground() instanceof NinePatchDrawable);
        assertEquals(16f, action.getTextSize(), 0.01);
        assertEquals(20f, action.getTranslationX(), 0);
        assertEquals(120, action.getLayoutParams().width);
    }

    @Test
    public void unparsableJsonShowsNothing() {
        // A config that fails to parse returns from showNativeBanner before anything is hidden or
        // added.
        AndroidSdk.showNativeBanner("broken", "broken.json", 0, 0, 320, 100);
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void closeClickOrHideTakesBannerOff() {
        AndroidSdk.showNativeBanner("a", "banner.json", 0, 0, 0, 0);
        AndroidSdk.showNativeBanner("b", "banner.json", 0, 0, 0, 0);
        // The second show under tag b hides the first b banner before adding, so the count stays
        // at two.
        AndroidSdk.showNativeBanner("b", "banner_nine.json", 0, 0, 0, 0);
        assertEquals("same tag replaces", 2, content.getChildCount());
        View a = content.getChildAt(0);
        // The close view removes its own banner from the content, as indexOfChild returning -1
        // confirms.
        a.findViewWithTag("ad_close").performClick();
        assertEquals(1, content.getChildCount());
        assertEquals(-1, content.indexOfChild(a));
        AndroidSdk.hideNativeBanner("b");
        // Hiding an unknown tag finds no registry entry and changes nothing.
        AndroidSdk.hideNativeBanner("unknown");
        assertEquals(0, content.getChildCount());
    }
}
