/*
 * Tests picking a contact on Home_MainActivity and saving a cropped image for its mobile number.
 * The FakeProvider answers contacts queries in two shapes. A query without selection args gets one
 * row holding the URI's last path segment, and a query with args gets the mobile number mapped
 * from args[0], or nothing. saveImageFor runs contact pick, image pick, crop and done, then
 * delivers the crop's result to home and returns the path Crop left in CallInfo.imagePath.
 */
package com.dorlabex.photocallerscreen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dorlabex.photocallerscreen.app.id.CallInfo;
import com.dorlabex.photocallerscreen.app.id.Crop;
import com.dorlabex.photocallerscreen.app.tk.Home_MainActivity;

import database.AppSetup;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactImageTest {
    // Contact 1 has a formatted mobile number, contact 2 a short one, contact 3 none.
    Map<String, String> mobiles = Map.of("1", "+1 (555) 123-4567", "2", "555-0101");
    Home_MainActivity home = Screens.home();

    {
        FakeProvider.register(ContactsContract.AUTHORITY, (uri, projection, selection, args) -> {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A null args value marks the first lookup on the picked contact Uri, and a non-null
            // one marks the phone query keyed by contact id.
            if (args == null) cursor.addRow(new Object[]{uri.getLastPathSegment()});
            else if (mobiles.containsKey(args[0])) cursor.addRow(new Object[]{mobiles.get(args[0])});
            return cursor;
        });
    }

    void pickContact(String id) {
        home.findViewById(R.id.contact).performClick();
        Screens.pick(home, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
    }

    String saveImageFor(String id) throws Exception {
        pickContact(id);
        Screens.pick(home, Screens.png("photo.png"));
        Crop crop = Screens.crop(home);
        crop.findViewById(R.id.done).performClick();
        Screens.result(home, crop);
        return CallInfo.imagePath;
    }

    @Test
    public void contactImageIsSavedForTheNumberThenUpdated() throws Exception {
        String first = saveImageFor("1");
        // The expected file name is "img_" plus fourteen digits plus ".jpg".
        assertTrue(new File(first).getName().matches("img_\\d{14}\\.jpg"));
        Thread.sleep(1100); // the file name has the time to the second
        String second = saveImageFor("1");
        assertNotEquals(first, second);
        AppSetup database = new AppSetup(home);
        database.openDatabase();
        Cursor rows = database.getAllContacts();
        // One row after two saves means the second save updated the number's row instead of
        // inserting a new one.
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        // "+1 (555) 123-4567" is expected to be stored as "5551234567", with formatting removed
        // and the last ten digits kept.
        assertEquals("5551234567", rows.getString(1));
        assertEquals(second, rows.getString(3));
        assertTrue(new File(second).length() > 0);
    }

    @Test
    public void shortOrMissingMobileNumberIsRejected() {
        // "555-0101" is too short and contact "3" has no number; both should toast and start no
        // image picker.
        for (String id : new String[]{"2", "3"}) {
            pickContact(id);
            assertEquals("Invalid Number", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(home).getNextStartedActivityForResult());
        }
        // Exactly two toasts are expected, one for each rejected contact.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
