/*
 * Checks the preview screen reached from the home screen's previev view. Each test opens
 * Display_Preview from the intent that click started, then reads its caller texts, the image in
 * bg_video, the size of that view's backdrop and the MediaPlayer read from its field mp. The
 * instance block sets the system ringtone and registers its media info before every test; the
 * second test clears that ringtone again. Images arrive off the main thread, so Screens.shown
 * idles the main looper until the expected width appears.
 */
package com.dorlabex.photocallerscreen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlabex.photocallerscreen.app.id.Display_Preview;
import com.dorlabex.photocallerscreen.app.tk.Home_MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {
    Context app = RuntimeEnvironment.getApplication();
    Uri ringtone = Uri.parse("content://media/internal/audio/media/7");

    {
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, ringtone.toString());
        // MediaInfo(1000, 0) gives the shadow player a 1000 ms duration and no preparation delay,
        // so it can be prepared and started at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    ActivityController<Display_Preview> openPreview() {
        Home_MainActivity home = Screens.home();
        home.findViewById(R.id.previev).performClick();
        // setup() drives the activity through create, start and resume, so the preview is showing
        // when this returns.
        return Robolectric.buildActivity(Display_Preview.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    @Test
    public void showsSavedImageOverItsBackdropAndLoopsTheRingtone() throws Exception {
        app.getSharedPreferences("CallerID", 0).edit().putString("image_url", Screens.png("saved.png").getPath()).commit();
        ActivityController<Display_Preview> controller = openPreview();
        Display_Preview preview = controller.get();

        assertEquals(app.getString(R.string.num), ((TextView) preview.findViewById(R.id.c_num)).getText().toString());
        assertEquals(app.getString(R.string.screen_name), ((TextView) preview.findViewById(R.id.c_name)).getText().toString());
        ImageView backdrop = preview.findViewById(R.id.bg_video);
        // The 40x20 PNG is red in its top left quadrant, so pixel (1, 1) is red once the 40-wide
        // bitmap is shown.
        assertEquals(Color.RED, Screens.shown(backdrop, 40).getPixel(1, 1));
        assertEquals("2x1", Screens.backgroundSize(preview.getWindow().getDecorView()));

        MediaPlayer player = ReflectionHelpers.getField(preview, "mp");
        assertTrue(player.isPlaying() && player.isLooping());
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
        // Back and then a pause must leave the player in state END, not merely paused.
        preview.onBackPressed();
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void withoutSavedImageOrRingtoneShowsThePlaceholderSilently() throws Exception {
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, null);
        Display_Preview preview = openPreview().get();
        assertNull(ReflectionHelpers.getField(preview, "mp"));
        // With no image_url saved, a 240-pixel-wide placeholder is shown, and its backdrop is
        // 12x20.
        assertEquals(240, Screens.shown(preview.findViewById(R.id.bg_video), 240).getWidth());
        assertEquals("12x20", Screens.backgroundSize(preview.getWindow().getDecorView()));
    }
}
