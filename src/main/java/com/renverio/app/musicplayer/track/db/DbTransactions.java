/*
 * Runs work supplied by the caller against the SQLite database from DatabaseProvider's helper.
 * Reads go straight to a readable handle with no transaction, and writes run inside a transaction
 * on a writable handle. readFromContext forwards to readWith, and writeToContext and write both
 * forward to writeWithTransaction. transactWith applies the same wrapping to a handle the caller
 * already holds.
 */
package com.renverio.app.musicplayer.track.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renverio.app.musicplayer.DatabaseProvider;

public class DbTransactions {
    public static void readFromContext(Context context, DatabaseWork databaseWork) {
        readWith(context, databaseWork);
    }

    public static void writeToContext(Context context, DatabaseWork databaseWork) {
        writeWithTransaction(context, databaseWork);
    }

    public static void write(Context context, DatabaseWork databaseWork) {
        writeWithTransaction(context, databaseWork);
    }

    public static void readWith(Context context, DatabaseWork databaseWork) {
        SQLiteDatabase database = DatabaseProvider.getInstance(context).helper.getReadableDatabase();
        databaseWork.apply(database);
    }

    public static void writeWithTransaction(Context context, DatabaseWork databaseWork) {
        SQLiteDatabase database = DatabaseProvider.getInstance(context).helper.getWritableDatabase();
        try {
            database.beginTransaction();
            databaseWork.apply(database);
            // This line is reached only when apply returns normally, and endTransaction in the
            // finally block then commits. If apply throws, this call is skipped, so all of the
            // work rolls back and the exception still propagates to the caller.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Uses the same commit-or-rollback sequence as writeWithTransaction, but the caller supplies
     * the handle, which must allow writes if the work writes.
     */
    public static void transactWith(SQLiteDatabase database, DatabaseWork databaseWork) {
        try {
            database.beginTransaction();
            databaseWork.apply(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public interface CursorReader {
        void read(Cursor cursor);
    }

    public interface DatabaseWork {
        void apply(SQLiteDatabase database);
    }
}
