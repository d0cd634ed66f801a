/*
 * Hosts a tabbed pager of music lists and owns the MediaPlayer that its pages use for previews
 * through the static player field. onCreate creates the player, attaches MusicPagerAdapter, links
 * tabs and pager in both directions and gives each tab a custom label in the app font. The
 * lifecycle methods then keep playback in step: onPause and onResume suspend and continue a
 * playing preview, back resets it, and onDestroy releases the player and clears the field.
 */
package com.dorlabex.photocallerscreen.app.id;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dorlabex.photocallerscreen.app.R;

import adapters.MusicPagerAdapter;

public class Music_List extends AppCompatActivity {

    TabLayout tl;
    MusicPagerAdapter adp;
    ViewPager pager;
    /**
     * This is static so pages in the pager can share one player. A new instance replaces it on
     * every onCreate; onDestroy releases it.
     */
    public static MediaPlayer player;
    // Whether onPause paused a playing preview, which onResume then continues.
    boolean paused;
    ImageView back;
    TextView title;
    Typeface font;

    @Override
    public void onBackPressed() {

        // reset stops any preview and returns the player to its idle state without releasing it,
        // so onDestroy still releases the same instance.
        if (player != null) player.reset();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hmusic_list);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        font = Typeface.createFromAsset(getAssets(), "montserrat.regular.ttf");
        player = new MediaPlayer();
        pager = findViewById(R.id.viewpager);
        adp = new MusicPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adp);
        tl = findViewById(R.id.tablayout);
        tl.setupWithViewPager(pager);
        back = findViewById(R.id.back);
        title = findViewById(R.id.title);
        // This listener makes swipes update the selected tab, and the tab listener below moves the
        // pager on taps, so the two stay in step.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tl));


        // The tab count comes from the adapter through setupWithViewPager; only positions 0 and 1
        // get text, so any further tab would show an empty label.
        for (int i = 0; i < tl.getTabCount(); i++) {

            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.hcustom_tab, null);
            textView.setTypeface(font);
            textView.setTextSize(18f);
            if (i == 0) {
                textView.setText(R.string.system);
            }
            if (i == 1) {
                textView.setText(R.string.external);

            }
            tl.getTabAt(i).setCustomView(textView);
        }
        title.setTypeface(font);

        tl.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                pager.setCurrentItem(tab.getPosition());

            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


    }

    @Override
    protected void onPause() {
        // The flag is recomputed on every pause, so a preview that was already stopped stays
        // stopped after onResume.
        paused = player != null && player.isPlaying();
        if (paused)
            player.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (paused)
            player.start();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (player != null) player.release();
        player = null;
        super.onDestroy();
    }
}
