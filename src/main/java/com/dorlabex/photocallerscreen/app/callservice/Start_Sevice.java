package com.dorlabex.photocallerscreen.app.callservice;

import android.app.Activity;
import android.os.Bundle;

public class Start_Sevice  extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // Finishes in onCreate, so launching it shows no screen.
        finish();

    }
}
