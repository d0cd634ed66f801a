/*
 * Screens each call and, for incoming calls, lays a full-screen caller overlay over the phone's
 * own incoming-call screen, with buttons to answer or reject the call. onScreenCall always lets
 * the call through first, then checks a stored preference and calls showOverlay. showOverlay
 * inflates the overlay, forces maximum brightness and waits one second. It then has showCallerInfo
 * fill in the number, contact name, photo and background and wire the two buttons, and only then
 * adds the view to the window manager. The view fields set in showOverlay are shared with
 * showCallerInfo and the button listeners. photoUri, written by loadContactPhoto, decides whether
 * the contact photo is shown.
 */
package com.dorlabex.photocallerscreen.app.callservice;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorlabex.photocallerscreen.app.R;
import com.dorlabex.photocallerscreen.app.broadcast.ServiceDemo;
import com.dorlabex.photocallerscreen.app.id.CallInfo;
import com.dorlabex.photocallerscreen.app.id.Display_Preview;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;

public class Display_Service2 extends CallScreeningService {

    /**
     * Reloaded on every screened call in onScreenCall rather than once per service.
     */
    SharedPreferences prefs;
    /**
     * Root of the inflated overlay. It is added to windowManager in the delayed runnable in
     * showOverlay and removed by the accept or decline handlers.
     */
    public View previewView;
    public WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    public RelativeLayout incomingLayout;
    private ImageView contactImage;
    private ImageView declineButton;
    private ImageView acceptButton;
    private TextView numberText;
    private TextView nameText;
    private ImageView backgroundView;
    /**
     * Holds the trimmed number from the last showCallerInfo call, reused as the key for the
     * contact-photo lookup.
     */
    private String phoneNumber;
    private ImageLoader  imageLoader;
    /**
     * Written only by loadContactPhoto with the PHOTO_URI of the last matching contact row. null
     * means no row carried a photo, so showCallerInfo leaves contactImage's visibility as the
     * layout sets it.
     */
    private String photoUri;

    /**
     * Fills the inflated overlay views for one call. The number is the handle's last 10
     * characters, all of a shorter one, or empty for a withheld number.
     */
    private void showCallerInfo(final Call.Details details) {
        // For a handle such as tel:+441234567890 the scheme-specific part is +441234567890; with
        // 13 characters, the next line keeps substring(3), giving 1234567890.
        String handle = details.getHandle() == null ? "" : details.getHandle().getSchemeSpecificPart();
        String incomingNumber = handle.substring(Math.max(0, handle.length() - 10));
        phoneNumber = incomingNumber;
        numberText.setText(incomingNumber);
        // lookupContactName returns "Unknown number" when no contact matches, so the "Unknown"
        // substitution below applies only when a matched row's display name is empty.
        String name = lookupContactName(incomingNumber, Display_Service2.this);
        if (name.equals("")) {
            name = "Unknown";
        }

        nameText.setText(name);
        // Returns the default contact mipmap unless a contact photo decodes. photoUri is reset
        // inside the call, so the check below reflects this lookup only.
        Bitmap contact = loadContactPhoto(phoneNumber + " ");
        if (photoUri != null) {
            contactImage.setVisibility(View.VISIBLE);
            contactImage.setImageBitmap(contact);
        }
        // Scales a 250 px edge measured on a 1080 px-wide reference. A 720 px-wide screen gives
        // 720*250/1080 = 166 after integer division truncates 166.67.
        int size = (getResources().getDisplayMetrics().widthPixels * 250) / 1080;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        contactImage.setLayoutParams(layoutParams);

        // Picks the answer path by API level. From O, MediaPressTask sends a headset-hook press
        // and release. Below Lollipop, two ordered broadcasts are sent. From Lollipop up to O,
        // MediaUpTask sends only the release.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Thread thread = new Thread(new MediaPressTask(Display_Service2.this));
                    thread.start();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // A down event followed by an up event mimics one headset button press. Each
                    // is sent as an ordered broadcast that only receivers holding CALL_PRIVILEGED
                    // get.
                    Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
                    broadcastIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                    sendOrderedBroadcast(broadcastIntent, "android.permission.CALL_PRIVILEGED");
                    broadcastIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                    broadcastIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
                    sendOrderedBroadcast(broadcastIntent, "android.permission.CALL_PRIVILEGED");
                } else {
                    Thread thread = new Thread(new MediaUpTask(Display_Service2.this));
                    thread.start();
                }
                // The overlay is hidden and removed at once on the UI thread, while the answer
                // action runs on the thread started above.
                incomingLayout.setVisibility(View.GONE);
                windowManager.removeView(previewView);
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Waits 500 ms before ending the call. The overlay is removed even if endCall
                // throws, once: a second tap's run finds it gone.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            endCall();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        incomingLayout.setVisibility(View.GONE);
                        if (previewView.isAttachedToWindow())
                            windowManager.removeView(previewView);
                    }
                }, 500);
            }
        });

        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 300) / 1080, (getResources().getDisplayMetrics().heightPixels * 200) / 1920);
        layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Re-initialises the shared ImageLoader singleton on each call, just before its use on the
        // next lines.
        initImageLoader();
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.showImageOnLoading(R.drawable.preimg);
        optionsBuilder.showImageForEmptyUri(R.drawable.preimg);
        optionsBuilder.showImageOnFail(R.drawable.preimg);
        // Loads the chosen picture as a file URI into the background view's image. Loading, an
        // empty URI and a failed load all fall back to the preimg drawable.
        ImageLoader.getInstance().displayImage("file:///" + CallInfo.imagePath, backgroundView, optionsBuilder.build());

        // Also paints a blurred copy behind that image: from the file when it exists, otherwise
        // from preimg, matching the fallback used by displayImage.
        if (new File(CallInfo.imagePath).exists()) {
            backgroundView.setBackgroundDrawable(new BitmapDrawable(getResources(), Display_Preview.blurBitmap(Display_Service2.this, BitmapFactory.decodeFile(CallInfo.imagePath))));
        } else {
            backgroundView.setBackgroundDrawable(new BitmapDrawable(getResources(), Display_Preview.blurBitmap(Display_Service2.this, BitmapFactory.decodeResource(getResources(), R.drawable.preimg))));
        }
    }

    /**
     * Builds a configuration whose default display options cache in memory and on disk and respect
     * EXIF orientation, and applies it to the process-wide ImageLoader instance.
     */
    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        configBuilder.defaultDisplayImageOptions(optionsBuilder.build());
        imageLoader.init(configBuilder.build());
    }

    /**
     * Looks the number up through the PhoneLookup filter URI, with the number URI-encoded, and
     * returns DISPLAY_NAME from the first row. A null cursor or zero rows yields "Unknown number".
     * The finally block closes the cursor on every path, including the early return.
     */
    public String lookupContactName(String number, Context context) {
        Cursor cursor = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                return cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            return "Unknown number";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Starts from the default contact mipmap and a null photoUri, then walks every matching row.
     * Each row overwrites photoUri, so the last row decides it. A photo that fails to load is
     * logged and the previous bitmap is kept.
     */
    public Bitmap loadContactPhoto(String number) {
        photoUri = null;
        Bitmap photo = BitmapFactory.decodeResource(getResources(), R.mipmap.contact);
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        if (uri != null) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String uriString = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                    photoUri = uriString;
                    if (uriString != null) {
                        try {
                            photo = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(photoUri));
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }
        }
        return photo;
    }

    public void showOverlay(final Call.Details details) {
        int LAYOUT_FLAG;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // From O only TYPE_APPLICATION_OVERLAY is accepted for app overlays; older releases use
        // TYPE_SYSTEM_ERROR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // A full-screen translucent window that turns the screen on, shows over the lock screen
        // and keeps the screen on while attached.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
        layoutParams.screenBrightness = 100.0f;
        try {
            // Switches brightness to manual. The current brightness is read into
            // CallInfo.savedBrightness before being forced to 255, so the earlier value is kept.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            ContentResolver cResolver = getApplicationContext().getContentResolver();
            CallInfo.savedBrightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 255);
        } catch (Exception e) {
            // brightness settings may not be writable; the overlay is shown anyway
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            this.previewView = inflater.inflate(R.layout.hdisplay_preview, null);
        }

        // These lookups assume the inflated layout contains every id; each reference is used later
        // by showCallerInfo and the click handlers.
        incomingLayout = previewView.findViewById(R.id.incomingLay);
        contactImage = previewView.findViewById(R.id.c_img);
        declineButton = previewView.findViewById(R.id.c_decline);
        acceptButton = previewView.findViewById(R.id.c_accept);
        numberText = previewView.findViewById(R.id.c_num);
        nameText = previewView.findViewById(R.id.c_name);

        backgroundView = previewView.findViewById(R.id.bg_video);

        numberText.setShadowLayer(5.0f, 5.0f, 5.0f, Color.BLACK);
        nameText.setShadowLayer(5.0f, 5.0f, 5.0f, Color.BLACK);
        // Starts the shake animation on the accept button before the view is attached, so it is
        // already running when the overlay appears.
        acceptButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));
        // Filling the views and adding the window happen together one second later, so the overlay
        // never appears empty. Any exception from addView is printed and the overlay is not shown.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Display_Service2.this.showCallerInfo(details);
                try {
                    if (Display_Service2.this.windowManager != null && Display_Service2.this.previewView != null) {
                        Display_Service2.this.windowManager.addView(Display_Service2.this.previewView, layoutParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * First reaches endCall through the hidden getITelephony method on TelephonyManager's runtime
     * class, logging any failure. From P, it then calls TelecomManager.endCall, only when
     * ANSWER_PHONE_CALLS is granted, and returns. Below P, it makes a second reflective attempt
     * through ServiceManager.
     */
    public void endCall() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            Method getITelephonyMethod = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony", new Class[0]);
            getITelephonyMethod.setAccessible(true);
            Object telephonyService = getITelephonyMethod.invoke(telephonyManager, new Object[0]);
            Method endCallMethod = Class.forName(telephonyService.getClass().getName()).getDeclaredMethod("endCall", new Class[0]);
            endCallMethod.invoke(telephonyService, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
            if (telecomManager != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                telecomManager.endCall();
            }
            return;
        }
        try {
            // Takes the first nested class of ITelephony and uses its asInterface to wrap the
            // binder fetched for the "phone" service. That binder comes through
            // ServiceManagerNative.asInterface, given a Binder with a null attached interface.
            // endCall is then invoked on the resulting proxy.
            Class c = Class.forName("com.android.internal.telephony.ITelephony");
            Class c2 = c.getClasses()[0];
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Class serviceManagerStubClass = Class.forName("android.os.ServiceManagerNative");
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            Method tempInterfaceMethod = serviceManagerStubClass.getMethod("asInterface", IBinder.class);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            IBinder retbinder = (IBinder) getServiceMethod.invoke(tempInterfaceMethod.invoke(null, tmpBinder), "phone");
            Object iTelephony = c2.getMethod("asInterface", IBinder.class).invoke(null, retbinder);
            c.getMethod("endCall").invoke(iTelephony);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScreenCall(Call.Details callDetails) {

        // A builder with nothing set gives a response that neither blocks nor rejects the call.
        // The response is sent before any overlay work, so screening never holds the call up.
        CallScreeningService.CallResponse.Builder callResponseBuilder = new CallResponse.Builder();
        respondToCall(callDetails, callResponseBuilder.build());
        if (callDetails.getCallDirection() == Call.Details.DIRECTION_INCOMING) {
            prefs = getSharedPreferences("CallerID", Context.MODE_PRIVATE);
            // "cs" defaults to true, so the overlay appears unless that preference was explicitly
            // stored as false.
            if (prefs.getBoolean("cs", true))
                showOverlay(callDetails);
        }

    }

    /**
     * Runs off the UI thread. It asks for active media sessions with ServiceDemo as the
     * notification-listener component and finds the first controller owned by
     * com.android.server.telecom. It sends that controller a headset-hook down then up, then
     * stops. The SecurityException raised when that listener is not enabled is swallowed, so the
     * tap then does nothing.
     */
    class MediaPressTask implements Runnable {
        final Display_Service2 service;

        MediaPressTask(Display_Service2 service) {
            this.service = service;
        }

        public void run() {
            try {
                MediaSessionManager mediaSessionManager = (MediaSessionManager) service.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                Iterator<MediaController> iterator = mediaSessionManager.getActiveSessions(new ComponentName(service.getApplicationContext(), ServiceDemo.class)).iterator();

                while (iterator.hasNext()) {
                    MediaController mediaController = iterator.next();
                    if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                        mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                        mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                        return;
                    }
                }
            } catch (SecurityException ignored) {
            }

        }
    }

    /**
     * Same search as MediaPressTask, but only the headset-hook up event is dispatched to the
     * telecom session.
     */
    class MediaUpTask implements Runnable {
        final Display_Service2 service;

        MediaUpTask(Display_Service2 service) {
            this.service = service;
        }

        public void run() {
            try {
                MediaSessionManager mediaSessionManager = (MediaSessionManager) service.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                Iterator<MediaController> iterator = mediaSessionManager.getActiveSessions(new ComponentName(service.getApplicationContext(), ServiceDemo.class)).iterator();

                while (iterator.hasNext()) {
                    MediaController mediaController = iterator.next();
                    if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                        mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                        return;
                    }
                }
            } catch (SecurityException e) {
            }

        }
    }

}
