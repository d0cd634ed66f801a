/*
 * Tests the Crop screen reached from the set-image button. A GET_CONTENT pick feeds Crop, its
 * rotate and flip buttons change the cropped bitmap, and done writes All.jpg under external
 * storage and records pos and image_url in the CallerID preferences. After the result reaches
 * home, Display_Preview opens. corner() sums up the crop as one string, the hex colour at pixel
 * (1,1) plus width x height, so each transform is checked with a single comparison.
 */
package com.dorlabex.photocallerscreen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.canhub.cropper.CropImageView;
import com.dorlabex.photocallerscreen.app.id.Crop;
import com.dorlabex.photocallerscreen.app.id.Display_Preview;
import com.dorlabex.photocallerscreen.app.tk.Home_MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {
    Home_MainActivity home = Screens.home();

    Crop setImage() throws Exception {
        home.findViewById(R.id.setimage).performClick();
        // The picker must be started for a result with ACTION_GET_CONTENT, and peek leaves it
        // queued for Screens.pick.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(home).peekNextStartedActivityForResult().intent.getAction());
        Screens.pick(home, Screens.png("photo.png"));
        return Screens.crop(home);
    }

    // The colour at the crop's top left corner, and its width and height.
    static String corner(Crop crop) {
        Bitmap bitmap = ((CropImageView) crop.findViewById(R.id.img)).getCroppedImage();
        return Integer.toHexString(bitmap.getPixel(1, 1)) + " " + bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void setImageCropsSavesAllJpgAndOpensPreview() throws Exception {
        Crop crop = setImage();
        // Untransformed, the crop is 40x20 with red at the corner.
        assertEquals(Integer.toHexString(Color.RED) + " 40x20", corner(crop));
        crop.findViewById(R.id.rotate_left).performClick();
        // Rotating left swaps the sizes to 20x40 and brings green to the corner.
        assertEquals(Integer.toHexString(Color.GREEN) + " 20x40", corner(crop));
        // Rotating right undoes the left rotation, so the flip acts on the original orientation.
        crop.findViewById(R.id.rotate_right).performClick();
        crop.findViewById(R.id.flip_h).performClick();
        assertEquals(Integer.toHexString(Color.BLUE) + " 40x20", corner(crop));
        // A second horizontal flip undoes the first, leaving only the vertical flip.
        crop.findViewById(R.id.flip_h).performClick();
        crop.findViewById(R.id.flip_v).performClick();
        assertEquals(Integer.toHexString(Color.GREEN) + " 40x20", corner(crop));

        crop.findViewById(R.id.done).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), ".Photo Caller Screen/All.jpg");
        // A length above zero means the file exists and is not empty.
        assertTrue(saved.length() > 0);
        SharedPreferences prefs = home.getSharedPreferences("CallerID", Context.MODE_PRIVATE);
        assertEquals(100, prefs.getInt("pos", 0));
        // image_url holds the absolute path of All.jpg, which CallReceiver uses as its fallback
        // background.
        assertEquals(saved.getAbsolutePath(), prefs.getString("image_url", ""));
        Screens.result(home, crop);
        // Display_Preview opens only once the crop's result has been delivered to home.
        assertEquals(Display_Preview.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backLeavesWithoutResult() throws Exception {
        Crop crop = setImage();
        crop.findViewById(R.id.back).performClick();
        assertTrue(crop.isFinishing());
        // Back finishes with RESULT_CANCELED, so home starts nothing afterwards.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        Screens.result(home, crop);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void doneWithoutAnImageSavesNothingAndSaysSo() throws Exception {
        home.findViewById(R.id.setimage).performClick();
        // The picked file does not exist, so Crop has no image to load.
        Screens.pick(home, Uri.fromFile(new File(home.getCacheDir(), "missing.png")));
        // Crop is built straight from the pending picker result intent.
        Crop crop = Robolectric.buildActivity(Crop.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        crop.findViewById(R.id.done).performClick();
        assertEquals("Unable to save the image", ShadowToast.getTextOfLatestToast());
        // After a failed save Crop stays open instead of finishing.
        assertFalse(crop.isFinishing());
    }
}
