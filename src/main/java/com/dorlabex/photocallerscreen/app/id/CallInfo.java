package com.dorlabex.photocallerscreen.app.id;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Shared state handed between the screens and the call services.
 */
public class CallInfo {
    // The image that Crop loads.
    public static Uri imageUri;
    // The file that Crop saved for one contact; empty until then, so the overlay shows preimg.
    public static String imagePath = "";
    public static int savedBrightness;
    // The incoming caller, as the overlay shows it.
    public static String contactNumber;
    public static String contactName;
    public static Bitmap contactPhoto;
    public static String backgroundPath;
}
