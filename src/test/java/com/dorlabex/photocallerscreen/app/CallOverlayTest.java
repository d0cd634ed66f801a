/*
 * Robolectric tests of the caller-overlay paths: a ringing broadcast through CallReceiver to
 * Display_Service, call screening by Display_Service2, and the Always_On keep-alive loop. The
 * instance initializer installs a FakeProvider for ContactsContract, and overlays are read back as
 * the views the shadow WindowManager holds. Results pass between steps through the static CallInfo
 * fields and the shadow queues of started and stopped services and activities. Each get-next call
 * consumes one queued entry, so the order of the assertions matters.
 */
package com.dorlabex.photocallerscreen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlabex.photocallerscreen.app.callservice.Always_On;
import com.dorlabex.photocallerscreen.app.callservice.Display_Service;
import com.dorlabex.photocallerscreen.app.callservice.Display_Service2;
import com.dorlabex.photocallerscreen.app.callservice.Start_Sevice;
import com.dorlabex.photocallerscreen.app.id.CallInfo;
import com.dorlabex.photocallerscreen.app.tk.Home_MainActivity;

import database.AppSetup;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallOverlayTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The PHOTO_URI the provider returns for Ann; it stays null unless a test sets it, and then
     * the contact has no photo.
     */
    String photo;

    // The contacts provider knows one caller, 555-123-4567, named Ann, with a photo.
    {
        // JUnit builds a new instance for each test, so every test registers its own provider.
        FakeProvider.register(ContactsContract.AUTHORITY, (uri, projection, selection, args) -> {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI});
            // The last path segment is the number being looked up, and endsWith accepts a prefix.
            // "+15551234567" matches, while "5550000000" gets an empty cursor.
            if (uri.getLastPathSegment().trim().endsWith("5551234567")) cursor.addRow(new Object[]{"Ann", photo});
            return cursor;
        });
    }

    static List<View> overlays() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // getViews lists the views added to the window manager and not yet removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    /**
     * The broadcast is delivered on the main looper, so idling it runs CallReceiver. The result is
     * the service intent it started, or null when it started none.
     */
    Intent ring(String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void ringingCallShowsCallerAndSavedImageUntilIdle() throws Exception {
        // Set before the ring so that the contact lookup returns this photo.
        photo = Screens.png("ann.png").toString();
        AppSetup database = new AppSetup(app);
        database.createDatabase();
        database.openDatabase();
        // Stored under the last ten digits, which is the key CallReceiver derives from
        // "+15551234567".
        database.insertContact("5551234567", "100", Screens.png("saved.png").getPath());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow call state is what the overlay's phone-state listener observes.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);

        Intent started = ring("+15551234567");
        assertEquals(Display_Service.class.getName(), started.getComponent().getClassName());
        // Built from the started intent and only created; the overlay is expected to be added
        // during create.
        ServiceController<Display_Service> service = Robolectric.buildService(Display_Service.class, started).create();
        View overlay = overlays().get(0);
        assertEquals("+15551234567", text(overlay, R.id.c_num));
        assertEquals("Ann", text(overlay, R.id.c_name));
        // The contact's photo, made round, in place of the default contact image.
        assertEquals(CallInfo.contactPhoto.getWidth(), ((BitmapDrawable) ((ImageView) overlay.findViewById(R.id.c_img)).getDrawable()).getBitmap().getWidth());
        assertEquals(Color.RED, Screens.shown(overlay.findViewById(R.id.bg_video), 40).getPixel(1, 1));
        assertEquals("2x1", Screens.backgroundSize(overlay));

        // Going idle should make the service ask to stop itself within one second of looper time.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Display_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service is what removes the overlay view.
        service.destroy();
        assertTrue(overlays().isEmpty());
        // A later call no longer reaches the destroyed overlay's listener.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void failedOverlaySetupKeepsItsCause() throws Exception {
        // Three bytes that no image decoder can read.
        File damaged = new File(app.getCacheDir(), "damaged.jpg");
        Files.write(damaged.toPath(), new byte[]{1, 2, 3});
        CallInfo.contactNumber = "5550000000";
        CallInfo.backgroundPath = damaged.getPath();
        // Setup failure surfaces as an Error, and the test expects it to keep the
        // NullPointerException as its cause.
        Error error = assertThrows(Error.class, () -> Robolectric.buildService(Display_Service.class).create());
        assertTrue(error.getCause() instanceof NullPointerException);
    }

    @Test
    public void receiverFollowsTheSwitchAndFallsBackToImageUrl() {
        // commit writes synchronously, so the next broadcast sees these values.
        app.getSharedPreferences("CallerID", 0).edit().putBoolean("cs", false).putString("image_url", "/sdcard/All.jpg").commit();
        // With "cs" off, the receiver starts no service.
        assertNull(ring("5550000000"));
        app.getSharedPreferences("CallerID", 0).edit().putBoolean("cs", true).commit();
        assertNotNull(ring("5550000000"));
        // No contact and no database row match, so the background is the image_url fallback and
        // the name stays null.
        assertEquals("/sdcard/All.jpg", CallInfo.backgroundPath);
        assertNull(CallInfo.contactName);
    }

    /**
     * Screens one call on a fresh Display_Service2 and expects the call never to be disallowed. It
     * then idles one second so any posted overlay appears, and returns the first overlay or null.
     */
    View screen(String number, int direction) {
        Display_Service2 service = Robolectric.buildService(Display_Service2.class).create().get();
        // A null number gives a null handle, which is the withheld-caller case.
        Call.Details call = CallDetailsBuilder.newBuilder().setHandle(number == null ? null : Uri.parse("tel:" + number)).setCallDirection(direction).build();
        service.onScreenCall(call);
        assertFalse(shadowOf(service).getLastRespondToCallInput().get().getCallResponse().getDisallowCall());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return overlays().isEmpty() ? null : overlays().get(0);
    }

    @Test
    public void screenedIncomingCallGetsTheOverlay() throws Exception {
        View overlay = screen("+15551234567", Call.Details.DIRECTION_INCOMING);
        // The displayed number drops the "+1" prefix of the handle.
        assertEquals("5551234567", text(overlay, R.id.c_num));
        assertEquals("Ann", text(overlay, R.id.c_name));
        // No image saved in this process: the blurred preimg placeholder.
        assertEquals("12x20", Screens.backgroundSize(overlay));
        // Accepting removes the overlay at once, while declining removes it only after the looper
        // runs.
        overlay.findViewById(R.id.c_accept).performClick();
        assertTrue(overlays().isEmpty());
        overlay = screen("5550000000", Call.Details.DIRECTION_INCOMING);
        // A number with no contact match shows this label.
        assertEquals("Unknown number", text(overlay, R.id.c_name));
        overlay.findViewById(R.id.c_decline).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(overlays().isEmpty());
        // A short number is shown whole; a withheld one as none.
        assertEquals("611", text(screen("611", Call.Details.DIRECTION_INCOMING), R.id.c_num));
        // Clears overlays the clicks did not remove, so overlays().get(0) is the next call's view.
        ShadowWindowManagerImpl.reset();
        assertEquals("", text(screen(null, Call.Details.DIRECTION_INCOMING), R.id.c_num));
        ShadowWindowManagerImpl.reset();
        // Outgoing calls are screened but get no overlay.
        assertNull(screen("5551234567", Call.Details.DIRECTION_OUTGOING));
    }

    @Test
    public void keepAliveLaunchesStartServiceWhileHomeIsAway() {
        // The first start command launches Start_Sevice at once.
        ServiceController<Always_On> keepAlive = Robolectric.buildService(Always_On.class).create().startCommand(0, 1);
        Intent first = shadowOf(app).getNextStartedActivity();
        // Start_Sevice finishes itself during setup.
        assertTrue(Robolectric.buildActivity(Start_Sevice.class, first).setup().get().isFinishing());
        Home_MainActivity.active = false;
        // While home is away, each 12 s tick launches Start_Sevice again, and while it is active
        // no tick launches anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(Start_Sevice.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Home_MainActivity.active = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Removing the task makes the service start itself again.
        keepAlive.get().onTaskRemoved(null);
        assertEquals(Always_On.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The restart's start command keeps one 12 s loop, and destroying the service ends it.
        keepAlive.startCommand(0, 2);
        shadowOf(app).clearNextStartedActivities();
        Home_MainActivity.active = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // Exactly one launch per 12 s after the second start command shows that only one loop is
        // running.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
        keepAlive.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // Once the service is destroyed, no further ticks launch anything.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
