/*
 * Stores rows of three text values (a time difference, a creation time and occupied memory) in a
 * private SQLite table, through one database handle and one helper held in static fields and so
 * shared by every TimeTable instance. Each data method first calls openDB, which builds the helper
 * if needed and reopens the handle when it is null or closed, so callers need not call open first.
 * Most methods catch and log any exception and fall back to null or false instead of throwing;
 * Reset and deleteTable do not catch.
 */
package platform.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TimeTable {

    public static final String KEY_ID = "_id";
    public static final String KEY_CREATED_TIME = "created_time";


    public static final String KEY_ROWID = "_id";
    public static final String TIME_DIFF = "time_difference";
    public static final String KEY_MEMORY = "memory_occupied";


    private static final String TAG = "TTab";


    private static final String DATABASE_NAME = "time_database_2";
    private static final String DATABASE_TABLE = "time_2";
    /**
     * Raising this number makes onUpgrade run on an existing database, which drops the table and
     * loses every stored row.
     */
    private static final int DATABASE_VERSION = 3;


    /**
     * Static, so opening or closing it through any instance affects all others; null until the
     * first successful open.
     */
    private static SQLiteDatabase sqliteDBTT;


    /**
     * Built from the context of whichever instance opens first, then reused by all instances.
     */
    private static DatabaseHelper mDbHelperTT;
    private final Context mCtx;


    /**
     * All three value columns are text not null, so an insert whose values hold a null for one of
     * them fails; SQLiteDatabase.insert then logs the error and returns -1.
     */
    private static final String DATABASE_CREATE =
            "create table time_2 (_id integer primary key autoincrement, "
                    + "time_difference text not null, " + "created_time text not null"
                    + ",memory_occupied text not null"
                    + "); ";

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Every upgrade, whatever the versions, discards the old table rather than migrating
            // its rows.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    public TimeTable(Context ctx) {
        this.mCtx = ctx;
    }


    /**
     * Same reopening logic as openDB, but returns this for chaining; a failure is logged and
     * swallowed, leaving the handle null or closed.
     */
    public TimeTable open() throws SQLException {
        try {
            if (sqliteDBTT == null) {
                if (mDbHelperTT == null) {
                    mDbHelperTT = new DatabaseHelper(mCtx);
                }
                sqliteDBTT = mDbHelperTT.getWritableDatabase();
            } else if (!sqliteDBTT.isOpen()) {
                if (mDbHelperTT == null) {
                    mDbHelperTT = new DatabaseHelper(mCtx);
                }
                sqliteDBTT = mDbHelperTT.getWritableDatabase();
            }
        } catch (Exception e) {
            Log.i(TAG, "open(),error = " + e.toString());
            e.printStackTrace();
        }

        return this;
    }

    /**
     * onUpgrade drops the table and creates it empty, and this ends with the shared handle closed.
     */
    public void Reset() {
        openDB();
        mDbHelperTT.onUpgrade(sqliteDBTT, 1, 1);
        closeDB();

    }

    /**
     * Returns the shared handle, which is null if getWritableDatabase failed on first use, or
     * still closed if a reopen failed.
     */
    public SQLiteDatabase openDB() throws SQLException {
        try {

            if (sqliteDBTT == null) {
                if (mDbHelperTT == null) {
                    mDbHelperTT = new DatabaseHelper(mCtx);
                }
                sqliteDBTT = mDbHelperTT.getWritableDatabase();
            } else if (!sqliteDBTT.isOpen()) {
                Log.i(TAG, "isOpen() == false");
                if (mDbHelperTT == null) {
                    mDbHelperTT = new DatabaseHelper(mCtx);
                }
                sqliteDBTT = mDbHelperTT.getWritableDatabase();

            }
        } catch (Exception e) {
            Log.i(TAG, "error = " + e.toString());
            e.printStackTrace();
        }
        return sqliteDBTT;
    }

    /**
     * Static: it closes the handle shared by all instances, and the next openDB from any of them
     * reopens it through the helper.
     */
    public static void closeDB() {
        try {
            if (sqliteDBTT != null) {
                if (sqliteDBTT.isOpen()) {
                    sqliteDBTT.close();
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "error = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * If no instance has opened the shared handle yet, the helper is null and the resulting
     * exception is only logged.
     */
    public void close() {
        try {
            mDbHelperTT.close();
        } catch (Exception e) {
            Log.i(TAG, "error = " + e.toString());
            e.printStackTrace();
        }
    }


    public void createPathEntry(String strTimeDiff, String strCreatedTime, String strMemoryOccupied) {
        try {
            openDB();
            ContentValues cv = new ContentValues();
            cv.put(TIME_DIFF, strTimeDiff);
            cv.put(KEY_CREATED_TIME, strCreatedTime);
            cv.put(KEY_MEMORY, strMemoryOccupied);
            // Guards against openDB having failed on first use; the insert result is not checked,
            // so a failed insert goes unnoticed here.
            if (sqliteDBTT != null) {
                sqliteDBTT.insert(DATABASE_TABLE, null, cv);

            }
        } catch (Exception e) {
            Log.i(TAG, "error = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reopens the shared handle if closeDB closed it.
     */
    public void deleteTable() {
        openDB();
        sqliteDBTT.delete(DATABASE_TABLE, null, null);
    }


    /**
     * Returns a cursor over every column of every row, with duplicate rows removed and no
     * ordering; the caller must close it. Null if the query throws.
     */
    public Cursor fetchAllPathEntries() {

        Cursor cTemp = null;
        try {
            openDB();

            cTemp = sqliteDBTT.query(true, DATABASE_TABLE, new String[]{
                            KEY_ID,
                            TIME_DIFF,
                            KEY_CREATED_TIME,
                            KEY_MEMORY
                    }, null, null, null, null, null, null
            );

        } catch (Exception e) {
            Log.i(TAG, "error = " + e.toString());
            e.printStackTrace();
        }

        return cTemp;
    }

    public boolean updateCreatedTime(int iRowId, String strTimeDif, String strCreatedTime) {
        boolean boolUpdate = false;
        try {
            openDB();

            ContentValues args = new ContentValues();
            args.put(TIME_DIFF, strTimeDif);
            args.put(KEY_CREATED_TIME, strCreatedTime);
            if (sqliteDBTT != null) {
                // The row id is written into the where clause, e.g. iRowId 5 gives "_id=5";
                // memory_occupied is left unchanged.
                int iUpdate = sqliteDBTT.update(DATABASE_TABLE, args, KEY_ID + "=" + iRowId, null);
                // True only when at least one row changed, so an id with no row yields false, as
                // do a null handle and any exception.
                if (iUpdate > 0) {
                    boolUpdate = true;
                } else {
                    boolUpdate = false;
                }
            }

        } catch (Exception e) {
            Log.i(TAG, "error = " + e.toString());
            e.printStackTrace();

        }
        return boolUpdate;
    }

    public boolean updateMemoryOccupied(int iRowId, String strMemoryOccupied) {
        boolean boolUpdate = false;
        try {
            openDB();

            ContentValues args = new ContentValues();
            args.put(KEY_MEMORY, strMemoryOccupied);
            if (sqliteDBTT != null) {
                // Only memory_occupied changes; the result follows the same rules as
                // updateCreatedTime.
                int iUpdate = sqliteDBTT.update(DATABASE_TABLE, args, KEY_ID + "=" + iRowId, null);
                if (iUpdate > 0) {
                    boolUpdate = true;
                } else {
                    boolUpdate = false;
                }
            }

        } catch (Exception e) {
            Log.i(TAG, "error = " + e.toString());
            e.printStackTrace();

        }
        return boolUpdate;
    }
}
