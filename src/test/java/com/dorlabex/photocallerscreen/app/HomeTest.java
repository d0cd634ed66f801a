/*
 * Tests Home_MainActivity's launch, its permission result and its volume dialog. Launch is checked
 * through the shadow activity's queue of activities started for result, the last permission
 * request, the database file, the next started service and the static active flag. The permission
 * test calls onRequestPermissionsResult directly with request code 111. The volume test moves the
 * dialog's SeekBars and reads the stream volumes back from AudioManager.
 */
package com.dorlabex.photocallerscreen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.SeekBar;


import com.dorlabex.photocallerscreen.app.callservice.Always_On;
import com.dorlabex.photocallerscreen.app.tk.Home_MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchOpensDatabaseAsksSettingsAndPermissionsAndStartsKeepAlive() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Setting the write-settings op to errored makes the app see the grant as missing, so it
        // opens the settings screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Home_MainActivity home = Robolectric.buildActivity(Home_MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        // The first activity started for result is discarded, and the second must be the settings
        // request.
        shadow.getNextStartedActivityForResult();
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The "package:" data points the settings screen at this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(111, request.requestCode);
        // containsAll lets the request carry more permissions than these five without failing.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA)));
        // The file exists because launch opened AppSetup.
        assertTrue(app.getDatabasePath("callerid.db").exists());
        assertEquals(Always_On.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Home_MainActivity.active);
    }

    @Test
    public void deniedPermissionShowsToastAndFinishes() {
        Home_MainActivity home = Screens.home();
        // A granted result leaves the activity running.
        home.onRequestPermissionsResult(111, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(home.isFinishing());
        // A single denied permission is enough to toast and finish.
        home.onRequestPermissionsResult(111, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("My App cannot run without"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void volumeDialogShowsAndSetsStreamVolumes() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 sets the volume without showing system UI.
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Screens.home().findViewById(R.id.volume).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        SeekBar ring = dialog.findViewById(R.id.ring_seek), music = dialog.findViewById(R.id.music_seek);
        // The ring bar's maximum must equal the stream's maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), ring.getMax());
        assertEquals(3, ring.getProgress());
        assertEquals(5, music.getProgress());
        // Progress set from code is expected to change the stream volumes as well.
        ring.setProgress(1);
        music.setProgress(2);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
