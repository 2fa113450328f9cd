/*
 * Keeps banner records in a local SQLite table, one row per banner holding a counter, source URL,
 * local file path, creation time, size, height, click and log URLs, type, banner id, zone id and a
 * video tracking URL, all stored as non-null text. The helper and database handle are static, so
 * every instance shares one connection. open() must run first because it builds the helper; each
 * other method calls openDB() to reopen the shared handle if it was closed. Reset and deleteTable
 * close the handle when done, while the insert, query, delete and update methods leave it open.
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

public class ImagePathUrlTable 
{
	private static final String TAG = "IPUTable";

	public static Blob blob;	
	
	/**
	 * KEY_ID and KEY_ROWID name the same primary key column.
	 */
	public static final String KEY_ID = "_id";
    public static final String KEY_ROWID = "_id"; 
    public static final String KEY_Banner_Counter = "counter";
    public static final String KEY_IMAGE_URL = "image_url";  
    public static final String KEY_IMAGE_PATH = "image_path";
    public static final String KEY_CREATED_TIME= "image_created_time"; 
    public static final String KEY_IMAGE_SIZE= "image_size";
    public static final String KEY_IMAGE_HEIGHT= "image_height";
    public static final String KEY_IMAGE_CLICK_URL= "image_click";
    public static final String KEY_IMAGE_LOG_URL= "image_log";
    public static final String KEY_IMAGE_TYPE= "image_type";
    public static final String KEY_IMAGE_BANNER_ID= "image_bannerId";
    public static final String KEY_IMAGE_ZONE_ID= "image_zoneId";  
    public static final String KEY_IMAGE_VIDEOTRACK_URL= "video_trackurl";
              
    private static final String DATABASE_NAME = "image_database_2";
    private static final String DATABASE_TABLE = "image_2";

    /**
     * Raising this number makes onUpgrade drop the existing table with its rows and create it anew.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Every data column is NOT NULL, so createPathEntry with any null argument inserts no row;
     * SQLiteDatabase.insert reports that by returning -1 rather than throwing.
     */
    private static final String DATABASE_CREATE =
        "create table " + DATABASE_TABLE + " (_id integer primary key" +
        " autoincrement, counter text not null, image_url text not null, image_path text not null, image_created_time" +
        " text not null, image_size text not null, image_height text not null, image_click text not null, image_log text not null," +
        " image_type text not null, image_bannerId text not null, image_zoneId text not null, video_trackurl text not null);";

    private final Context mCtx;
    /**
     * Static, so only the Context of the first instance that calls open() is ever used to build
     * the helper.
     */
    private static DatabaseHelper mDbHelper = null;
    private static SQLiteDatabase sqliteDB = null;
    
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
    	DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            // Runs when getWritableDatabase first opens a database without this schema version,
            // creating the empty table.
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

    public ImagePathUrlTable(Context ctx) 
    {
   
        mCtx = ctx;     
    }
    
    /**
     * Creates the shared helper if needed and opens or reopens the shared handle; returning this
     * allows chaining after the constructor.
     */
    public ImagePathUrlTable open() throws SQLException 
    {
    	if (sqliteDB == null)
    	{    		   
        	if (mDbHelper == null)
        	{
       		 mDbHelper = new DatabaseHelper(mCtx);
        	}
   		
    		sqliteDB = mDbHelper.getWritableDatabase();  
    		
    	}
    	else
    	{
    		if(!sqliteDB.isOpen())
        	{
        		sqliteDB = mDbHelper.getWritableDatabase();
        	}        	
    	}
    	       
       return this;
    }
    
    /**
     * onUpgrade drops the table and creates it empty, and the shared handle is closed afterwards.
     */
    public void Reset()
    {    	
    	openDB();
    	
    	// Reuses the drop-and-create logic; the version numbers passed only appear in the log
    	// message.
    	mDbHelper.onUpgrade(sqliteDB, 1, 1);
    	
    	closeDB();
    }
    
    /**
     * Requires open() to have built mDbHelper; otherwise a missing or closed handle leads to a
     * NullPointerException here.
     */
    public SQLiteDatabase openDB() throws SQLException 
    {
    	if(sqliteDB == null)
    	{
    		sqliteDB = mDbHelper.getWritableDatabase();
    	} 
    	else
    	{
    		if(!sqliteDB.isOpen())
    		{
    			sqliteDB = mDbHelper.getWritableDatabase();
    		}
    	}	
  	
		return sqliteDB;
    	
    }
    
    /**
     * Static, so closing affects every instance; their next openDB call reopens the handle.
     */
    public static void closeDB() 
    {    
    	if (sqliteDB != null)
    	{
	    	if (sqliteDB.isOpen())
	    	{
	    		sqliteDB.close();
	    	}
    	}

      	
    }
        
    /**
     * Inserts a new banner entry using the details provided.
     */
    public void createPathEntry(
    		String strBannerCounter, 
			String strImgUrl, 
			String strImgPath,
			String strCreatedTime,
			String strSize,
			String strHeight,
			String strClickURL,
			String strLogURL,
			String strType,
			String strBannerId,
			String strZoneId,
			String strVidTrack
    		) 
    {   	
    	
    	openDB();
    	
        ContentValues cv = new ContentValues();
        cv.put(KEY_Banner_Counter, strBannerCounter);
        cv.put(KEY_IMAGE_URL, strImgUrl);
        cv.put(KEY_IMAGE_PATH, strImgPath);
        cv.put(KEY_CREATED_TIME, strCreatedTime);
        cv.put(KEY_IMAGE_SIZE, strSize);
        cv.put(KEY_IMAGE_HEIGHT, strHeight);
        cv.put(KEY_IMAGE_CLICK_URL, strClickURL);
        cv.put(KEY_IMAGE_LOG_URL, strLogURL);
        cv.put(KEY_IMAGE_TYPE, strType);
        cv.put(KEY_IMAGE_BANNER_ID, strBannerId);
        cv.put(KEY_IMAGE_ZONE_ID, strZoneId); 
        cv.put(KEY_IMAGE_VIDEOTRACK_URL, strVidTrack); 
        
        if(sqliteDB != null)
        {
        sqliteDB.insert(DATABASE_TABLE, null, cv);
        }
    }
    
    /**
     * Removes every row but keeps the table, unlike Reset; with AUTOINCREMENT, new _id values
     * continue above the highest one used before.
     */
    public void deleteTable()
    {
    	openDB();
    	    	
    	sqliteDB.delete(DATABASE_TABLE, null, null);  
    	
    	closeDB();
    }

    /**
     * Return a Cursor over all entries in the table
     * 
     * @return Cursor over all entries
     */
    public Cursor fetchAllPathEntries() 
    {
    	  
    	openDB();
    	
        // DISTINCT has no effect because _id is unique per row. The caller owns the returned
        // cursor and must close it, and it stays usable only while the shared handle is open.
        Cursor cur = sqliteDB.query(true, DATABASE_TABLE, new String[] {
                KEY_ROWID, KEY_Banner_Counter, KEY_IMAGE_URL, KEY_IMAGE_PATH, KEY_CREATED_TIME, 
                KEY_IMAGE_SIZE, KEY_IMAGE_HEIGHT, KEY_IMAGE_CLICK_URL, KEY_IMAGE_LOG_URL, 
                KEY_IMAGE_TYPE,KEY_IMAGE_BANNER_ID,KEY_IMAGE_ZONE_ID,KEY_IMAGE_VIDEOTRACK_URL }, null, null,
                null, null, null, null);
        
        return cur;                    
    }

    /**
     * Delete the entry with the given rowId
     * 
     * @param rowId id of entry to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteEntry(long rowId) 
    {
    	openDB();
    	
        // _id is the primary key, so at most one row matches and true means exactly that row was
        // removed.
        return sqliteDB.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;
    }

    /**
     * Update the created time of the entry with the given id
     * 
     * @param iRowId id of entry to update
     * @param strCreatedTime new created time value
     * @return true if the entry was successfully updated, false otherwise
     */
    public boolean updateCreatedTime(int iRowId, String strCreatedTime) 
    {
    	// Returns true only when a row with that id existed and was updated.
    	openDB();
    	
    	boolean boolUpdate = false;
        ContentValues args = new ContentValues();
        args.put(KEY_CREATED_TIME, strCreatedTime);

        if(sqliteDB != null)
        {
        	 int iUpdate = sqliteDB.update(DATABASE_TABLE, args, KEY_ID + "=" + iRowId, null);
        	 
        	 if(iUpdate > 0)
        	 {
        		 boolUpdate = true;
        	 }

        	 else
        	 {
        		 boolUpdate = false;
        	 }
        }
        else
        {
        	Log.i(TAG, "updateCreatedTime(), sqliteDB == null");
        }

        return boolUpdate;        
    }    
    
    /**
     * Same pattern as updateCreatedTime; the counter is stored as text, so any number arrives
     * already converted to a string.
     */
    public boolean updateBannerCounter(int iRowId, String strBannerCounter) 
    {
    	openDB();
    	boolean boolUpdate = false;
    	
        ContentValues args = new ContentValues();
        args.put(KEY_Banner_Counter, strBannerCounter);
        
        if(sqliteDB != null)
        {
        	 int iUpdate = sqliteDB.update(DATABASE_TABLE, args, KEY_ID + "=" + iRowId, null);
        	 
        	 if(iUpdate > 0)
        	 {
        		 boolUpdate = true;
        	 }

        	 else
        	 {
        		 boolUpdate = false;
        	 }
        }
        
        return boolUpdate;
    }
}
