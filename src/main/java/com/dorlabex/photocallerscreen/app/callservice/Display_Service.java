/*
 * Shows a full-screen overlay for an incoming call and handles answering and declining it.
 * onCreate takes the caller's number, name, photo and background path from CallInfo, inflates
 * hdisplay_preview into a system overlay window, forces full screen brightness and wires the green
 * and red buttons. Accepting sends a headset-hook key event by a route chosen by API level;
 * declining waits half a second, tries to end the call through several telephony routes, then
 * stops the service. A call-state listener runs the decline path once the phone goes idle, and
 * onDestroy removes the overlay and unregisters that listener.
 */
package com.dorlabex.photocallerscreen.app.callservice;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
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
import java.lang.reflect.Method;

import database.AppSetup;

public class Display_Service extends Service {
    View previewView;
    ImageView contactImage;
    ImageView redPhone;
    ImageView greenPhone;
    TextView numberText;
    TextView nameText;
    Animation shakeAnimation;
    ImageView backgroundView;
    private ImageLoader imageLoader;
    /**
     * Static, so it is shared by every instance; each onCreate replaces it with a fresh AppSetup
     * and opens its database before any view is built.
     */
    static AppSetup appSetup;
    /**
     * Kept so onDestroy can unregister the same listener object; it stays null until onCreate
     * reaches registration.
     */
    PhoneCallListener callListener;

    /**
     * Configures the ImageLoader singleton with memory and disk caching and EXIF-aware orientation
     * as default display options; onCreate calls it before ImageLoader.getInstance() loads the
     * background.
     */
    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        DisplayImageOptions.Builder caching = new DisplayImageOptions.Builder();
        caching.cacheInMemory(true);
        caching.cacheOnDisk(true);
        caching.considerExifParams(true);
        config.defaultDisplayImageOptions(caching.build());
        imageLoader.init(config.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appSetup=new AppSetup(Display_Service.this);

        try {

            // The database is created and then opened before any overlay work, so a failure in
            // either aborts onCreate through the outer catch.
            appSetup.createDatabase();
            appSetup.openDatabase();
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            previewView = inflater.inflate(R.layout.hdisplay_preview, null);
            contactImage = previewView.findViewById(R.id.c_img);
            redPhone = previewView.findViewById(R.id.c_decline);
            greenPhone = previewView.findViewById(R.id.c_accept);
            numberText = previewView.findViewById(R.id.c_num);
            nameText = previewView.findViewById(R.id.c_name);
            backgroundView = previewView.findViewById(R.id.bg_video);

            numberText.setShadowLayer(5, 5, 5, Color.BLACK);
            nameText.setShadowLayer(5, 5, 5, Color.BLACK);

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26; earlier releases use
            // TYPE_PHONE.
            int LAYOUT_FLAG = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // Fills the screen, shows over the lock screen and may extend past the screen's decor
            // areas.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
            lp.screenBrightness = 100.0f;

            wm.addView(previewView, lp);

            // Remember the current brightness, then force full manual brightness.
            try {
                // Manual mode is set first so that automatic brightness does not override the
                // value written below. The old level goes to CallInfo.savedBrightness before 255,
                // the top of the Settings range, is written. Without write-settings permission
                // these calls throw and the overlay carries on.
                android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                ContentResolver cResolver = getApplicationContext().getContentResolver();
                CallInfo.savedBrightness = android.provider.Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
                Settings.System.putInt(getApplicationContext().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
            } catch (Exception e) {
                e.toString();
            }

            numberText.setText(CallInfo.contactNumber);
            nameText.setText(CallInfo.contactName);

            try {
                // The placeholder is set first so it stays if makeCircular throws, for instance
                // when CallInfo.contactPhoto is null.
                contactImage.setImageResource(R.mipmap.contact);
                contactImage.setImageBitmap(makeCircular(CallInfo.contactPhoto));

            } catch (Exception e) {
                e.toString();

            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The photo is a centered square scaled at 250 px per 1080 px of screen width. A
            // 1080-wide screen gives 250, and a 1440-wide one gives 360000 / 1080 = 333 after
            // integer division.
            int w = ((metrics.widthPixels * 250) / 1080);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, w);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            contactImage.setLayoutParams(params);

            greenPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Accept sends KEYCODE_HEADSETHOOK as ACTION_DOWN and ACTION_UP.
                    // API 26+ sends both to the telecom media session, API 21 to 25 sends only the
                    // release, and older releases use ordered MEDIA_BUTTON broadcasts. The service
                    // stops at once while the key thread runs on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        new Thread(new MediaPressTask()).start();
                        stopService(new Intent(getApplicationContext(), Display_Service.class));

                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        new Thread(new MediaKeyUpTask()).start();
                        stopService(new Intent(getApplicationContext(), Display_Service.class));

                    } else {
                        // Each ordered broadcast reaches only receivers that hold CALL_PRIVILEGED,
                        // and the press and the release go out as two separate broadcasts.
                        Intent localIntent1 = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        localIntent1.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                        sendOrderedBroadcast(localIntent1, "android.permission.CALL_PRIVILEGED");
                        Intent localIntent2 = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        localIntent2.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                        sendOrderedBroadcast(localIntent2, "android.permission.CALL_PRIVILEGED");
                        stopService(new Intent(getApplicationContext(), Display_Service.class));
                    }
                }
            });

            redPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // This Handler is created in the click callback on the main thread, so the
                    // delayed work runs there too. The service stops only after endCall returns;
                    // anything endCall lets escape is printed and leaves the service running.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {

                                endCall();
                                stopService(new Intent(getApplicationContext(), Display_Service.class));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);

                }
            });

            try {
                // Registration failures are swallowed, and then the overlay closes only through
                // its buttons.
                callListener = new PhoneCallListener();
                TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (mTM != null)
                    mTM.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

            } catch (Exception e) {

            }

            // Shortens CallInfo.contactNumber to its last 10 characters, so a 13-character number
            // drops its first 3. numberText was filled earlier and still shows the full value.
            if (CallInfo.contactNumber.length() > 10) {
                String num = CallInfo.contactNumber;
                CallInfo.contactNumber = (num.substring(num.length() - 10));
            }

            shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
            greenPhone.startAnimation(shakeAnimation);

            DisplayMetrics metrics2 = getResources().getDisplayMetrics();
            int w2 = ((metrics2.widthPixels * 300)) / 1080;
            int h2 = ((metrics2.heightPixels * 200)) / 1920;
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(w2, h2);
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);

            // The shared loader must be configured before ImageLoader.getInstance() is used below.
            initImageLoader();

            ImageLoader loader = ImageLoader.getInstance();
            // Loads asynchronously into backgroundView and shows preimg while loading, for an
            // empty URI and on failure.
            String uri = "file:///" + CallInfo.backgroundPath;
            DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
            options.showImageOnLoading(R.drawable.preimg);
            options.showImageForEmptyUri(R.drawable.preimg);
            options.showImageOnFail(R.drawable.preimg);
            loader.displayImage(uri, backgroundView, options.build());

            // Separately, a blurred copy of the same file, or of preimg when the file is absent,
            // becomes the view's background drawable; it is decoded synchronously on this thread.
            if (new File(CallInfo.backgroundPath).exists()) {
                backgroundView.setBackgroundDrawable(new BitmapDrawable(getResources(),
                        Display_Preview.blurBitmap(this, BitmapFactory.decodeFile(CallInfo.backgroundPath))));
            } else {
                backgroundView.setBackgroundDrawable(new BitmapDrawable(getResources(),
                        Display_Preview.blurBitmap(this, BitmapFactory.decodeResource(this.getResources(), R.drawable.preimg))));
            }

        } catch (Exception e) {

            // Any setup failure, including from addView, is rethrown as an Error that carries it.
            // Nothing here catches it, so the service does not start.
            throw new Error("Unable to connect", e);
        }

    }

    // Sends a headset-hook press and release to the telecom media session.
    class MediaPressTask implements Runnable {
        MediaPressTask() {
        }

        public void run() {

            try {
                // Active sessions are requested on behalf of the ServiceDemo component. Only the
                // first session owned by the telecom server package gets the events; if the
                // request throws SecurityException or no such session exists, nothing is sent.
                for (MediaController localMediaController : ((MediaSessionManager) getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE)).getActiveSessions(new ComponentName(getApplicationContext(), ServiceDemo.class))) {
                    if ("com.android.server.telecom".equals(localMediaController.getPackageName())) {
                        localMediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                        localMediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                        return;
                    }
                }
            } catch (SecurityException ex) {
            }
        }
    }

    // Sends only a headset-hook release to the telecom media session.
    class MediaKeyUpTask implements Runnable {
        MediaKeyUpTask() {
        }

        public void run() {

            try {
                // Same lookup as MediaPressTask, but only the key release is dispatched.
                for (MediaController localMediaController : ((MediaSessionManager) getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE)).getActiveSessions(new ComponentName(getApplicationContext(), ServiceDemo.class))) {
                    if ("com.android.server.telecom".equals(localMediaController.getPackageName())) {
                        localMediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                        return;
                    }
                }
            } catch (SecurityException ex) {
            }
        }
    }

    // Tries to end the call through hidden telephony APIs, then through TelecomManager on API 28+,
    // otherwise through ServiceManager reflection.
    private void endCall() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // First route: calls the hidden getITelephony on the TelephonyManager instance, then
            // endCall on the object it returns. Any reflection failure is printed and ignored, and
            // the steps below run whether or not this route succeeded.
            Class c = Class.forName(telephonyManager.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(telephonyManager);
            c = Class.forName(telephonyService.getClass().getName());
            Method b = c.getDeclaredMethod("endCall");
            b.invoke(telephonyService);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On API 28+, TelecomManager.endCall is called only when ANSWER_PHONE_CALLS is granted;
        // without it this branch does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
            if (tm != null)
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {

                    tm.endCall();
                }
        } else {
            try {
                // Builds a ServiceManagerNative proxy from a local Binder and asks it for the
                // binder registered as "phone". It wraps that binder with asInterface of
                // ITelephony's first nested class and calls endCall on the result.
                Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
                Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
                Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
                Method getService = serviceManagerClass.getMethod("getService", String.class);
                Method asInterface = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
                Binder tmpBinder = new Binder();
                tmpBinder.attachInterface(null, "fake");
                Object telephonyService = asInterface.invoke(null, new Object[]{tmpBinder});
                IBinder retbinder = (IBinder) getService.invoke(telephonyService, new Object[]{"phone"});
                Method serviceMethod = telephonyStubClass.getMethod("asInterface", new Class[]{IBinder.class});
                Object obj = serviceMethod.invoke(null, new Object[]{retbinder});
                Method callMethod = telephonyClass.getMethod("endCall", new Class[0]);
                callMethod.invoke(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered in onCreate for call-state changes. On idle, whatever ended the call, it clicks
     * the red button so the same delayed endCall and stopService path runs.
     */
    class PhoneCallListener extends PhoneStateListener {
        PhoneCallListener() {
        }

        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {

                redPhone.performClick();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Draws a filled anti-aliased circle of radius width / 2, centered in a transparent ARGB_8888
     * bitmap the size of the source. It then draws the source with SRC_IN, so only pixels inside
     * the circle remain. A 200x100 source gives radius 100 around (100, 50), so the bitmap edges
     * cut off the circle's top and bottom; a square source gives the inscribed circle.
     */
    public Bitmap makeCircular(Bitmap source) {

        Bitmap srcBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(srcBitmap);
        Paint mPaint = new Paint();
        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        mPaint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        mPaint.setColor(0xff424242);
        canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2, source.getWidth() / 2, mPaint);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, mPaint);

        return srcBitmap;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then rebuilds the overlay from whatever CallInfo holds at that point.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the overlay window closes the call screen; both the accept and decline paths
        // reach here through stopService.
        if (previewView != null) {

            WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            mWindowManager.removeView(previewView);
        }
        // The next call's overlay has a listener of its own.
        if (callListener != null)
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);

    }
}
