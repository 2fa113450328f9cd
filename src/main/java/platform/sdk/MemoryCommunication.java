/*
 * Caches ad banners: text banners are kept inline in a database row, while image ("web") and video
 * banners are downloaded into the app's private files directory and recorded with URL, path, size,
 * creation time and a use counter. checkDBForImagePath is the entry point: a URL already cached
 * gets its counter and timestamp bumped, otherwise fetchImage downloads it through
 * fetchImageFinally. Three tables share state: TotalBannersTable holds one row of per-category
 * counts capped by the iLimit fields, TimeTable one row of total bytes occupied, and
 * ImagePathUrlTable one row per banner. Before a download is written, checkMemoryLeft(int) evicts
 * zero-counter entries until it fits in lMaxMemoryTobeUsed. HandleLayout.contextAppContext must
 * hold a context before any method runs.
 */
package platform.sdk;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MemoryCommunication
{
	final String TAG = "MC";
	/**
	 * Opened lazily by whichever method needs it first; its single row keeps the bytes occupied in
	 * column 3 and row id in column 0.
	 */
	TimeTable timeTable;
	/**
	 * Created and opened only in checkDBForImagePath, yet fetchImage and checkMemoryLeft(int) use
	 * it too, so they rely on that method having run first.
	 */
	ImagePathUrlTable imgPathUrlTable;
	/**
	 * Single row whose columns 1 to 4 hold the video, interstitial, image and text counts, in the
	 * same order createPathEntry takes them.
	 */
	TotalBannersTable totalBannerTable;
	
	// Timeouts and Limits
	public static long lCreativeTimeout = 2592000000L;		// 30 days
	public static long lBannerTimeout = 1800000;			// 30 mins (1.8 million milli seconds)
	/**
	 * 8 × 1024 × 1024 bytes; compared with the running total in TimeTable and also used to stop a
	 * single download from growing past it.
	 */
	public static long lMaxMemoryTobeUsed = 8388608;		// 8 MB
	/**
	 * Per-category caps; static and public, so every instance and any caller share and may change
	 * them.
	 */
	public static int iLimitVideoBanners = 5;
	public static int iLimitInterstitialBanners = 5;
	public static int iLimitImageBanners = 5;
	public static int iLimitTextBanners = 5;
	// Error flag
	static boolean boolErrorOccured = false;
	/**
	 * Result of checkMemoryLeft(int), read by fetchImageFinally right after that call; it keeps
	 * its last value between downloads.
	 */
	boolean boolShouldStoreBanner = false;
	
	public MemoryCommunication()
	{
	}

	// Returns the File Directory
	public String getDirectoryPath()
	{
		// Stays empty if the context lookup throws, so callers then build paths from an empty
		// directory.
		String strPathTemp = "";
		try
		{
			File cacheDir = HandleLayout.contextAppContext.getFilesDir();
			strPathTemp = "" + cacheDir.getAbsolutePath();
		}
		catch(Exception e)
		{
			Log.i(TAG, "getDirectoryPath(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "getDirectoryPath(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "getDirectoryPath(), error = " + e.toString());
		}
		return strPathTemp;
	}
	
	/**
	 * Returns true when no count row exists yet or any category is below its cap; e.g. counts 5,
	 * 5, 4, 5 with all caps at 5 give true because text is 4 < 5.
	 */
	public boolean checkBannersStatusForRetrievingNewData()
	{
		boolean boolNeedFetching = false;
		if(totalBannerTable == null)
			totalBannerTable = new TotalBannersTable(HandleLayout.contextAppContext);
		
		totalBannerTable.open();
		Cursor cTotalBannerTable = totalBannerTable.fetchAllPathEntries();
		int iNumRowsTotalBannerTable = cTotalBannerTable.getCount();
		
		if(iNumRowsTotalBannerTable <= 0)
		{
			boolNeedFetching = true;
		}
		else
		{
			cTotalBannerTable.moveToNext();
			
			int iTotalVideoBanners = Integer.parseInt(cTotalBannerTable.getString(1));
			int iTotalInterstitialBanners = Integer.parseInt(cTotalBannerTable.getString(2));
			int iTotalImageBanners = Integer.parseInt(cTotalBannerTable.getString(3));
			int iTotalTextBanners = Integer.parseInt(cTotalBannerTable.getString(4));
			
			if((iTotalVideoBanners < iLimitVideoBanners) || (iTotalInterstitialBanners < iLimitInterstitialBanners) ||
					(iTotalImageBanners < iLimitImageBanners) || (iTotalTextBanners < iLimitTextBanners))
			{
				boolNeedFetching = true;
			}
		}
		// Only the cursor is closed; the table stays open in the field for later calls.
		cTotalBannerTable.close();
		return boolNeedFetching;
	}
	
	
	// Function Matches the URL with the URLs in table
	public void checkDBForImagePath(String strURLToMatch, String strType, String strHeight, String strClickURL, String strLogURL, String strBannerId, String strZoneId, String strVidTrack)
	{
		// Matches the URL case-insensitively against every cached row; on a hit it raises that
		// row's counter and category count only while the category is under its cap, and refreshes
		// the row's time even at the cap; on a miss, or an empty table, it downloads via
		// fetchImage.
		try
		{
			boolean boolUrlMatched = false;
			
			if(imgPathUrlTable == null)
			{
				imgPathUrlTable = new ImagePathUrlTable(HandleLayout.contextAppContext);
				imgPathUrlTable.open();
			}
			
			if(totalBannerTable == null)
			{
				totalBannerTable = new TotalBannersTable(HandleLayout.contextAppContext);
			}
			totalBannerTable.open();
			
			Cursor cTotalBannerTable = totalBannerTable.fetchAllPathEntries();
			int iNumRowsTotalbannerTable = cTotalBannerTable.getCount();
		
			// Counts default to 0 when TotalBannersTable has no row, so every category then counts
			// as under its cap.
			Cursor cImagePathUrlTable = imgPathUrlTable.fetchAllPathEntries();
			int iNumRowsImagePathURLTab = cImagePathUrlTable.getCount();
			if(iNumRowsImagePathURLTab > 0)
			{
				int iTotalVideoBanners = 0;
				int iTotalInterstitialBanners = 0;
				int iTotalImageBanners = 0;
				int iTotalTextBanners = 0;
				
				if(iNumRowsTotalbannerTable > 0)
				{
					// moving to first (and unique) record
					cTotalBannerTable.moveToNext();
					
					iTotalVideoBanners = Integer.parseInt(cTotalBannerTable.getString(1));
					iTotalInterstitialBanners = Integer.parseInt(cTotalBannerTable.getString(2));
					iTotalImageBanners = Integer.parseInt(cTotalBannerTable.getString(3));
					iTotalTextBanners = Integer.parseInt(cTotalBannerTable.getString(4));
				}
				
				String[] strArrUrls = new String[iNumRowsImagePathURLTab];
				String[] strArrPaths = new String[iNumRowsImagePathURLTab];
				String strId="";
				
				for(int i=0; i<iNumRowsImagePathURLTab; i++)
				{
					cImagePathUrlTable.moveToNext();
					
					strId = cImagePathUrlTable.getString(0);
					String strCounter = cImagePathUrlTable.getString(1);
					String strUrlTemp = cImagePathUrlTable.getString(2);
					String strPathTemp = cImagePathUrlTable.getString(3);
					
					strArrUrls[i] = strUrlTemp;
					strArrPaths[i] = strPathTemp;

					int iCounter = 0;
					// A type other than txt, web or video never matches, so the URL goes to
					// fetchImage, which also ignores it.
					if(strType.equalsIgnoreCase("txt"))
					{
						if(strArrUrls[i].equalsIgnoreCase(strURLToMatch))
						{
							boolUrlMatched = true;
							if(iTotalTextBanners < iLimitTextBanners)
							{
								iCounter = Integer.parseInt(strCounter);
								iCounter = iCounter + 1;
								imgPathUrlTable.updateBannerCounter(Integer.parseInt(strId), ""+ iCounter);
								updateTotalBanners("txt", strHeight);
							}
							break;
						}
					}
					else if(strType.equalsIgnoreCase("web"))
					{
						if(strArrUrls[i].equalsIgnoreCase(strURLToMatch))
						{
							int iBannerHeight = Integer.parseInt(strHeight);
							
							boolUrlMatched = true;
							
							// Heights above 160 count as interstitial (column 2), all others as
							// image (column 3); the same split is used in updateTotalBanners and
							// fetchImageFinally.
							if(iBannerHeight > 160)
							{
								if(iTotalInterstitialBanners < iLimitInterstitialBanners)
								{
									iCounter = Integer.parseInt(strCounter);
									iCounter = iCounter + 1;
									imgPathUrlTable.updateBannerCounter(Integer.parseInt(strId), ""+ iCounter);
									
									updateTotalBanners("web",strHeight);
								}
							}
							else
							{
								if(iBannerHeight <= 160)
								{
									if(iTotalImageBanners < iLimitImageBanners)
									{
										iCounter = Integer.parseInt(strCounter);
										iCounter = iCounter + 1;
										imgPathUrlTable.updateBannerCounter(Integer.parseInt(strId), ""+ iCounter);
										
										updateTotalBanners("web",strHeight);
									}
								}
							}
							break;
						}
					}
					else if(strType.equalsIgnoreCase("video"))
					{
						if(strArrUrls[i].equalsIgnoreCase(strURLToMatch))
						{
							boolUrlMatched = true;
							if(iTotalVideoBanners < iLimitVideoBanners)
							{
								iCounter = Integer.parseInt(strCounter);
								iCounter = iCounter + 1;
								imgPathUrlTable.updateBannerCounter(Integer.parseInt(strId), ""+ iCounter);
								
								updateTotalBanners("video", strHeight);
								
							}
							break;
						}
					}
				}
				
				if(boolUrlMatched == false)
				{
					fetchImage(strType, strURLToMatch, strHeight, strClickURL, strLogURL, strBannerId, strZoneId, strVidTrack);
				}
				else
				{
					long lCurrentTime = System.currentTimeMillis();
					// Refreshing the created time marks the banner as recently used; columns 4
					// holds this value.
					imgPathUrlTable.updateCreatedTime(Integer.parseInt(strId), "" + lCurrentTime);
					
					cImagePathUrlTable.close();
					// Nulled so the close below does not run a second time on this path.
					cImagePathUrlTable = null;
				}
			}
			else
			{
				fetchImage(strType, strURLToMatch, strHeight, strClickURL, strLogURL, strBannerId, strZoneId, strVidTrack);
			}
			
			if(cImagePathUrlTable != null)
				cImagePathUrlTable.close();
			
			cTotalBannerTable.close();
		}
		catch(Exception e)
		{
			Log.i(TAG, "checkDBForImagePath(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "checkDBForImagePath(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "checkDBForImagePath(), error = " + e.toString());
		}
	}
	
	/**
	 * Adds one to the category count for the banner, never past its cap; if no count row exists
	 * yet it creates the row with 1 in that category and 0 elsewhere, e.g. a web banner of height
	 * 200 gives (0, 1, 0, 0).
	 */
	public void updateTotalBanners(String strType, String strHeight)
	{
		if(totalBannerTable == null)
		{
			totalBannerTable = new TotalBannersTable(HandleLayout.contextAppContext);
		}
		totalBannerTable.open();
		
		Cursor cTotalBannerTable = totalBannerTable.fetchAllPathEntries();
		int iNumRowsTotalBannerTable = cTotalBannerTable.getCount();
		
		if(strType.equalsIgnoreCase("video"))
		{
			int iTotalVideo = 0;
			if(iNumRowsTotalBannerTable > 0)
			{
				cTotalBannerTable.moveToNext();
				
				iTotalVideo = Integer.parseInt(cTotalBannerTable.getString(1));
				
				if(iTotalVideo < iLimitVideoBanners)
				{
					// The first argument is the column index of the count being replaced, matching
					// the getString index read above.
					totalBannerTable.updateNumberOfBanners(1, ""+(iTotalVideo+1));
				}
			}
			else
			{
				totalBannerTable.createPathEntry("1", "0", "0", "0");
			}
		}
		else if(strType.equalsIgnoreCase("web"))
		{
			if(iNumRowsTotalBannerTable > 0)
			{
				// Height is parsed only for web banners; a non-numeric height throws out of this
				// method.
				int iHeight = Integer.parseInt(strHeight);
				
				// moving to first (and unique) record
				cTotalBannerTable.moveToNext();
				
				if(iHeight > 160)
				{
					int iTotalInterstitial = Integer.parseInt(cTotalBannerTable.getString(2));
					
					if(iTotalInterstitial < iLimitInterstitialBanners)
					{
						totalBannerTable.updateNumberOfBanners(2, ""+(iTotalInterstitial+1));
					}
				}
				else
				{
					int iTotalImage = Integer.parseInt(cTotalBannerTable.getString(3));
					if(iTotalImage < iLimitImageBanners)
					{
						totalBannerTable.updateNumberOfBanners(3, ""+(iTotalImage+1));
					}
				}
			}
			else
			{
				int iHeight = Integer.parseInt(strHeight);
				if(iHeight > 160)
				{
					totalBannerTable.createPathEntry("0", "1", "0", "0");
				}
				else
				{
					totalBannerTable.createPathEntry("0", "0", "1", "0");
				}
			}
		}
		else if(strType.equalsIgnoreCase("txt"))
		{
			if(iNumRowsTotalBannerTable > 0)
			{
				cTotalBannerTable.moveToNext();
				int iTotalText = Integer.parseInt(cTotalBannerTable.getString(4));
				
				if(iTotalText < iLimitTextBanners)
				{
					totalBannerTable.updateNumberOfBanners(4, ""+(iTotalText+1));
				}
			}
			else
			{
				totalBannerTable.createPathEntry("0", "0", "0", "1");
			}
		}
		// An unknown type changes nothing; the cursor is still closed.
		cTotalBannerTable.close();
	}
	
	
	/**
	 * Adds the banner's byte size to column 3 of the TimeTable row; the size is held as int and
	 * stored as text.
	 */
	public void increaseAlreadyOccupiedMemory(int iSizeNewImage)
	{
		if(timeTable == null)
		{
			timeTable = new TimeTable(HandleLayout.contextAppContext);
			timeTable.open();
		}
		
		try
		{
			Cursor cTimeTableTemp = timeTable.fetchAllPathEntries();
			int iNumRowsTimeTable = cTimeTableTemp.getCount();
			
			if(iNumRowsTimeTable > 0)
			{
				cTimeTableTemp.moveToNext();
				int iRowId = Integer.parseInt(cTimeTableTemp.getString(0));
				int iMemoryOccupiedAlready = Integer.parseInt(cTimeTableTemp.getString(3));
				
				String strMemoryTobeUpdated = "" + (iMemoryOccupiedAlready + iSizeNewImage);
				
				timeTable.updateMemoryOccupied(iRowId, strMemoryTobeUpdated);
			}
			else
			{
				// the first row, as ExploringDBForBanners makes it, already counting this banner
				timeTable.createPathEntry("" + lCreativeTimeout, "" + System.currentTimeMillis(), "" + iSizeNewImage);
			}
			cTimeTableTemp.close();
		}
		catch(Exception e)
		{
			Log.i(TAG, "updateMemoryOccupied(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "updateMemoryOccupied(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "updateMemoryOccupied(), error = " + e.toString());
		}
	}
	
	/**
	 * Subtracts an evicted banner's size; with no TimeTable row there is nothing to reduce and the
	 * call does nothing.
	 */
	public void decreaseAlreadyOccupiedMemory(int iSizeNewImage)
	{
		if(timeTable == null)
		{
			timeTable = new TimeTable(HandleLayout.contextAppContext);
			timeTable.open();
		}
		
		try
		{
			Cursor cTimeTableTemp = timeTable.fetchAllPathEntries();
			int iNumRowsTimeTable = cTimeTableTemp.getCount();
			
			if(iNumRowsTimeTable > 0)
			{
				cTimeTableTemp.moveToNext();
				int iRowId = Integer.parseInt(cTimeTableTemp.getString(0));
				int iMemoryOccupiedAlready = Integer.parseInt(cTimeTableTemp.getString(3));
				
				String strMemoryTobeUpdated = "" + (iMemoryOccupiedAlready - iSizeNewImage);
				
				timeTable.updateMemoryOccupied(iRowId, strMemoryTobeUpdated);
			}
			cTimeTableTemp.close();
		}
		catch(Exception e)
		{
			Log.i(TAG, "updateMemoryOccupied(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "updateMemoryOccupied(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "updateMemoryOccupied(), error = " + e.toString());
		}
	}
	
	/**
	 * Decides whether iImageSizeToBeStored bytes fit; if not, it deletes one evictable banner and
	 * calls itself again, so each recursion frees one entry until the banner fits or nothing is
	 * left to evict.
	 */
	public void checkMemoryLeft(int iImageSizeToBeStored)
	{
		try
		{
			// With no TimeTable yet the flag is left unchanged; fetchImage's earlier call to
			// checkMemoryLeft() normally creates the table first.
			if (timeTable != null)
	        {
				Cursor cTimeTableTemp = timeTable.fetchAllPathEntries();
				int iNumRowsTimeTable = cTimeTableTemp.getCount();

				if(iNumRowsTimeTable > 0)
				{
					cTimeTableTemp.moveToNext();
					
					long lMemoryOccupiedAlready = Long.parseLong(cTimeTableTemp.getString(3));
					
					// e.g. 8,380,000 bytes occupied plus a 20,000-byte image gives 8,400,000,
					// above 8,388,608, so eviction starts.
					long lMemoryRequired = iImageSizeToBeStored + lMemoryOccupiedAlready;
					
					if(lMemoryRequired > lMaxMemoryTobeUsed)
					{
						// delete the first entry whose counter is not positive, then check again;
						// the banner is stored only if that check finds room
						boolShouldStoreBanner = false;
						
						Cursor cPathUrlTable = imgPathUrlTable.fetchAllPathEntries();
						int iNumRowsPathUrlTable = cPathUrlTable.getCount();
						
						if(iNumRowsPathUrlTable > 0)
						{
							 int iTempArrIds[] = new int[iNumRowsPathUrlTable];
							 long lTempCreatedTime[] = new long[iNumRowsPathUrlTable];
							 int iTempArrImageSizes[] = new int[iNumRowsPathUrlTable];
							 int iTempArrImageCounter[] = new int[iNumRowsPathUrlTable];
							 String strTempImagePath[] = new String[iNumRowsPathUrlTable];
							 
							// Columns read: 0 id, 1 counter, 3 path or inline text, 4 created
							// time, 5 size.
							for(int ii=0; ii<iNumRowsPathUrlTable; ii++)
							{
								cPathUrlTable.moveToNext();
								
								iTempArrIds[ii] = Integer.parseInt(cPathUrlTable.getString(0));
								iTempArrImageCounter[ii] = Integer.parseInt(cPathUrlTable.getString(1));
								strTempImagePath[ii] = cPathUrlTable.getString(3);
								lTempCreatedTime[ii] = Long.parseLong(cPathUrlTable.getString(4));
								iTempArrImageSizes[ii] = Integer.parseInt(cPathUrlTable.getString(5));
							}
							
							int iLenArr = iTempArrImageCounter.length;
							int kk = -1;
							
							// Takes the first row in cursor order whose counter is zero or below;
							// created time is read but not used to choose.
							for(int jj=0; jj<iLenArr; jj++)
							{
								if(iTempArrImageCounter[jj] <= 0)
								{
									kk = jj;
									break;
								}
							}
							
							if(kk != -1)	// file needs to be deleted as its counter is zero
							{
								String strDesiredPathTobeDeleted = strTempImagePath[kk];
								
								File fileTemp = new File(strDesiredPathTobeDeleted);
								if(fileTemp.exists())
								{
									boolean boolResultTemp = fileTemp.delete();
									// If deletion fails the row and memory total stay as they are
									// and the flag stays false.
									if(boolResultTemp == true)
									{
										imgPathUrlTable.deleteEntry(iTempArrIds[kk]);
										decreaseAlreadyOccupiedMemory(iTempArrImageSizes[kk]);
										
										cTimeTableTemp.close();
										cTimeTableTemp = null;
										// The time cursor is closed and nulled before recursing so
										// the close at the end of this call skips it.
										checkMemoryLeft(iImageSizeToBeStored);
									}
								}
								else
								{
									// text banners are stored inline instead of in a file
									if(strDesiredPathTobeDeleted.contains("<html><body>"))
									{
										imgPathUrlTable.deleteEntry(iTempArrIds[kk]);
										decreaseAlreadyOccupiedMemory(iTempArrImageSizes[kk]);
										
										cTimeTableTemp.close();
										cTimeTableTemp = null;
										checkMemoryLeft(iImageSizeToBeStored);
									}
								}
							}
							else
							{
								// No evictable entry exists, so the new banner is not stored.
								boolShouldStoreBanner = false;
							}
						}
						cPathUrlTable.close();
					}
					else
					{
						boolShouldStoreBanner = true;
					}
				}
				else
				{
					// no time row yet: nothing is occupied, and a download never exceeds the limit
					boolShouldStoreBanner = true;
				}
				
				
				if(cTimeTableTemp != null)
					cTimeTableTemp.close();
	        }
		}
		catch(Exception e)
		{
			Log.i(TAG, "checkMemoryLeft(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "checkMemoryLeft(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "checkMemoryLeft(), error = " + e.toString());
		}
	}
	
	// function which fetches the image from url, and creates respective entries in database
	public void fetchImage(String strType, String strURLToHit, String strHeight, String strClickURL, String strLogURL, String strBannerId, String strZoneId, String strVidTrack)
	{
		// Text banners are stored at once with the text as both URL and size source; web and video
		// banners are downloaded only if enough of the budget is left.
		try
		{
			String strPath = getDirectoryPath();
			
			if(strType.equalsIgnoreCase("txt"))
			{
				strPath = "<html><body>" + strURLToHit + "</body></html>";
				
				long lCurrentTime = System.currentTimeMillis();
				// The stored size is the text length, e.g. "Buy now" counts as 7 bytes against the
				// memory budget.
				imgPathUrlTable.createPathEntry("1", strURLToHit, strPath, ""+lCurrentTime, ""+strURLToHit.length(),
						strHeight, strClickURL, strLogURL, strType, strBannerId, strZoneId, strVidTrack);
				
				updateTotalBanners("txt", strHeight);
				
				increaseAlreadyOccupiedMemory(strURLToHit.length());
			}
			else if(strType.equalsIgnoreCase("web"))
			{
				// The file name is everything after the last slash, e.g. ".../ads/b.png" becomes
				// "b.png", saved as the files directory plus "/b.png"; two URLs ending in the same
				// name share one path.
				int iIndex = strURLToHit.lastIndexOf("/");
				String strImageName = strURLToHit.substring(iIndex+1);
				strPath = strPath + "/" + strImageName;
				
				// Needs more than 10,240 bytes free; video below needs more than 102,400.
				if(checkMemoryLeft() > 1024*10)
					fetchImageFinally(strType, strURLToHit, strPath, strHeight, strClickURL, strLogURL, strBannerId, strZoneId, strVidTrack);
			}
			else if(strType.equalsIgnoreCase("video"))
			{
				int iIndex = strURLToHit.lastIndexOf("/");
				String strVideoName = strURLToHit.substring(iIndex+1);
				strPath = strPath + "/" + strVideoName;
				
				if(checkMemoryLeft() > 1024*100)
					fetchImageFinally(strType, strURLToHit, strPath, strHeight, strClickURL, strLogURL, strBannerId, strZoneId, strVidTrack);
			}
		}
		catch(Exception e)
		{
			Log.i(TAG, "fetchImage(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "fetchImage(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "fetchImage(), error = " + e.toString());
		}
	}
	
	/**
	 * Returns lMaxMemoryTobeUsed minus the bytes recorded in TimeTable, or the full budget when no
	 * row exists; on an exception it returns 0, which makes fetchImage skip the download.
	 */
	public long checkMemoryLeft()
	{
		long lMemoryLeft = 0;
		try
		{
			Cursor cTimeTab = null;
			if (timeTable != null)
	        {
				cTimeTab = timeTable.fetchAllPathEntries();
	        }
			else
			{
				if(timeTable == null)
				{
					timeTable = new TimeTable(HandleLayout.contextAppContext);
					timeTable.open();
					
					cTimeTab = timeTable.fetchAllPathEntries();
				}
			}
			
			// With 8,380,000 bytes occupied this yields 8,608, below the 10,240 a web banner
			// needs.
			int iNumRowsTimeTable = cTimeTab.getCount();
			if(iNumRowsTimeTable > 0)
			{
				cTimeTab.moveToNext();
				
				long lCurrentlyOccupiedMemory = Long.parseLong(cTimeTab.getString(3));
				
				lMemoryLeft = lMaxMemoryTobeUsed - lCurrentlyOccupiedMemory;
			}
			else
			{
				lMemoryLeft = lMaxMemoryTobeUsed;
			}
			cTimeTab.close();
		}
		catch(Exception e)
		{
			Log.i(TAG, "Error in checkMemoryLeft() for Fetch or Not");
			Log.i(TAG, "Error: " + e.toString());
		}
		return lMemoryLeft;
	}
	
	 /**
	  * Downloads the URL into memory, then stores it only if the full Content-Length arrived and
	  * checkMemoryLeft(int) found room; on success it records the row, bumps the category count
	  * and adds the size to the memory total, in that order.
	  */
	 public void fetchImageFinally(String strType, String szUrl, String szPath, String strHeight, String strClickURL, String strLogURL, String strBannerId, String strZoneId, String strVidTrack)
	 {
		  try
		  {
			  long lTime1 = System.currentTimeMillis();
			  
			  URL url = new URL(szUrl);
			  URLConnection ucon = url.openConnection();
			  
			  // When the server sends no length this is -1, no download size can equal it, and
			  // nothing is stored.
			  int iContentLen = ucon.getContentLength();
			  Log.i(TAG, "iContentLen = " + iContentLen);
			  InputStream is = ucon.getInputStream();
			  
			  DataInputStream dis = new DataInputStream(is);
			  
			  final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			  
			  byte[] byteArrTemp = new byte[25000];
			  int iBytesRead = 0; 
			  // Reads in 25,000-byte chunks and stops before the buffer would exceed the memory
			  // budget, leaving a truncated buffer that fails the length check.
			  while((iBytesRead = dis.read(byteArrTemp, 0, 25000)) != -1)
			  {
				  // a banner larger than the whole cache can never be stored
				  if(baos.size() + (long) iBytesRead > lMaxMemoryTobeUsed)
				  {
					  break;
				  }
				  baos.write(byteArrTemp, 0, iBytesRead);
				  byteArrTemp = null;
				  byteArrTemp = new byte[25000];
			  }
			  dis.close();
			  
			  long lCurrentTime = System.currentTimeMillis();
			  // Download time in milliseconds, appended to the per-category timing lists in
			  // SingleT.
			  long lDiff = System.currentTimeMillis() - lTime1;
			  
			  // only a completely downloaded file is considered for storage
			  if(baos.size() == iContentLen)
			  {
				  checkMemoryLeft(baos.size());
			  }
			  
			  // Also gated on the length check below, since a stale flag from an earlier call may
			  // still be true.
			  if (boolShouldStoreBanner) 
			  {
				  Log.i("MemoryCommunication", "boolShouldStoreBanner = " + boolShouldStoreBanner);
				  if(baos.size() == iContentLen)
				  {
					  FileOutputStream fos;
					  File file;
					  
					  if(strType.equals("video"))
					  {
						  SingleT.arrListTimeVideo.add(lDiff);
						  
						  int iIndex = szUrl.lastIndexOf("/");
							String strVideoName = szUrl.substring(iIndex+1);
							
							Log.i("MemoryCommunication", "Creating fos");
							// openFileOutput writes into the same files directory getDirectoryPath
							// returns, so the file lands at szPath even though only the name is
							// passed.
							fos = HandleLayout.contextAppContext.openFileOutput(strVideoName, Context.MODE_PRIVATE);
							Log.i("MemoryCommunication", "Created fos");
					  }
					  else
					  {
						  if(Integer.parseInt(strHeight) > 160)
						  {
							  SingleT.arrListTimeInter.add(lDiff);
						  }
						  else
						  {
							  SingleT.arrListTimeImage.add(lDiff);
						  }
						  
						  file = new File(szPath);
						  fos = new FileOutputStream(file);
					  }
					  
					  Log.i("MemoryCommunication", "Writing to fos");
					  fos.write(baos.toByteArray());
					  Log.i("MemoryCommunication", "Written to fos");
					  baos.flush();
					  fos.flush();
					  fos.close();
					  
					  // New entries start with counter "1", so they are not eligible for eviction
					  // until a counter reaches zero or below.
					  imgPathUrlTable.createPathEntry("1", szUrl, szPath, ""+lCurrentTime, ""+iContentLen,
							  	strHeight, strClickURL, strLogURL, strType, strBannerId, strZoneId, strVidTrack);
					  
					  updateTotalBanners(strType, strHeight);
					  
					  increaseAlreadyOccupiedMemory(iContentLen);
				  }
			  }
			  baos.close();
		  }
		  catch(Exception e)
		  {
			  Log.i(TAG, "fetchImageFinally(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			  Log.i(TAG, "fetchImageFinally(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			  Log.i(TAG, "fetchImageFinally(), error = " + e.toString());
			  e.printStackTrace();
			  // The input and output streams are not closed on this path.
			  boolErrorOccured = true;
		  }
	 }
}
