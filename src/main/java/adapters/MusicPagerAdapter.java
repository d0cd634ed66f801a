/*
 * Supplies the two pages of a ViewPager, and each page is a SoundList that learns its index
 * through the "page" argument. When its view is created, a page fills two parallel lists in the
 * same loop: titles for the ArrayAdapter and uris for taps, so row n's title and Uri belong
 * together. Page 0 reads RingtoneManager's cursor of ringtone-type sounds, and any other index
 * queries MediaStore's external audio table. A tap plays that row's Uri on Music_List.player and
 * writes it as the system default ringtone.
 */
package adapters;

import android.content.ContentUris;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;

import com.dorlabex.photocallerscreen.app.id.Music_List;

import java.util.ArrayList;
import java.util.List;

/**
 * The ringtone picker's two pages: the device's ringtones (page 0, System) and the audio files on
 * external storage (page 1, External).
 */
public class MusicPagerAdapter extends FragmentPagerAdapter {

    public MusicPagerAdapter(FragmentManager fm) {
        // With this behaviour only the page on screen reaches the resumed state, and the other
        // page stops at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        // getItem and SoundList only tell page 0 apart from every other index, so a larger count
        // would add more copies of the External page.
        return 2;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment already exists under the
        // position's tag. The index travels in the arguments Bundle because the FragmentManager
        // keeps arguments when it recreates the fragment.
        SoundList page = new SoundList();
        Bundle args = new Bundle();
        args.putInt("page", position);
        page.setArguments(args);
        return page;
    }

    public static class SoundList extends ListFragment {
        /**
         * Indexed by list position; it is filled in step with the adapter's titles and read back
         * in onListItemClick.
         */
        final List<Uri> uris = new ArrayList<>();

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            List<String> titles = new ArrayList<>();
            // onViewCreated runs again whenever the page's view is rebuilt. Without the clear, new
            // rows would be appended after the old ones and taps would pick the wrong Uri.
            uris.clear();
            if (requireArguments().getInt("page") == 0) {
                RingtoneManager manager = new RingtoneManager(requireActivity());
                manager.setType(RingtoneManager.TYPE_RINGTONE);
                Cursor cursor = manager.getCursor();
                // The Uri comes from the cursor's current 0-based row position, so titles and uris
                // grow one entry each per row.
                while (cursor.moveToNext()) {
                    titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                    uris.add(manager.getRingtoneUri(cursor.getPosition()));
                }
            } else {
                // The projection fixes column 0 as _ID and column 1 as TITLE, which the loop reads
                // by index. A null cursor leaves the page with no rows.
                Cursor cursor = requireActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE}, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        titles.add(cursor.getString(1));
                        uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                    }
                    cursor.close();
                }
            }
            // Each title is shown as the row's text, and empty lists give a page with no items.
            setListAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, titles));
        }

        // Plays the tapped sound on the shared player and makes it the default ringtone.
        @Override
        public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
            // The position maps straight into uris, which was filled in the same order as the
            // adapter's titles.
            Uri uri = uris.get(position);
            try {
                // reset returns the player to Idle from any state, including playing, because
                // setDataSource is only accepted in Idle. prepare here is synchronous, so start
                // follows right away.
                Music_List.player.reset();
                Music_List.player.setDataSource(requireActivity(), uri);
                Music_List.player.prepare();
                Music_List.player.start();
            } catch (Exception e) {
                // A sound that fails to load is only logged, and the default ringtone below is
                // still changed.
                e.printStackTrace();
            }
            // This writes the system setting, which needs the write-settings grant that the home
            // screen asks for.
            RingtoneManager.setActualDefaultRingtoneUri(requireActivity(), RingtoneManager.TYPE_RINGTONE, uri);
            // getItemAtPosition returns the title string held by the ArrayAdapter for that row.
            Toast.makeText(requireActivity(), l.getItemAtPosition(position) + " set as ringtone", Toast.LENGTH_SHORT).show();
        }
    }
}
