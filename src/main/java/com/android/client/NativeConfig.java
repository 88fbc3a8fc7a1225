/*
 * Turns a JSON layout description into a flat integer table of element records, and later builds a
 * FrameLayout of absolutely positioned, tagged child views from that table. The constructor fills
 * configs and the design size w and h, and sets scale factors from the screen size; setScale can
 * replace those factors before createView runs. createView walks configs one record at a time, and
 * translate reads each record's x, y, w and h, multiplying them by scaleX and scaleY. The decoded
 * background bitmap is kept in a static field shared by all instances, so the next decode can
 * reuse its memory.
 */
package com.android.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.common.NinePatchBitmapFactory;
import com.android.common.SdkCache;
import com.android.common.SdkEnv;
import com.android.view.RoundImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class NativeConfig {

    /**
     * Type codes that start each record in configs; createView switches on them to pick the view
     * type and to know how many slots the record occupies.
     */
    public static final int TITLE = 0;
    public static final int SUBTITLE = 1;
    public static final int ICON = 2;
    public static final int IMAGE = 3;
    public static final int DETAIL = 4;
    public static final int ACTION = 5;
    public static final int ADCHOICES = 6;
    public static final int CLOSE = 7;
    /**
     * Last decoded container background; createView passes it as inBitmap so the next decode can
     * fill the same memory, whichever instance runs it.
     */
    private static Bitmap background;

    private String bg;
    private String actionBg;
    private String closeBg;
    /**
     * Flat records: text kinds hold code, x, y, w, h, color and size (7 slots); image, icon and
     * close hold code, x, y, w and h (5); adchoice holds code, x and y (3).
     */
    private Integer[] configs;
    /**
     * Icon corner radius in design units, scaled by scaleX when the view is built.
     */
    private int iconR;
    /**
     * Multipliers from design units to pixels; they stay at 1 unless sw, sh or setScale change
     * them.
     */
    float scaleX = 1;
    float scaleY = 1;
    private int w,h;

    private void parseText(JSONObject element, ArrayList<Integer> confs) throws JSONException {
        parseCommon(element,confs);
        // Parses the color as hexadecimal after dropping a 0x prefix; parsing as a Long accepts
        // eight-digit values before the cast to int. Alpha is then forced opaque, so "0x336699"
        // becomes 0xFF336699 and any alpha given in the JSON is overwritten.
        int color = (int) Long.parseLong(element.getString("color").replace("0x",""),16);
        color |= 0xFF000000;
        confs.add(color);
        // Appended after x, y, w and h, so color lands at record offset 5 and size at offset 6,
        // where createView reads them.
        confs.add(element.getInt("size"));
    }

    /**
     * A missing key makes getInt throw JSONException, which aborts the whole constructor.
     */
    private void parseCommon(JSONObject element, ArrayList<Integer> confs) throws JSONException {
        confs.add(element.getInt("x"));
        confs.add(element.getInt("y"));
        confs.add(element.getInt("w"));
        confs.add(element.getInt("h"));
    }

    /**
     * Design size scaled to pixels; for example, w 320 with scaleX 2 gives 640.
     */
    public int[] getSize(){
        return new int[]{
                (int) (w * scaleX),
                (int) (h * scaleY)
        };
    }

    /**
     * Picks factors so the design size maps to the given pixel size: width 720 over w 360 gives
     * scaleX 2. Because the division is in float, a w of zero yields infinity rather than an
     * exception.
     */
    public void setScale(float width, float height){
        scaleX = width / w;
        scaleY = height / h;
    }

    public NativeConfig(JSONObject layout) throws JSONException {
        ArrayList<Integer> confs = new ArrayList<>();
        // Records are appended in the JSONObject's key iteration order, and keys not listed in the
        // switch are skipped.
        for(Iterator<String> keys = layout.keys(); keys.hasNext();){
            String key = keys.next();
            switch (key){
                case "w":
                    w = layout.getInt(key);
                    break;
                case "h":
                    h = layout.getInt(key);
                    break;
                case "sw":
                    // Screen width divided by the design width; for example, 1080 over 360 gives
                    // scaleX 3. A later setScale call overrides it.
                    scaleX = (float) SdkEnv.env().screenWidth / layout.getInt(key);
                    break;
                case "sh":
                    scaleY = (float) SdkEnv.env().screenHeight / layout.getInt(key);
                    break;
                case "bg":
                    bg = layout.getString(key);
                    break;
                case "title":
                    confs.add(TITLE);
                    parseText(layout.getJSONObject(key),confs);
                    break;
                case "subtitle":
                    confs.add(SUBTITLE);
                    parseText(layout.getJSONObject(key),confs);
                    break;
                case "desc":
                    confs.add(DETAIL);
                    parseText(layout.getJSONObject(key),confs);
                    break;
                case "action":
                    confs.add(ACTION);
                    JSONObject obj = layout.getJSONObject(key);
                    parseText(obj,confs);
                    // The action background is optional here and may be a .gif, which createView
                    // handles as a separate view.
                    actionBg = obj.optString("bg");
                    break;
                case "image":
                    confs.add(IMAGE);
                    parseCommon(layout.getJSONObject(key),confs);
                    break;
                case "icon":
                    confs.add(ICON);
                    obj = layout.getJSONObject(key);
                    parseCommon(obj,confs);
                    // The radius key is required; without it getInt throws.
                    iconR = obj.getInt("radius");
                    break;
                case "adchoice":
                    confs.add(ADCHOICES);
                    obj = layout.getJSONObject(key);
                    // Only a position is stored; the view sizes itself.
                    confs.add(obj.getInt("x"));
                    confs.add(obj.getInt("y"));
                    break;
                case "close":
                    confs.add(CLOSE);
                    obj = layout.getJSONObject(key);
                    parseCommon(obj,confs);
                    closeBg = obj.getString("bg");
                    break;
            }
        }
        configs = new Integer[confs.size()];
        confs.toArray(configs);
    }

    /**
     * The tag is captured by the close button's listener.
     */
    public View createView(final String tag) {
        Context context = SdkEnv.context();
        FrameLayout container = new FrameLayout(context);
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Offering the previous bitmap lets the decoder reuse its memory when the sizes fit;
            // the new result then replaces the static reference.
            opts.inBitmap = background;
            InputStream is = SdkCache.cache().openAsset(bg);
            // The decoder fills the padding Rect, and the nine-patch drawable is built from the
            // bitmap. Any failure here is caught and logged, which leaves the container without a
            // background.
            Bitmap bmp = BitmapFactory.decodeStream(is, new Rect(), opts);
            is.close();
            background = bmp;
            Drawable drawable = NinePatchBitmapFactory.createNinePatchDrawable(container.getResources(), bmp);
            container.setBackgroundDrawable(drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // i advances by each record's slot count, so a record's fields are read at i+1 onward; an
        // unknown code moves on by one slot.
        for(int i=0;i<configs.length;){
            switch (configs[i]){
                case TITLE:
                case SUBTITLE:
                case DETAIL:
                case ACTION:
                    TextView text = new TextView(context);
                    if (configs[i] == TITLE){
                        text.setTag("ad_title");
                        text.setGravity(Gravity.CENTER_VERTICAL);
                    } else if (configs[i] == SUBTITLE){
                        text.setTag("ad_subtitle");
                        text.setGravity(Gravity.CENTER_VERTICAL);
                    } else if (configs[i] == DETAIL){
                        text.setTag("ad_desc");
                        text.setGravity(Gravity.CENTER_VERTICAL);
                    } else {
                        text.setTag("ad_action");
                        text.setGravity(Gravity.CENTER);
                        try {
                            if(actionBg.endsWith(".gif")){
                                // A GIF action background is added as its own view at the action's
                                // position before the text view, so the FrameLayout draws the GIF
                                // underneath the text.
                                GifImageView iv = new GifImageView(context);
                                iv.setGifInputStream(SdkCache.cache().openAsset(actionBg));
                                translate(container,iv,i);
                            } else {
                                InputStream is = SdkCache.cache().openAsset(actionBg);
                                Bitmap bmp = BitmapFactory.decodeStream(is);
                                is.close();
                                // A non-GIF background is decoded as a bitmap and becomes a
                                // nine-patch drawable on the text view itself.
                                Drawable drawable = NinePatchBitmapFactory.createNinePatchDrawable(text.getResources(), bmp);
                                text.setBackgroundDrawable(drawable);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Color and size sit at offsets 5 and 6. The size is taken as pixels and
                    // scaled by scaleX, so 14 at scaleX 2 gives 28px.
                    text.setTextColor(configs[i+5]);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX,configs[i+6]*scaleX);
                    translate(container,text, i);
                    i += 7;
                    break;
                case IMAGE:
                    FrameLayout f = new FrameLayout(context);
                    f.setTag("ad_image");
                    translate(container, f, i);
                    i += 5;
                    break;
                case ICON:
                    RoundImageView iv = new RoundImageView(context);
                    // The same radius is used on all four corners and is scaled horizontally only:
                    // radius 8 at scaleX 1.5 gives 12.
                    int r = (int) (iconR * scaleX);
                    iv.setR(r,r,r,r);
                    iv.setTag("ad_icon");
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    translate(container,iv, i);
                    i += 5;
                    break;
                case ADCHOICES:
                    TextView v = new TextView(context);
                    v.setTag("ad_choices");
                    // Scales the view's default size; the view keeps wrap-content dimensions, and
                    // only its position comes from the record.
                    v.setTextSize(v.getTextSize() * scaleX);
                    v.setTranslationX(configs[i+1]*scaleX);
                    v.setTranslationY(configs[i+2]*scaleY);
                    container.addView(v,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    i += 3;
                    break;
                case CLOSE:
                    ImageView close = new ImageView(context);
                    close.setTag("ad_close");
                    close.setScaleType(ImageView.ScaleType.FIT_XY);
                    translate(container,close,i);
                    Bitmap bmp = BitmapFactory.decodeStream(SdkCache.cache().openAsset(closeBg));
                    close.setImageBitmap(bmp);
                    // Passes the createView tag to AndroidSdk.hideNativeBanner when the close
                    // image is tapped.
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AndroidSdk.hideNativeBanner(tag);
                        }
                    });
                    i += 5;
                    break;
                default:
                    i++;
                    break;
            }
        }
        return container;
    }

    /**
     * Converts design offsets to pixels: x 10 at scaleX 2 becomes a translation of 20 from the
     * container's top-left corner. The child is then added with a fixed, scaled width and height.
     */
    private void translate(ViewGroup container, View v, int i){
        v.setTranslationX(configs[i+1]*scaleX);
        v.setTranslationY(configs[i+2]*scaleY);
        int width = (int) (configs[i+3]*scaleX);
        int height = (int) (configs[i+4]*scaleY);
        container.addView(v,width,height);
    }

    /**
     * Reads the layout as asset text rather than from the cache; returns null when the JSON does
     * not parse.
     */
    public static NativeConfig createNativeConfig(String configFile){
        String s = SdkCache.cache().readText(configFile, true, false);
        try {
            return new NativeConfig(new JSONObject(s));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
