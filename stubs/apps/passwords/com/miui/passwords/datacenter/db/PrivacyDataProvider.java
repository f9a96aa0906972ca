/*
 * Stand-in for the Passwords app's data provider (authority miui.autofill): the passkey summary
 * table fido_credential_summary_record on SQLite, reached at its own URI and at its /sync URI.
 */
package com.miui.passwords.datacenter.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import standin.host.Hooks;

public class PrivacyDataProvider extends ContentProvider {
    private static final String TABLE = "fido_credential_summary_record";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "privacy_data.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, credentialId TEXT,"
                        + " rpId TEXT, fidoUniqueId TEXT, id TEXT, eTag INTEGER NOT NULL DEFAULT 0, status TEXT,"
                        + " localStatus INTEGER NOT NULL DEFAULT 0, modificationTime INTEGER NOT NULL DEFAULT 0,"
                        + " extensionStr3 TEXT, spaceVersion INTEGER NOT NULL DEFAULT 0, displayName TEXT,"
                        + " packageName TEXT, exchangeStatus INTEGER, retryTimes INTEGER, accountUUID TEXT,"
                        + " creationTime INTEGER, lastUsedTime INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long row = helper.getWritableDatabase().insert(table(uri), null, values);
        return row < 0 ? null : ContentUris.withAppendedId(uri, row);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return (int) Hooks.call(PrivacyDataProvider.class, "update", this, new Object[] {uri, values, selection, args},
                () -> helper.getWritableDatabase().update(table(uri), values, selection, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return helper.getWritableDatabase().delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        if (uri.getPathSegments().isEmpty() || !TABLE.equals(uri.getPathSegments().get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLE;
    }
}
