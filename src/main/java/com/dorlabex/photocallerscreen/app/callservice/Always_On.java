/*
 * Keeps the Start_Sevice activity coming back. Each start command launches it at once and arms a
 * 12-second handler loop that relaunches it while Home_MainActivity.active is false. START_STICKY
 * and the self-restart in onTaskRemoved bring the service back after it is killed or its task is
 * removed, and onDestroy clears the handler so the loop stops.
 */
package com.dorlabex.photocallerscreen.app.callservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.dorlabex.photocallerscreen.app.tk.Home_MainActivity;

public class Always_On extends Service {

    /**
     * Built on the thread that constructs the service, so its runnables run on the main looper;
     * both startPeriodicCheck and onDestroy clear all of its pending callbacks.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, because there
        // is no calling task to join.
        Intent alwaysIntent = new Intent(getApplicationContext(), Start_Sevice.class);
        alwaysIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(alwaysIntent);
        // Each start command restarts the one 12-second chain on the handler.
        startPeriodicCheck();

        return START_STICKY;
    }

    // Every 12 seconds, relaunches Start_Sevice while the home screen is not showing.
    void startPeriodicCheck() {
        handler.removeCallbacksAndMessages(null);
        final long delay = 12 * 1000;
        Runnable check = new Runnable() {
            @Override
            public void run() {

                if (!Home_MainActivity.active) {
                    Intent i = new Intent(getApplicationContext(), Start_Sevice.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                }

                // The runnable reposts itself, so the loop keeps going until the service is
                // destroyed.
                handler.postDelayed(this, delay);

            }
        };
        handler.postDelayed(check, delay);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        Intent restartServiceIntent = new Intent(getApplicationContext(), Always_On.class);
        startService(restartServiceIntent);


    }

}
