package com.dorlabex.photocallerscreen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorlabex.photocallerscreen.app.tk.Home_MainActivity;

import org.robolectric.Robolectric;

/** Opens the app's screens the way a person and Android do. */
class Screens {

    static Home_MainActivity home() {
        return Robolectric.buildActivity(Home_MainActivity.class).setup().get();
    }

    // Clicks the view and starts the activity that the click launched.
    static <T extends Activity> T open(Activity from, int view, Class<T> screen) {
        from.findViewById(view).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        shadowOf(from).clearNextStartedActivities();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
