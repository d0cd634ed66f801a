/*
 * Exercises the settings screen, MainActivity opened from the home screen's setting view. The lay1
 * row flips the cs preference and its toggle image, lay2 rates through the store app or the web
 * page, lay3 shares a banner and the store link, and lay4 opens the ad manager's more apps
 * address. Each test gets a new instance, so the field initializers open a fresh settings screen
 * every time. Intents started by clicks are read back through the activity's shadow instead of
 * reaching other apps.
 */
package com.dorlabex.photocallerscreen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ImageView;

import com.dorlabex.photocallerscreen.app.id.MainActivity;
import com.pesonal.adsdk.AdManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    MainActivity settings = Screens.open(Screens.home(), R.id.setting, MainActivity.class);
    String storeLink = "https://play.google.com/store/apps/details?id=" + settings.getPackageName();

    @Test
    public void toggleFlipsCallerScreenBothWays() {
        SharedPreferences prefs = settings.getSharedPreferences("CallerID", Context.MODE_PRIVATE);
        ImageView toggle = settings.findViewById(R.id.cs);
        assertEquals(R.mipmap.toggle1_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        settings.findViewById(R.id.lay1).performClick();
        // The getBoolean defaults are the opposite of the expected value, so the assertion passes
        // only if the click wrote cs.
        assertFalse(prefs.getBoolean("cs", true));
        assertEquals(R.mipmap.toggle1_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        settings.findViewById(R.id.lay1).performClick();
        assertTrue(prefs.getBoolean("cs", false));
        assertEquals(R.mipmap.toggle1_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rateOpensStoreAppOrElseWebPage() {
        // With checking on, starting an intent that nothing resolves throws, so the first click
        // can only reach the web link, since just the browser handler is registered.
        shadowOf(settings.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(web, handler("browser"));
        settings.findViewById(R.id.lay2).performClick();
        assertEquals(storeLink, shadowOf(settings).getNextStartedActivity().getDataString());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + settings.getPackageName()));
        // Once the store handler is registered too, the market link resolves and the click starts
        // it in preference to the web page.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(store, handler("store"));
        settings.findViewById(R.id.lay2).performClick();
        assertEquals(store.getDataString(), shadowOf(settings).getNextStartedActivity().getDataString());
    }

    /**
     * A bare resolver entry whose package and activity are both the given name, enough for the
     * package manager to report a match.
     */
    private static ResolveInfo handler(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name;
        return info;
    }

    @Test
    public void shareSendsBannerAndStoreLinkThroughProvider() {
        settings.findViewById(R.id.lay3).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(storeLink, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's authority is the package name plus .provider, so the banner is served
        // through that content provider rather than as a file path.
        assertEquals("content://" + settings.getPackageName() + ".provider", stream.getScheme() + "://" + stream.getAuthority());
        assertTrue(new File(settings.getExternalCacheDir(), "image.png").length() > 0);
    }

    @Test
    public void moreAppsOpensUrlOnlyWhenOnlineAndSet() {
        ConnectivityManager network = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the offline check.
        NetworkInfo online = network.getActiveNetworkInfo();
        AdManager ads = AdManager.getInstance(settings);
        ads.moreAppsUrl = "https://apps.example/more";
        shadowOf(network).setActiveNetworkInfo(null);
        settings.findViewById(R.id.lay4).performClick();
        assertEquals("Please Check Internet Connenction", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        shadowOf(network).setActiveNetworkInfo(online);
        settings.findViewById(R.id.lay4).performClick();
        assertEquals(ads.moreAppsUrl, shadowOf(settings).getNextStartedActivity().getDataString());

        ads.moreAppsUrl = "";
        settings.findViewById(R.id.lay4).performClick();
        // Two toasts means the empty address also showed a toast, besides the offline one, instead
        // of starting anything.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
