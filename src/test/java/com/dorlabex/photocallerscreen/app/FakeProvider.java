/*
 * Test content provider that hands each query to an Answer lambda with the uri, projection,
 * selection and args, and drops the sort order. register attaches an instance to the application
 * under an authority and installs it in Robolectric's ShadowContentResolver, so resolver queries
 * for that authority reach the lambda. Insert, delete, update and getType change nothing and
 * return null or 0.
 */
package com.dorlabex.photocallerscreen.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** A content provider of the host's that a test registers: each query gets the answer it is given. */
class FakeProvider extends ContentProvider {
    /**
     * Receives every query argument except the sort order.
     */
    interface Answer {
        Cursor query(Uri uri, String[] projection, String selection, String[] args);
    }

    final Answer answer;

    FakeProvider(Answer answer) {
        this.answer = answer;
    }

    static void register(String authority, Answer answer) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        FakeProvider provider = new FakeProvider(answer);
        // attachInfo records the authority and calls onCreate.
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider started.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return answer.query(uri, projection, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
