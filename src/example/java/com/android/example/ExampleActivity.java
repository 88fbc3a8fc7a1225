package com.android.example;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.client.AndroidSdk;

/**
 * Does an app's part: starts the SDK and shows the example banner.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK has to start first: showNativeBanner adds its view to the activity stored here
        // and scales by the screen size read here.
        AndroidSdk.onCreate(this);
        AndroidSdk.showNativeBanner("example", "banner.json", 0, 40, 0, 0);
        // The tagged views exist only once showNativeBanner has added the banner, so filling must
        // come after it.
        fillAd(findViewById(android.R.id.content));
    }

    /**
     * A plain stand-in for the ad service, which would fill the banner's tagged views with an
     * ad's words and images: here they get a few plain words and colours.
     */
    private static void fillAd(View content) {
        ((TextView) content.findViewWithTag("ad_title")).setText("Example title");
        ((TextView) content.findViewWithTag("ad_subtitle")).setText("A plain subtitle");
        ((TextView) content.findViewWithTag("ad_desc")).setText("Words where the ad's text goes");
        ((TextView) content.findViewWithTag("ad_action")).setText("Install");
        ((TextView) content.findViewWithTag("ad_choices")).setText("Ad");
        content.findViewWithTag("ad_image").setBackgroundColor(0xFF2E7D32);
        ((ImageView) content.findViewWithTag("ad_icon")).setImageDrawable(new ColorDrawable(0xFF6A1B9A));
    }
}
