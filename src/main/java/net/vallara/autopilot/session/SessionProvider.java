/*
 * Exposes session tracking through ContentProvider.call: each known method name is dispatched to
 * the SessionManager singleton and answered in a Bundle, while query, insert, update, delete and
 * getType do nothing. Its URIs use an authority built from the app's package name plus a fixed
 * suffix. The start and end URIs serve as change-notification targets, not as data locations.
 */
package net.vallara.autopilot.session;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class SessionProvider extends ContentProvider {

    public static Uri getBaseUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".net.vallara.autopilot.SessionProvider");
    }

    public static Uri getStartUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".net.vallara.autopilot.SessionProvider/start");
    }

    public static Uri getEndUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".net.vallara.autopilot.SessionProvider/end");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final Bundle result = new Bundle();

        if ("METHOD_INITIALIZE".equals(method)) {
            // Only forces creation of the manager, which loads the stored totals.
            SessionManager.getInstance(getContext());

        } else if ("METHOD_ON_ACTIVITY_START".equals(method)) {
            SessionManager.getInstance(getContext()).onActivityStart();


        } else if ("METHOD_ON_ACTIVITY_STOP".equals(method)) {
            SessionManager.getInstance(getContext()).onActivityStop();


        } else if ("METHOD_GET_CURRENT_SESSION_ID".equals(method)) {
            result.putInt("EXTRA_SESSION_ID", SessionManager.getInstance(getContext()).getSessionId());


        } else if ("METHOD_IS_SESSION_START".equals(method)) {
            // Reports whether a session is currently open.
            result.putBoolean("EXTRA_IS_SESSION_START", SessionManager.getInstance(getContext()).isSessionActive());
        }

        return result;
    }



}
