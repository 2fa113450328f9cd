/*
 * Keeps counts for four kinds of banners (video, interstitial, image, text) as text columns of a
 * private SQLite table, using a static database handle and helper shared by every instance.
 * updateNumberOfBanners writes one count into the row with _id 1, so that row has to be inserted
 * first with createPathEntry. Unlike the time table, openDB and the data methods here do not catch
 * exceptions, so a failing open, insert lookup or query reaches the caller.
 */
package platform.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.Blob;

public class TotalBannersTable {

    public static final String KEY_ID ="_id";
    public static final String KEY_VIDEO_BANNERS = "video_banners";
    public static final String KEY_INTERSTITIAL_BANNERS ="interstitial_banners";

    public static final String KEY_IMAGE_BANNERS = "image_banners";
    public static final String KEY_TEXT_BANNERS = "text_banners";

    public static final String KEY_ROWID ="_id";
    private static final String DATABASE_NAME = "totalbanners_database_2";
    private static final String DATABASE_TABLE = "totalbanners_2";
    /**
     * Changing this version drops and recreates the table through onUpgrade, losing the stored
     * counts.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TAG = "TBTab";


    /**
     * Shared across instances; it is set only from mDbHelper, so whenever it is non-null the
     * helper is too, which the reopen branches rely on.
     */
    private static SQLiteDatabase sqliteDB=null;

    private static DatabaseHelper mDbHelper = null;

    private final Context mCtx;

    public static Blob b;
    /**
     * Every column is text not null, so createPathEntry needs four non-null strings for its insert
     * to succeed.
     */
    private static final String DATABASE_CREATE =
            "create table totalbanners_2 (_id integer primary key autoincrement, "
                    + "video_banners text not null, " + "interstitial_banners text not null, "+ "image_banners text not null, "+"text_banners text not null);";

    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(DATABASE_CREATE);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    public TotalBannersTable(Context ctx)
    {
        this.mCtx = ctx;
    }

    /**
     * Same logic as openDB, returned as this for chaining; a failure in getWritableDatabase
     * propagates to the caller.
     */
    public TotalBannersTable open() throws SQLException
    {
        if(sqliteDB == null)
        {
            if(mDbHelper == null)
            {
                mDbHelper = new DatabaseHelper(mCtx);
            }
            sqliteDB=mDbHelper.getWritableDatabase();
        }
        else
        {
            if(!sqliteDB.isOpen())
                sqliteDB=mDbHelper.getWritableDatabase();
        }

        return this;
    }

    public void Reset()
    {
        openDB();
        // onUpgrade drops the table and creates it empty. Other instances are left with a closed
        // handle until their next openDB().
        mDbHelper.onUpgrade(sqliteDB, 1, 1);
        closeDB();

    }

    public SQLiteDatabase openDB() throws SQLException
    {

        if(sqliteDB == null)
        {
            if(mDbHelper == null)
            {
                mDbHelper = new DatabaseHelper(mCtx);
            }
            sqliteDB=mDbHelper.getWritableDatabase();
        }
        else
        {
            if(!sqliteDB.isOpen())
                sqliteDB=mDbHelper.getWritableDatabase();
        }

        return sqliteDB;
    }

    /**
     * Static and shared: closing here closes the handle for all instances until the next openDB.
     */
    public static void closeDB()
    {
        try {
            if(sqliteDB!=null)
            {
                if(sqliteDB.isOpen())sqliteDB.close();
            }
        }
        catch (Exception e) {
            Log.i(TAG, "error = " + e.toString());
            e.printStackTrace();
        }
    }

    public void createPathEntry(String strVidBanners, String strIntBanners,String strImgBanners,String strTextBanners)
    {
        openDB();
        ContentValues cv = new ContentValues();
        cv.put(KEY_VIDEO_BANNERS, strVidBanners);
        cv.put(KEY_INTERSTITIAL_BANNERS, strIntBanners);
        cv.put(KEY_IMAGE_BANNERS, strImgBanners);
        cv.put(KEY_TEXT_BANNERS, strTextBanners);


        // The insert result, the new row id or -1, is dropped.
        if(sqliteDB!=null)
            sqliteDB.insert(DATABASE_TABLE, null, cv);
    }

    public void deleteTable()
    {
        openDB();
        sqliteDB.delete(DATABASE_TABLE, null, null);
        // Clears every row and then closes the shared handle. Deleting rows keeps SQLite's
        // autoincrement counter, so the next insert gets an id above the old ones rather than 1;
        // only Reset, by dropping the table, lets ids start at 1 again.
        closeDB();
    }

    public Cursor fetchAllPathEntries()
    {
        openDB();
        // Returns a cursor over all rows and columns with duplicate rows removed; the caller must
        // close it.
        return sqliteDB.query(true, DATABASE_TABLE, new String[] { KEY_ID,KEY_VIDEO_BANNERS,KEY_INTERSTITIAL_BANNERS,KEY_IMAGE_BANNERS,KEY_TEXT_BANNERS
        }, null, null, null, null, null, null);
    }

    /**
     * Reopens the shared handle if closeDB closed it.
     */
    public boolean deleteEntry(long rowId)
    {
        openDB();
        // True if a row with that id existed and was removed, e.g. rowId 3 deletes where _id=3.
        return sqliteDB.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;
    }

    public boolean updateNumberOfBanners(int bannerType, String strNumberOfBanner)
    {
        openDB();
        boolean boolUpdate = false;
        ContentValues args = new ContentValues();
        // 1 = video, 2 = interstitial, 3 = image, 4 = text
        switch (bannerType)
        {
            case 1:
                args.put(KEY_VIDEO_BANNERS, strNumberOfBanner);
                break;
            case 2:
                args.put(KEY_INTERSTITIAL_BANNERS , strNumberOfBanner);
                break;
            case 3:
                args.put(KEY_IMAGE_BANNERS , strNumberOfBanner);
                break;
            case 4:
                args.put(KEY_TEXT_BANNERS , strNumberOfBanner);
                break;
            default:
                break;
        }
        if(sqliteDB !=null)
        {


            // The counts are kept in the row with _id 1
            int iUpdate = sqliteDB.update(DATABASE_TABLE, args, KEY_ID+"=1", null);
            // For example bannerType 2 with "7" sets interstitial_banners to "7" in row 1 and
            // returns true; if row 1 does not exist the update matches nothing and false is
            // returned.
            if(iUpdate >0)
            {

                boolUpdate= true;
            }
            else
            {

                boolUpdate=false;
            }
        }

        return boolUpdate;
    }
}
