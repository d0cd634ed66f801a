/*
 * Imitates the incoming-call screen so the user can preview it: the default ringtone loops, the
 * accept button shakes, and the picture stored under image_url in the CallerID preferences appears
 * both as a sharp image and as a blurred background. When that file does not exist, the bundled
 * preimg drawable is used for both layers. The MediaPlayer in mp is the state shared across the
 * lifecycle methods: onPause pauses it, onResume restarts it, and onBackPressed and onDestroy
 * release it.
 */
package com.dorlabex.photocallerscreen.app.id;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlabex.photocallerscreen.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class Display_Preview extends Activity {
    ImageView img; //preview image
    TextView num; // caller number
    TextView name; // name of screen
    ImageView accept;
    String path;

    SharedPreferences preferences;
    Animation shakeAnimation; // shake animation
    private MediaPlayer mp;// ring tone player
    Typeface font; // font of txt

    private ImageLoader imageLoader;
    ImageView backgroundView;

    // Downscales the bitmap to 5% and blurs it
    public static Bitmap blurBitmap(Context context, Bitmap sentBitmap) {
        // Shrinking before blurring lets the 7.5 px radius spread over a large part of the picture
        // and keeps the work small, so a 1080 by 1920 bitmap becomes 54 by 96. Both sides must be
        // at least 10 px, because 0.05 times anything smaller rounds to zero.
        int w = Math.round(sentBitmap.getWidth() * 0.05f);
        int h = Math.round(sentBitmap.getHeight() * 0.05f);

        sentBitmap = Bitmap.createScaledBitmap(sentBitmap, w, h, false);
        // A copy of the same size serves as the output, so the blur reads from one allocation and
        // writes to a separate one.
        Bitmap bitmap = Bitmap.createBitmap(sentBitmap);
        RenderScript rs = RenderScript.create(context);

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, sentBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, bitmap);
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25.
        theIntrinsic.setRadius(7.5f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(bitmap);
        // Each call creates its own allocations, script and RenderScript context, so all are
        // destroyed here; the returned bitmap stays usable because copyTo has already filled it.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        return bitmap;
    }

    private void initImageLoader() {
        // Sets up the shared ImageLoader singleton with memory and disk caching and EXIF-based
        // rotation as defaults; it runs before displayImage is called in onCreate.
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(Display_Preview.this);
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.cacheInMemory(true);
        options.cacheOnDisk(true);
        options.considerExifParams(true);
        config.defaultDisplayImageOptions(options.build());
        imageLoader.init(config.build());

    }

    void setupCenterLayout() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (getResources().getDisplayMetrics().widthPixels * 307 / 1080),
                (getResources().getDisplayMetrics().heightPixels * 175 / 1920));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);


    }

    @Override
    public void onBackPressed() {
        // Stops the ringtone before leaving, so it does not keep playing, and drops the player,
        // so onPause leaves it alone.
        if (mp != null) mp.release();
        mp = null;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdisplay_preview);
        font = Typeface.createFromAsset(getAssets(), "montserrat.regular.ttf");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        img = findViewById(R.id.c_img);
        accept = findViewById(R.id.c_accept);
        num = findViewById(R.id.c_num);
        name = findViewById(R.id.c_name);
        num.setText(getResources().getString(R.string.num));
        name.setText(getResources().getString(R.string.screen_name));


        num.setTypeface(font);
        name.setTypeface(font);
        num.setShadowLayer(5, 5, 5, Color.BLACK);
        name.setShadowLayer(5, 5, 5, Color.BLACK);


        // Width and height both use widthPixels, so the centre image stays square: 250 px on a
        // 1080 px wide screen and 166 px on a 720 px one.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (250 * getResources().getDisplayMetrics().widthPixels / 1080),

                (250 * getResources().getDisplayMetrics().widthPixels / 1080));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        img.setLayoutParams(params);


        // This is the same "CallerID" file that MainActivity writes.
        preferences = getSharedPreferences("CallerID", MODE_PRIVATE);

        Uri notify = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        path = preferences.getString("image_url", "");

        // ringtone play
        try {
            mp = new MediaPlayer();
            // Any failure here, such as having no default ringtone, drops the player, so the
            // preview still appears without sound.
            mp.setDataSource(this, notify);
            mp.prepare();
            mp.setLooping(true);
            mp.start();

        } catch (Exception e) {
            e.toString();
            mp.release();
            mp = null;
        }
        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        accept.startAnimation(shakeAnimation);
        backgroundView = findViewById(R.id.bg_video);
        initImageLoader();
        ImageLoader loader = ImageLoader.getInstance();
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        // All three placeholders use preimg, so loading, an empty path and a failed load all look
        // the same.
        options.showImageOnLoading(R.drawable.preimg);
        options.showImageForEmptyUri(R.drawable.preimg);
        options.showImageOnFail(R.drawable.preimg);
        loader.displayImage("file:///" + path, backgroundView, options.build());


        // The blurred copy goes into the view's background while displayImage puts the sharp
        // picture in its foreground, so both layers come from the same source.
        if (new File(path).exists()) {
            backgroundView.setBackgroundDrawable(new BitmapDrawable(getResources(), blurBitmap(this, BitmapFactory.decodeFile(path))));
        } else {
            backgroundView.setBackgroundDrawable(new BitmapDrawable(getResources(), blurBitmap(this, BitmapFactory.decodeResource(getResources(), R.drawable.preimg))));

        }
        setupCenterLayout();
    }


    @Override
    protected void onPause() {
        // Pausing keeps the playback position, so onResume continues the ringtone rather than
        // restarting it; onResume also runs right after onCreate, when the player has already
        // started.
        if (mp != null) mp.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {

        if (mp != null) mp.start();
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        if (mp != null) mp.release();
        super.onDestroy();
    }
}
