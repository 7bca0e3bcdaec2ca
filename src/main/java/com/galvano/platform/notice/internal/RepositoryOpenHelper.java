/*
 * Lets SQLiteOpenHelper create the notice table through NoticeRepository on first open and, when
 * the version goes up, drop and recreate it.
 */
package com.galvano.platform.notice.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvano.platform.notice.model.NoticeRepository;

/**
 * Creates the notice table, and builds it anew on a version change.
 */
public class RepositoryOpenHelper extends SQLiteOpenHelper {

    public RepositoryOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        NoticeRepository.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before creating discards every stored notice row, so nothing recorded under the
        // old version carries over.
        NoticeRepository.dropTable(db);
        NoticeRepository.createTable(db);
    }
}
