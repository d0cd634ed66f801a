/*
 * Handles the phone-state broadcast and acts only when the state is ringing, a number is present
 * and the "cs" preference is on, which it is by default. The static CallInfo fields are reset and
 * refilled in order: the number, then the name and photo from a contacts PhoneLookup, then a
 * background path. That path starts as the image_url preference and is replaced by the image of
 * any app-database row whose number matches the caller. Display_Service starts only after every
 * field is set.
 */
package com.dorlabex.photocallerscreen.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.dorlabex.photocallerscreen.app.callservice.Display_Service;
import com.dorlabex.photocallerscreen.app.id.CallInfo;

import java.io.IOException;

import database.AppSetup;

/**
 * On a ringing call, while the caller screen is on, fills CallInfo for the caller and starts the
 * overlay of Display_Service.
 */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is null when the broadcast carries no number, and that case stops at the check
        // below.
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        SharedPreferences prefs = context.getSharedPreferences("CallerID", Context.MODE_PRIVATE);
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
                || number == null || !prefs.getBoolean("cs", true))
            return;

        CallInfo.contactNumber = number;
        // Cleared first so that a caller who is not in contacts does not inherit the name or photo
        // of an earlier call.
        CallInfo.contactName = null;
        CallInfo.contactPhoto = null;
        // PhoneLookup matches the number whatever its formatting, and Uri.encode escapes
        // characters such as '+' for the path segment.
        Cursor contact = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        if (contact != null) {
            // Only the first matching contact is used.
            if (contact.moveToFirst()) {
                CallInfo.contactName = contact.getString(0);
                String photo = contact.getString(1);
                try {
                    // The photo Uri is null when the contact has none, and a failed load only
                    // logs, so contactPhoto stays null in both cases.
                    if (photo != null)
                        CallInfo.contactPhoto = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(photo));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            contact.close();
        }

        // Numbers are saved with their last 10 characters, as Home_MainActivity stores them.
        String saved = number.length() > 10 ? number.substring(number.length() - 10) : number;
        // Defaults to an empty string when no image_url was ever saved.
        CallInfo.backgroundPath = prefs.getString("image_url", "");
        AppSetup appSetup = new AppSetup(context);
        appSetup.createDatabase();
        // openDatabase sets the db field that getAllContacts queries, so it must run before the
        // query.
        appSetup.openDatabase();
        Cursor rows = appSetup.getAllContacts();
        // Every row is scanned and the last match wins. For example, "+15551234567" becomes
        // "5551234567" and matches a row holding that number in column 1.
        while (rows.moveToNext()) {
            if (saved.equals(rows.getString(1)))
                CallInfo.backgroundPath = rows.getString(3);
        }
        rows.close();
        appSetup.close();

        // Display_Service reads the CallInfo fields, so they are filled before this start.
        context.startService(new Intent(context, Display_Service.class));
    }
}
