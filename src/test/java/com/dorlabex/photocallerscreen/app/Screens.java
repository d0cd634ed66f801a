package com.dorlabex.photocallerscreen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.canhub.cropper.BitmapUtils;
import com.canhub.cropper.CropImageView;
import com.dorlabex.photocallerscreen.app.id.Crop;
import com.dorlabex.photocallerscreen.app.tk.Home_MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Opens the app's screens the way a person and Android do. */
class Screens {

    static Home_MainActivity home() {
        Home_MainActivity home = Robolectric.buildActivity(Home_MainActivity.class).setup().get();
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    // Clicks the view and starts the activity that the click launched.
    static <T extends Activity> T open(Activity from, int view, Class<T> screen) {
        from.findViewById(view).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        shadowOf(from).clearNextStartedActivities();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // Answers the activity that was last started for a result, as a picker would.
    static void pick(Activity from, Uri picked) {
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    // Starts the Crop screen that was asked for and waits until it shows the image.
    static Crop crop(Activity from) throws InterruptedException {
        // EGL, which the cropper asks for its largest texture, is not in the host.
        ReflectionHelpers.setStaticField(BitmapUtils.class, "mMaxTextureSize", 2048);
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).clearNextStartedActivities();
        Crop crop = Robolectric.buildActivity(Crop.class, request).setup().get();
        CropImageView view = crop.findViewById(R.id.img);
        for (int i = 0; i < 100 && view.getCroppedImage() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return crop;
    }

    // The bitmap of the view's drawable, once the image loader's threads have delivered it.
    static Bitmap shown(ImageView view, int width) throws InterruptedException {
        for (int i = 0; i < 100 && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() != width; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    // The width and height of the blurred backdrop behind the screen's or overlay's image.
    static String backgroundSize(View screen) {
        BitmapDrawable background = (BitmapDrawable) screen.findViewById(R.id.bg_video).getBackground();
        return background.getBitmap().getWidth() + "x" + background.getBitmap().getHeight();
    }

    // Hands the finished child's result back to the activity that started it.
    static void result(Activity from, Activity child) {
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    // A 40x20 PNG in four coloured quadrants: red, blue above green, yellow.
    static Uri png(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            Paint paint = new Paint();
            paint.setColor(colors[i]);
            canvas.drawRect(i % 2 * 20, i / 2 * 10, i % 2 * 20 + 20, i / 2 * 10 + 10, paint);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
