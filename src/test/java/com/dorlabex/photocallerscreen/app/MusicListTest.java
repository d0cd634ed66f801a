/*
 * Tests the Music_List ringtone picker built from MusicPagerAdapter pages. registerSounds installs
 * a MediaStore FakeProvider: a query with a selection counts as the ringtone lookup and gets rows
 * only for internal URIs, and a query without one gets rows only for external URIs. Each tap is
 * checked five ways: the row's text, the toast, the shared player's playing state, its data
 * source, and the system default ringtone Uri.
 */
package com.dorlabex.photocallerscreen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.dorlabex.photocallerscreen.app.id.Display_Preview;
import com.dorlabex.photocallerscreen.app.id.Music_List;
import com.dorlabex.photocallerscreen.app.tk.Home_MainActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicListTest {
    Context app = RuntimeEnvironment.getApplication();

    {
        // Every data source reports 1000 ms duration and 0 ms preparation delay to
        // ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    // Two ringtones in internal storage and two audio files in external storage, or none.
    void registerSounds(int count) {
        FakeProvider.register(MediaStore.AUTHORITY, (uri, projection, selection, args) -> {
            MatrixCursor cursor = new MatrixCursor(projection);
            // RingtoneManager passes a selection, while SoundList's external query passes null.
            boolean ringtones = selection != null;
            // Rows are added only when the query kind matches the volume in the Uri. For example,
            // count 2 gives the internal ringtone query "Ring 1" and "Ring 2", and the external
            // query "Song 1" and "Song 2".
            for (int i = 1; i <= count && ringtones == uri.toString().contains("internal"); i++) {
                Object[] row = new Object[projection.length];
                // Every column gets the title, so the title is found whatever its column index.
                Arrays.fill(row, (ringtones ? "Ring " : "Song ") + i);
                // Column 0 holds the id i, from which the callers build each sound's Uri.
                row[0] = i;
                cursor.addRow(row);
            }
            return cursor;
        });
    }

    ActivityController<Music_List> open() {
        Home_MainActivity home = Screens.home();
        home.findViewById(R.id.music).performClick();
        // Music_List is built from the activity that the music button started on home.
        ActivityController<Music_List> controller = Robolectric.buildActivity(Music_List.class, shadowOf(home).getNextStartedActivity()).create();
        // The view must be visible for the ViewPager to lay out its pages.
        controller.start().postCreate(null).resume().visible();
        // Nothing was playing, so resuming starts nothing.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(Music_List.player).getState());
        return controller;
    }

    static ListView page(Music_List list, int position) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives each page
        // fragment.
        return ((ListFragment) list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position)).getListView();
    }

    void tapAndCheckRingtone(ListView page, int position, String title, String uri) {
        // performItemClick reaches SoundList's onListItemClick with this position.
        page.performItemClick(null, position, position);
        assertEquals(title, page.getItemAtPosition(position));
        assertEquals(title + " set as ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(Music_List.player.isPlaying());
        assertEquals(DataSource.toDataSource(app, Uri.parse(uri)), shadowOf(Music_List.player).getDataSource());
        assertEquals(Uri.parse(uri), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void tabsListSoundsAndATapMakesTheRingtone() {
        registerSounds(2);
        ActivityController<Music_List> controller = open();
        Music_List list = controller.get();
        TabLayout tabs = list.findViewById(R.id.tablayout);
        assertEquals("System", ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("External", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
        assertEquals(2, page(list, 0).getCount());
        assertEquals(2, page(list, 1).getCount());

        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) list.findViewById(R.id.viewpager)).getCurrentItem());
        // Row 0 of the External page is id 1 on the external audio table.
        tapAndCheckRingtone(page(list, 1), 0, "Song 1", "content://media/external/audio/media/1");
        // Row 1 of the System page is id 2 on the internal volume.
        tapAndCheckRingtone(page(list, 0), 1, "Ring 2", "content://media/internal/audio/media/2");

        MediaPlayer player = Music_List.player;
        list.onBackPressed();
        // Back is expected to reset the player to IDLE, and destroying the activity to release it,
        // which is the END state.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        Display_Preview preview = Screens.open(Screens.home(), R.id.previev, Display_Preview.class);
        MediaPlayer ringing = ReflectionHelpers.getField(preview, "mp");
        // Display_Preview's player field "mp" should load the default ringtone chosen above.
        assertEquals(DataSource.toDataSource(app, Uri.parse("content://media/internal/audio/media/2")), shadowOf(ringing).getDataSource());
    }

    @Test
    public void emptyListsShowNoItems() {
        registerSounds(0);
        Music_List list = open().get();
        // With zero rows, both pages show empty lists.
        assertEquals(0, page(list, 0).getCount());
        assertEquals(0, page(list, 1).getCount());
    }
}
