/*
 * Settings screen with four rows: a toggle for the caller screen, rating the app in the Play
 * Store, sharing it with a banner image, and a link to more apps. The toggle state is the boolean
 * cs in the CallerID preferences, which defaults to true. The editor for that file sits in a
 * public static field that other classes can write through. onCreate binds the views, requests a
 * native ad, wires the rows and finally sizes everything against a 1080 by 1920 design in
 * applyLayoutParams.
 */
package com.dorlabex.photocallerscreen.app.id;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.pesonal.adsdk.AdManager;
import com.dorlabex.photocallerscreen.app.R;

import java.io.File;
import java.io.FileOutputStream;

import utils.NetworkUtils;

public class MainActivity extends AppCompatActivity {
    SharedPreferences prefs;
    /**
     * Replaced with a fresh editor of the CallerID file on every onCreate.
     */
    public static SharedPreferences.Editor editor;
    ImageView icon1;
    ImageView icon2;
    ImageView icon3;
    ImageView icon4;
    ImageView backbtn;
    ImageView callerscreen_switch;
    TextView title;
    TextView callerscreen, rate, share, more;
    LinearLayout lay1, lay2, lay3, lay4, head;
    boolean callerscreen_switch_stat;
    Typeface font;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hactivity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Both ad callbacks are empty, so the screen looks the same whether the native ad loads or
        // fails.
        AdManager.getInstance(this).showNativeAd(this, (ViewGroup) findViewById(R.id.native_ad_container), new AdManager.NativeAdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailed() {
            }
        });
        font = Typeface.createFromAsset(getAssets(), "montserrat.regular.ttf");

        lay1 = (LinearLayout) findViewById(R.id.lay1);

        lay2 = (LinearLayout) findViewById(R.id.lay2);


        lay3 = (LinearLayout) findViewById(R.id.lay3);
        lay4 = (LinearLayout) findViewById(R.id.lay4);
        head = (LinearLayout) findViewById(R.id.head_lay);
        callerscreen = (TextView) findViewById(R.id.calling_scr);
        rate = (TextView) findViewById(R.id.rate);
        share = (TextView) findViewById(R.id.share);
        more = (TextView) findViewById(R.id.more_app);
        title = (TextView) findViewById(R.id.title);

        callerscreen_switch = (ImageView) findViewById(R.id.cs);
        icon1 = (ImageView) findViewById(R.id.icoandroid);
        icon2 = (ImageView) findViewById(R.id.icon2);
        icon3 = (ImageView) findViewById(R.id.icon3);
        icon4 = (ImageView) findViewById(R.id.icon4);


        backbtn = (ImageView) findViewById(R.id.back);

        // Display_Preview reads the same "CallerID" file.
        prefs = getSharedPreferences("CallerID", MODE_PRIVATE);
        editor = prefs.edit();
        // The switch icon is set from the stored value before any click; true is the default, so a
        // fresh install shows it on.
        callerscreen_switch_stat = prefs.getBoolean("cs", true);
        if (callerscreen_switch_stat) {
            callerscreen_switch.setImageResource(R.mipmap.toggle1_on);
        } else {
            callerscreen_switch.setImageResource(R.mipmap.toggle1_off);
        }

        lay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The value is read again from preferences instead of the field, so each tap flips
                // what is stored; commit writes it synchronously before the icon changes to match.
                callerscreen_switch_stat = prefs.getBoolean("cs", true);
                if (callerscreen_switch_stat) {
                    editor.putBoolean("cs", false);
                    editor.commit();
                    callerscreen_switch.setImageResource(R.mipmap.toggle1_off);
                } else {
                    editor.putBoolean("cs", true);
                    editor.commit();
                    callerscreen_switch.setImageResource(R.mipmap.toggle1_on);
                }
            }
        });

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        lay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The market scheme opens a store app; if no app on the device handles it,
                    // ActivityNotFoundException leads to the web page for the same package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));

                }
            }

        });

        lay3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                shareApp();


            }

        });

        lay4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Offline taps only show a toast; openMoreApps shows the same message when it has
                // no URL.
                if (NetworkUtils.isNetworkAvailable(MainActivity.this)) {
                    openMoreApps();
                } else {
                    Toast.makeText(MainActivity.this, "Please Check Internet Connenction", Toast.LENGTH_SHORT).show();
                }

            }

        });
        title.setTypeface(font);
        callerscreen.setTypeface(font);
        rate.setTypeface(font);
        share.setTypeface(font);
        more.setTypeface(font);
        applyLayoutParams();

    }

    private Uri shareUri;

    private void shareApp() {
        // Each share writes the banner to image.png in the app's external cache, replacing the
        // previous copy, then attaches it with the store link as text.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.banner);
        File file = new File(getExternalCacheDir() + "/" + "image.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            // A failed write is rethrown unchecked, so the click ends with an exception instead of
            // sharing without the image.
            throw new RuntimeException(e);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());

        // From Android M upward the file is shared as a content URI through a FileProvider whose
        // authority is the package name plus .provider; older versions use a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            shareUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        else
            shareUri = Uri.fromFile(file);

        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

        startActivity(Intent.createChooser(shareIntent, "Share Image using"));
    }

    private void openMoreApps() {
        try {
            // A null or empty moreAppsUrl shows the connection toast; any exception from parsing
            // or starting the view intent, such as no app able to open the URL, is reported the
            // same way.
            if (AdManager.getInstance(this).moreAppsUrl == null || AdManager.getInstance(this).moreAppsUrl.equals("")) {
                Toast.makeText(this, "Please Check Internet Connenction", Toast.LENGTH_LONG).show();

            } else {
                Uri uri = Uri.parse(AdManager.getInstance(this).moreAppsUrl);

                startActivity(new Intent(Intent.ACTION_VIEW, uri));

            }
        } catch (Exception e) {
            Toast.makeText(this, "Please Check Internet Connenction", Toast.LENGTH_LONG).show();
        }
    }

    void applyLayoutParams() {
        // Heights scale with screen height against 1920: the header gets 175/1920 and each row
        // 205/1920, so on a 1280 px tall screen they are 116 and 136 px.
        head.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ((getResources().getDisplayMetrics().heightPixels * 175) / 1920)));

        // One params object is shared by all four rows, and another by all four icons, so each
        // group stays the same size.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (getResources().getDisplayMetrics().heightPixels * 205 / 1920));
        lay1.setLayoutParams(params);
        lay2.setLayoutParams(params);
        lay3.setLayoutParams(params);
        lay4.setLayoutParams(params);

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                (getResources().getDisplayMetrics().widthPixels * 83 / 1080),

                (getResources().getDisplayMetrics().heightPixels * 80 / 1920));
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        icon1.setLayoutParams(iconParams);
        icon2.setLayoutParams(iconParams);
        icon3.setLayoutParams(iconParams);
        icon4.setLayoutParams(iconParams);

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                (getResources().getDisplayMetrics().widthPixels * 100 / 1080),
                (getResources().getDisplayMetrics().heightPixels * 100 / 1920)
        );
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Integer division truncates, so a 720 by 1280 screen gives a 20 px left inset and a 66 by
        // 66 px back button.
        int pad = (getResources().getDisplayMetrics().widthPixels * 30 / 1080);
        backParams.setMargins(pad, 0, 0, 0);

        backbtn.setLayoutParams(backParams);


        // The switch is 129/1080 of the width by 61/1920 of the height, which keeps a 129 to 61
        // shape on screens with the design's 9:16 proportions.
        RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams(
                (getResources().getDisplayMetrics().widthPixels * 129 / 1080),
                (getResources().getDisplayMetrics().heightPixels * 61 / 1920));
        switchParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        callerscreen_switch.setLayoutParams(switchParams);

    }
}
