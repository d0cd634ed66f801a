/*
 * Runs the home screen that links a picked contact's mobile number to a chosen, cropped picture
 * and stores the pair through AppSetup. The contact flow chains three results: a contact pick, a
 * gallery pick, then a Crop activity, whose success calls checkAndSaveNumber to insert or update
 * the number. A separate "set image" flow goes gallery, Crop, then Display_Preview without saving
 * a number. Shared state (phoneNumber, newNumber, CallInfo.imageUri) carries data between these
 * result callbacks. onCreate also requests permissions, opens the database and starts the
 * Always_On service.
 */
package com.dorlabex.photocallerscreen.app.tk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pesonal.adsdk.AdManager;
import com.dorlabex.photocallerscreen.app.R;
import com.dorlabex.photocallerscreen.app.callservice.Always_On;
import com.dorlabex.photocallerscreen.app.id.CallInfo;
import com.dorlabex.photocallerscreen.app.id.Crop;
import com.dorlabex.photocallerscreen.app.id.Display_Preview;
import com.dorlabex.photocallerscreen.app.id.MainActivity;
import com.dorlabex.photocallerscreen.app.id.Music_List;

import database.AppSetup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Home_MainActivity extends AppCompatActivity {

    AppSetup appSetup;
    /**
     * Set true in onCreate and false in onBackPressed, so other code can tell whether this screen
     * was opened and not backed out of.
     */
    public static boolean active = false;
    /**
     * True after the set-image button and false after a contact pick, recording which of the two
     * flows started last.
     */
    public static boolean photoPick = false;

    AudioManager audioManager;

    ImageView contactIcon, previewIcon, musicIcon, volumeIcon, setImageIcon, settingIcon;

    /**
     * Request codes for startActivityForResult; onActivityResult tells each step apart by them, so
     * they must stay distinct from each other and from contactRequest and photoRequest.
     */
    int cameraRequest = 5555, galleryRequest = 2222, cropRequest = 3333, cropGalleryRequest = 4444;
    int contactRequest = 222,photoRequest = 1111, index;
    Typeface font;
    SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;

    public static int baseRequest = 5469;
    Intent writeSettingsIntent;
    Uri contactUri;
    Cursor cursor = null;
    String phoneNumber, contactId;
    String lastNumber;
    /**
     * Static cache of the stored numbers, refilled by loadContactNumbers before each duplicate
     * check.
     */
    public static String[] contactNumbers;
    /**
     * Reset to true by pickContact and after an update; checkAndSaveNumber sets it false when the
     * picked number is already stored.
     */
    boolean newNumber = true;

    /**
     * Adds a not-yet-granted permission to the list to request. It returns false only when the
     * permission is missing and no rationale should be shown (for example a first request, or
     * "don't ask again"); a granted permission, or any device below API 23, returns true.
     */
    private boolean checkPermission(List<String> permissions, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
                if (!shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        }
        return true;
    }

    private void requestAppPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Must match the case 111 handled in onRequestPermissionsResult.
            int permsRequestCode = 111;
            List<String> permissions = new ArrayList<>();
            List<String> failedPermissionNames = new ArrayList<>();
            if (!checkPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE))
                failedPermissionNames.add("Read Storage");

            if (!checkPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                failedPermissionNames.add("Write Storage");

            if (!checkPermission(permissions, Manifest.permission.READ_PHONE_STATE))
                failedPermissionNames.add("Read Phone State");

            if (!checkPermission(permissions, Manifest.permission.READ_CONTACTS))
                failedPermissionNames.add("Read Contacts");

            if (!checkPermission(permissions, Manifest.permission.CAMERA))
                failedPermissionNames.add("Camera");

            // Asks only for the permissions that checkPermission collected, so nothing is
            // requested when all five are already granted.
            if (permissions.size() > 0) {
                String[] permsArray = new String[permissions.size()];
                permsArray = permissions.toArray(permsArray);
                requestPermissions(permsArray, permsRequestCode);
            }
        }
    }

    private void pickContact() {
        photoPick = false;
        newNumber = true;
        // The result comes back to onActivityResult under contactRequest.
        Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(pickContact, contactRequest);
    }

    private void openMusicList() {
        // The music list opens only from the ad callback, after the interstitial step completes.
        AdManager.getInstance(Home_MainActivity.this).showInterstitialAd(Home_MainActivity.this, new AdManager.AdCallback() {
            @Override
            public void onComplete() {
                startActivity(new Intent(Home_MainActivity.this, Music_List.class));
            }
        });
    }

    private void openPreview() {
        startActivity(new Intent(getApplicationContext(), Display_Preview.class));
    }

    /**
     * Resolves the picked contact to its _ID, then reads the first phone row of that contact whose
     * type is mobile. phoneNumber becomes null when there is no such row, which onActivityResult
     * reports as "Invalid Number".
     */
    private void loadPhoneNumber() {
        Cursor c = getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts._ID},
                null, null, null);
        if (c.moveToFirst())
            contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
        c.close();
        Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{contactId},
                null
        );
        phoneNumber = pCur.moveToFirst() ? pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) : null;

        pCur.close();
    }

    /**
     * Formats a millisecond time as 14 digits: day, month, four-digit year, hour (00-23), minute,
     * second. Uppercasing leaves the digits unchanged.
     */
    public static String timestamp(long stamp) {
        return new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date(stamp)).toUpperCase();
    }

    /**
     * Copies column 1 of every row from appSetup.getAllContacts() into a new array sized to the
     * row count. An empty table gives a zero-length array. Any exception is caught and ignored.
     */
    void loadContactNumbers() {
        try {
            cursor = appSetup.getAllContacts();
            int countNumbers = cursor.getCount();
            contactNumbers = new String[countNumbers];
            if (cursor.getCount() > 0) {
                index = 0;
                if (cursor.moveToFirst()) {
                    do {
                        lastNumber = cursor.getString(1);
                        contactNumbers[index] = lastNumber;
                        ++index;
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Inserts phoneNumber when it is not already stored, otherwise updates it; both store "100"
     * and CallInfo.imagePath. After an update newNumber is reset to true so the next save starts
     * as new.
     */
    void checkAndSaveNumber() {
        // The list is reloaded on each save so the duplicate check sees rows added by earlier
        // saves.
        loadContactNumbers();
        for (int i = 0; i < contactNumbers.length; i++) {
            try {
                // A null stored entry just compares false. A null phoneNumber throws here, so the
                // toast shows and nothing is saved, but only when at least one number is stored.
                if (phoneNumber.equals(contactNumbers[i])) {
                    newNumber = false;
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Invalid Number", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // With an empty table the loop never runs, so the number is always inserted.
        if (contactNumbers.length == 0 || newNumber) {
            appSetup.insertContact(phoneNumber, "100", CallInfo.imagePath);
        } else {
            appSetup.updateContact(phoneNumber, "100", CallInfo.imagePath);
            newNumber = true;
        }
    }

    void requestWriteSettings(int i) {
        // The intent is built once and reused. It opens the system write-settings screen for this
        // app's own package.
        if (null == writeSettingsIntent) {
            writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivityForResult(writeSettingsIntent, i);
    }

    void showVolumeDialog() {
        Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.hset_volume);

        LinearLayout mainLay = dialog.findViewById(R.id.mainLay);
        // Scales a 1018x620 design made for a 1080x1920 screen. For example, a 720x1280 screen
        // gives 720*1018/1080 = 678 by 1280*620/1920 = 413 pixels.
        mainLay.setLayoutParams(new LinearLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 1018) / 1080, (getResources().getDisplayMetrics().heightPixels * 620) / 1920));


        SeekBar ringSeek = dialog.findViewById(R.id.ring_seek);
        SeekBar musicSeek = dialog.findViewById(R.id.music_seek);
        TextView txt_ring = dialog.findViewById(R.id.txt_ring);
        TextView txt_music = dialog.findViewById(R.id.txt_music);
        TextView txt_title = dialog.findViewById(R.id.title);

        txt_title.setTypeface(font);
        txt_ring.setTypeface(font);
        txt_music.setTypeface(font);

        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.thumb);
        // Makes the thumb a square whose side is the bitmap height scaled by screen width / 1080.
        // For example, a 48-pixel-high thumb on a 1440-wide screen becomes 48*1440/1080 = 64
        // pixels square.
        bitmap = Bitmap.createScaledBitmap(bitmap, (this.getResources().getDisplayMetrics().widthPixels * bitmap.getHeight()) / 1080, (this.getResources().getDisplayMetrics().widthPixels * bitmap.getHeight()) / 1080, true);
        ringSeek.setThumb(new BitmapDrawable(this.getResources(), bitmap));
        musicSeek.setThumb(new BitmapDrawable(this.getResources(), bitmap));

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Each bar's max is the stream's own maximum, so a progress value is used directly as the
        // volume index.
        int ringMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        ringSeek.setMax(ringMax);
        ringSeek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_RING));

        int musicMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        musicSeek.setMax(musicMax);
        musicSeek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        ringSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Flag 0 changes the ring volume without showing the system volume UI. It applies
                // on every change, not only when the drag ends.
                audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        musicSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These branches run only for a successful result. Because the request codes differ, at
        // most one branch acts per call.
        if (resultCode == RESULT_OK) {
            if (requestCode == photoRequest) {
                // Set-image flow: the chosen image goes to Crop under cropRequest, and that result
                // opens Display_Preview.
                CallInfo.imageUri = data.getData();
                Intent intent = new Intent(getApplicationContext(), Crop.class);
                startActivityForResult(intent, cropRequest);
            }

            if (requestCode == cameraRequest) {
                try {
                    // Looks for a file named temp.jpg directly in the external storage root. If
                    // none is found, f is still the root directory, and that Uri is what gets
                    // passed to Crop.
                    File f = new File(Environment.getExternalStorageDirectory().toString());
                    for (File temp : f.listFiles()) {
                        if (temp.getName().equals("temp.jpg")) {
                            f = temp;
                            break;
                        }
                    }
                    CallInfo.imageUri = Uri.fromFile(f);
                    Intent intent = new Intent(getApplicationContext(), Crop.class);
                    startActivityForResult(intent, cropRequest);
                } catch (Exception e) {
                    e.toString();
                }
            }

            if (requestCode == cropRequest) {
                Intent intent = new Intent(getApplicationContext(), Display_Preview.class);
                startActivity(intent);
            }

            if (requestCode == cropGalleryRequest) {
                // End of the contact flow: the cropped picture is saved against the phoneNumber
                // kept from the contact step.
                checkAndSaveNumber();
            }
        }

        if (requestCode == contactRequest && resultCode == RESULT_OK) {
            contactUri = data.getData();
            loadPhoneNumber();

            if (phoneNumber != null) {
                // Removes spaces, dashes and parentheses so only the number's other characters
                // remain. For example, "(987) 654-3210" becomes "9876543210".
                phoneNumber = phoneNumber.replace(" ", "");
                phoneNumber = phoneNumber.replace("-", "");
                phoneNumber = phoneNumber.replace("(", "");
                phoneNumber = phoneNumber.replace(")", "");

                Intent photoIntent;
                if (phoneNumber.length() == 10) {
                    photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoIntent, galleryRequest);
                } else if (phoneNumber.length() <= 10) {
                    Toast.makeText(this, "Invalid Number", Toast.LENGTH_SHORT).show();
                } else {
                    // Keeps the last 10 characters. For example, "+919876543210" (13 characters)
                    // becomes "9876543210", which is the form that gets stored.
                    phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
                    photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoIntent, galleryRequest);
                }
            } else {
                Toast.makeText(this, "Invalid Number", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == galleryRequest && resultCode == RESULT_OK) {
            CallInfo.imageUri = data.getData();
            Intent intent = new Intent(getApplicationContext(), Crop.class);
            // Uses cropGalleryRequest, not cropRequest, so a successful crop leads to
            // checkAndSaveNumber instead of the preview.
            startActivityForResult(intent, cropGalleryRequest);
        }
    }

    @Override
    public void onBackPressed() {
        active = false;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home__main);
        ViewGroup native_ad_container = findViewById(R.id.native_ad_container);
        AdManager.getInstance(Home_MainActivity.this).showNativeAd(this, native_ad_container);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The policy is built and installed before detectFileUriExposure is called on the builder.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            builder.detectFileUriExposure();

        // Write-settings access and the runtime permissions are asked for only on API 23 and
        // above. Both requests are started back to back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permission to modify system settings
            if (!Settings.System.canWrite(this)) {
                requestWriteSettings(1);
            }

            requestAppPermissions();
        }

        // The service is started on every creation of this activity.
        active = true;
        startService(new Intent(this, Always_On.class));
        appSetup = new AppSetup(this);
        try {
            // Any failure while creating or opening the database, or loading the font and
            // preferences, becomes an Error that ends the app. Nothing below runs without a
            // working AppSetup.
            appSetup.createDatabase();
            try {
                appSetup.openDatabase();
                font = Typeface.createFromAsset(getAssets(), "montserrat.regular.ttf");
                prefs = getSharedPreferences("CallerID", Context.MODE_PRIVATE);
                // Static editor, so other classes can write the "CallerID" preferences through
                // this field.
                prefsEditor = prefs.edit();
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception error) {
            throw new Error("Unable to connect");
        }

        contactIcon = findViewById(R.id.contact);
        previewIcon = findViewById(R.id.previev);
        musicIcon = findViewById(R.id.music);
        volumeIcon = findViewById(R.id.volume);
        setImageIcon = findViewById(R.id.setimage);
        settingIcon = findViewById(R.id.setting);

        contactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickContact();
            }
        });

        previewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPreview();
            }
        });

        musicIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMusicList();
            }
        });

        volumeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVolumeDialog();
            }
        });

        setImageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoPick = true;
                Intent photoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoIntent.setType("image/*");
                startActivityForResult(photoIntent, photoRequest);
            }
        });

        settingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen opens only from the ad callback, after the interstitial step
                // completes.
                AdManager.getInstance(Home_MainActivity.this).showInterstitialAd(Home_MainActivity.this, new AdManager.AdCallback() {
                    @Override
                    public void onComplete() {
                        startActivity(new Intent(Home_MainActivity.this, MainActivity.class));
                    }
                });
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        switch (permsRequestCode) {
            case 111: {

                switch (permsRequestCode) {
                    case 111:
                        // Every watched permission starts at 0, which equals PERMISSION_GRANTED.
                        // Permissions missing from this result, because they were already granted
                        // and never requested, therefore count as granted, and only the returned
                        // results can override them.
                        Map<String, Integer> perms = new HashMap<>();
                        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                        perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
                        perms.put(Manifest.permission.READ_PHONE_STATE, 0);
                        perms.put(android.Manifest.permission.READ_CONTACTS, 0);
                        perms.put(android.Manifest.permission.CAMERA, 0);
                        for (int i = 0; i < permissions.length; i++)
                            perms.put(permissions[i], grantResults[i]);
                        // A denial of any one of the five closes the activity after a long toast.
                        if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                || perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                                || perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                                || perms.get(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                ) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Toast.makeText(getApplicationContext(), "My App cannot run without Storage, Contacts, Microphone & Phone Permissions.\nRelaunch My App or allow permissions in Applications Settings", Toast.LENGTH_LONG).show();
                                finish();
                            }

                        }
                        break;
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ads are loaded again on every resume. Both the success and failure callbacks do nothing.
        AdManager.getInstance(Home_MainActivity.this).loadAds(Home_MainActivity.this, new AdManager.LoadCallback() {
            @Override
            public void onLoaded() {
            }

            @Override
            public void onFailed() {

            }
        });
    }
}
