/*
 * Runs a background thread that picks cached banners from local database tables and publishes each
 * choice through static fields of SplashHandleActivity, SingleT and HandleLayout. Each pass of run
 * sleeps, prunes expired cached image files, then serves a splash banner while one is wanted, and
 * then alternates header and footer banners for the zones in HandleLayout.strZoneIDArr. The three
 * access methods filter image-table rows by height or type and keep rows whose view counter is
 * above zero. From those they take the row with the oldest time stamp, decrement its counter,
 * restamp it with the current time so it moves to the back of the rotation, and lower the matching
 * count in the totals table; accessDB skips that bookkeeping when its pick repeats the served
 * header path. State is shared through static fields that other classes also read and write.
 */
package platform.sdk;

import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.Vector;

public class ExploringDBForBanners implements Runnable {

	/**
	 * Log tag; TAG1 to TAG5 are prefixed to messages to show which method logged them.
	 */
	private static final String TAG = "EDBForB";
	private static final String TAG1 = "RU()";
	private static final String TAG2 = "C-F-C-D";
	private static final String TAG3 = "A-DB-F-S";
	private static final String TAG4 = "A-DB-F-S-I";
	private static final String TAG5 = "A-DB";

	/**
	 * Worker thread started by the constructor; it runs this object's run loop.
	 */
	private Thread thread;
	/**
	 * Milliseconds the next pass of run sleeps before working. accessDB sets it to 100 when
	 * nothing can be served and to iRefreshRate after a footer, and run resets it to 500 after
	 * each sleep.
	 */
	public static int iThreadWaitingTime = 0;
	/**
	 * Pause in milliseconds after a full header and footer cycle; 30000 gives 60 sleeps of 500 ms.
	 */
	public static int iRefreshRate = 30000;

	/**
	 * True after a header has been served and until the footer, or run's no-footer branch, clears
	 * it; this flag drives the header/footer alternation.
	 */
	static boolean boolHeaderServed = false;
	/**
	 * Checked once per pass of run, so clearing it stops the thread only after the current sleep
	 * and pass finish.
	 */
	public static boolean boolKeepRunning = true;
	public static boolean boolStarted = false;
	/**
	 * Time budget in milliseconds for retrying splash lookups. iCounterForSplashHitTemp holds how
	 * much of it has been spent in 500 ms steps and goes back to 0 when a search ends.
	 */
	static int iCounterForSplashHit = 0;
	static int iCounterForSplashHitTemp = 0;
	/**
	 * Image path served as the header in the current cycle; accessDB consumes no view when its
	 * footer pick equals this path.
	 */
	String strServedPath = "";

	/**
	 * Splash banner types being tried in order, with iNumSplashRequest holding the number still
	 * left. Both persist between calls so that a search over several types can continue through
	 * recursive calls.
	 */
	String[] strBannerTypeArr;
	int iNumSplashRequest = 0;

	ImagePathUrlTable imgPathUrlTable;
	TotalBannersTable totalBannersTable;
	TimeTable timeTable;

	/**
	 * Resets the shared flags so that a new instance starts a fresh header cycle with no wait. It
	 * then opens the three tables with HandleLayout.contextAppContext, which must already be set,
	 * and only afterwards starts the thread, because run uses the tables at once.
	 */
	public ExploringDBForBanners() {

		iThreadWaitingTime = 0;
		boolHeaderServed = false;
		boolStarted = true;
		boolKeepRunning = true;

		imgPathUrlTable = new ImagePathUrlTable(
				HandleLayout.contextAppContext);
		imgPathUrlTable.open();

		timeTable = new TimeTable(HandleLayout.contextAppContext);
		timeTable.open();

		totalBannersTable = new TotalBannersTable(
				HandleLayout.contextAppContext);
		totalBannersTable.open();

		thread = new Thread(this);
		thread.start();

	}

	public void run() {

		while (boolKeepRunning) {

			try {

				// Sleeping in 500 ms slices rounds the wait up: a wait of 100 still sleeps once
				// for 500 ms, and a wait of 30000 sleeps 60 times.
				for (int i = 0; i < iThreadWaitingTime; i += 500) {

					Thread.sleep(500);
				}

				// Default pause for the next pass, unless accessDB or the no-footer branch sets
				// another value during this pass.
				iThreadWaitingTime = 500;

			} catch (Exception e) {

			}

			// Check for cache deletion
			checkForCacheDeletion();

			// The splash search runs before header/footer work in the same pass, so a pending
			// splash lookup delays banner serving until its retries finish.
			if (SplashHandleActivity.boolLookingForSplash == true) {

				accessDBForSplash();

				// An empty path means the first lookup found nothing, so the inner loop retries
				// until a banner appears or the budget is spent.
				if (SplashHandleActivity.strSingleTBannerPath
						.equalsIgnoreCase("")) {

					// Keep retrying every 500 ms until a splash banner is found or the hit time runs out
					boolean boolRepeatCalling = true;
					while (boolRepeatCalling) {
						try {

							// Example: with iCounterForSplashHit at 2000, retries run when 500,
							// 1000, 1500 and 2000 ms have been spent. On a miss at 2000 the
							// counters are equal, so accessDBForSplash clears boolLookingForSplash
							// and the loop then exits through the else branch.
							if (iCounterForSplashHitTemp < iCounterForSplashHit) {

								iCounterForSplashHitTemp += 500;
								Log.i(TAG, "iCounterForSplashHitTemp = "
										+ iCounterForSplashHitTemp);
								Thread.sleep(500);
								accessDBForSplash();

								if (SplashHandleActivity.strSingleTBannerPath
										.equalsIgnoreCase("") == false) {
									boolRepeatCalling = false;
									iCounterForSplashHitTemp = 0;
								}

							} else {

								boolRepeatCalling = false;
								iCounterForSplashHitTemp = 0;
							}

						} catch (Exception e) {

							// Any exception ends the retries but leaves the spent time in
							// iCounterForSplashHitTemp.
							Log.i(TAG,
									TAG1 + " Error while calling accessDBForSplash() again");
							Log.i(TAG, TAG1 + " Error = " + e);
							e.printStackTrace();
							break;
						}

					}

				} else {

					iCounterForSplashHitTemp = 0;
				}

			}

			// Zone slot 0 holds the header banner type and slot 1 the footer type, and an empty
			// string turns a slot off. The branches serve the header first, then the footer once
			// HandleLayout.boolHeaderSaved is true, or end the cycle when there is no footer zone.
			if (HandleLayout.strZoneIDArr[0] != null) {

				if (HandleLayout.strZoneIDArr[0].equals("") == false
						&& boolHeaderServed == false) {

					// Cleared before the header lookup so that the footer branch waits until
					// boolHeaderSaved is set true again. strServedPath is emptied so that the
					// header pick is compared against an empty path.
					HandleLayout.boolHeaderSaved = false;
					strServedPath = "";
					accessDB(HandleLayout.strZoneIDArr[0]);

				} else if (HandleLayout.strZoneIDArr[1].equals("") == false
						&& HandleLayout.boolHeaderSaved == true) {

					// Cleared so that the footer is looked up once for each saved header.
					HandleLayout.boolHeaderSaved = false;
					accessDB(HandleLayout.strZoneIDArr[1]);

				} else if (HandleLayout.strZoneIDArr[1].equals("") == true
						&& HandleLayout.boolHeaderSaved == true) {

					// Without a footer zone, a served header ends the cycle: the next pass waits
					// iRefreshRate and then serves a new header.
					if (boolHeaderServed == true) {

						iThreadWaitingTime = iRefreshRate;
					}

					boolHeaderServed = false;

				}

			}

		}

	}

	/**
	 * Keeps a single settings row in the time table. If no row exists, it creates one with
	 * MemoryCommunication.lCreativeTimeout, the current time and zero memory. Otherwise, once that
	 * timeout has passed since the row's created time, it scans the image table to delete used-up
	 * files and expire old counters.
	 */
	public void checkForCacheDeletion() {

		Cursor cTimeTab = null;

		if (timeTable == null) {

			timeTable = new TimeTable(HandleLayout.contextAppContext);
			timeTable.open();

		}

		if (timeTable != null) {

			cTimeTab = timeTable.fetchAllPathEntries();

		}

		int iNumRowsTimeTable = 0;

		if (cTimeTab != null) {

			iNumRowsTimeTable = cTimeTab.getCount();

		}

		if (iNumRowsTimeTable <= 0) {

			try {

				long lCurrentTime = System.currentTimeMillis();
				timeTable.createPathEntry("" + MemoryCommunication.lCreativeTimeout, ""
						+ lCurrentTime, "0");
				cTimeTab.close();

			} catch (Exception e) {

				Log.i(TAG, TAG1 + " error in createPathEntry() = " + e.toString());

			}

		} else if (iNumRowsTimeTable > 0) {

			try {

				cTimeTab.moveToNext();

				long lCurrentTime = System.currentTimeMillis();
				// Time-table columns: 0 is the row id, 1 the timeout in ms, 2 the creation time
				// and 3 the occupied memory in bytes.
				long lTimeSpecifiedByUser = Long.parseLong(cTimeTab
						.getString(1));
				long lCreatedTime = Long.parseLong(cTimeTab.getString(2));
				long lTimeDiffResult = lCurrentTime - lCreatedTime;

				if (lTimeDiffResult >= lTimeSpecifiedByUser) {

					// Delete Cached Images if Counter is Zero !

					Cursor cImagePathUrlTable = imgPathUrlTable
							.fetchAllPathEntries();
					int iNumRows = cImagePathUrlTable.getCount();

					int iTemp = 0;
					// Image-table column 4 is the time a row was last served or stored. Example:
					// now 10000 and timeout 3000 give a threshold of 7000, so a row stamped 6000
					// is old enough to have its file deleted.
					long lTimeCheckForDeletion = lCurrentTime
							- lTimeSpecifiedByUser;
					// Rows newer than the deletion threshold but older than now minus
					// lBannerTimeout keep their file and get their counter forced to 0. Selection
					// then skips them, and a later pass can delete them once they cross the
					// deletion threshold.
					long lBannerTimeoutCheck = lCurrentTime - MemoryCommunication.lBannerTimeout;
					long lRefreshedTime = 0;
					
					long lTotalSizeToBeRemoved = 0;

					for (iTemp = 0; iTemp < iNumRows; iTemp++) {

						cImagePathUrlTable.moveToNext();

						lRefreshedTime = Long.parseLong(cImagePathUrlTable
								.getString(4));

						if (lTimeCheckForDeletion > lRefreshedTime) {

							String strId = cImagePathUrlTable.getString(0);
							int iCounter = Integer.parseInt(cImagePathUrlTable
									.getString(1));
							String strPathTemp = cImagePathUrlTable
									.getString(3);
							String strSizeInBytes = cImagePathUrlTable.getString(5);
							
							// Only rows with no views left are removed. The database entry and its
							// size are dropped only when the file still exists, so an entry whose
							// file is already gone stays in the table.
							if (iCounter <= 0) {
															
								int iSize = Integer.parseInt(strSizeInBytes);
								
								File fileTemp = new File(strPathTemp);

								if (fileTemp.exists()) {
									fileTemp.delete();

									imgPathUrlTable
											.deleteEntry(Long.parseLong(strId));
									
									// Column 5 holds the file size in bytes; the sum lowers the
									// occupied-memory total afterwards.
									lTotalSizeToBeRemoved = lTotalSizeToBeRemoved+iSize;

								}

							} 

						} else if(lBannerTimeoutCheck > lRefreshedTime) {

							String strId = cImagePathUrlTable.getString(0);
							int iCounter = Integer.parseInt(cImagePathUrlTable
									.getString(1));
							
							if(iCounter > 0){
							
								imgPathUrlTable.updateBannerCounter(Integer.parseInt(strId), "0");
								
							}
							
						}

					}

					// True whenever the scan went through every row without throwing. Occupied
					// memory is then lowered by the removed bytes, for example 50000 - 12000 =
					// 38000.
					if (iTemp == iNumRows) {
						
						long lCurrentlyOccupiedMemory = Long.parseLong(cTimeTab.getString(3));
						long lNewMemoryTobeUpdated = lCurrentlyOccupiedMemory-lTotalSizeToBeRemoved;
						
						timeTable.updateMemoryOccupied(Integer.parseInt(cTimeTab.getString(0)), ""+lNewMemoryTobeUpdated);
						
					}

					cImagePathUrlTable.close();

				} 

				cTimeTab.close();

			} catch (Exception e) {

				// A parse or database error ends the scan; rows already deleted stay deleted and
				// the occupied-memory total stays unchanged.
				Log.i(TAG, TAG2 + ", EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
				Log.i(TAG, TAG2 + ", EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
				Log.i(TAG, TAG2 + ", error = " + e.toString());

			}

		}

	}

	/**
	 * Tries the splash banner types one at a time until one yields a cached banner. On success it
	 * writes the click URL, log URL, file path, ids and found type to SplashHandleActivity and
	 * stops the search. After misses it moves on to the next type, handing the final type to
	 * accessDBForSimpleImage.
	 */
	public void accessDBForSplash() {

		Log.i(TAG, "accessDBForSplash()");

		try {

			String strBannerType = "";

			// A type list is loaded only when no search is in progress, that is when
			// iNumSplashRequest is 0. The start list is used before the splash ends and the end
			// list after.
			if (SplashHandleActivity.boolSplashEnd == false
					&& iNumSplashRequest == 0) {

				iNumSplashRequest = SplashHandleActivity.strBannerTypeStartArr.length;
				strBannerTypeArr = SplashHandleActivity.strBannerTypeStartArr;

			} else if (SplashHandleActivity.boolSplashEnd == true
					&& iNumSplashRequest == 0) {
				
				iNumSplashRequest = SplashHandleActivity.strBannerTypeEndArr.length; 
				strBannerTypeArr = SplashHandleActivity.strBannerTypeEndArr;
				
			}

			if (iNumSplashRequest > 0) {
				// Takes the next type and counts it off: with three types, counts 3, 2 and 1
				// select indices 0, 1 and 2.
				strBannerType = strBannerTypeArr[strBannerTypeArr.length - iNumSplashRequest--];
			}

			Cursor cImagePathUrlTable = imgPathUrlTable.fetchAllPathEntries();

			Vector vIds = new Vector();
			Vector vCounter = new Vector();
			Vector vHeights = new Vector();
			Vector vImagePaths = new Vector();
			Vector vClickURL = new Vector();
			Vector vLogURL = new Vector();
			Vector vCreatedTime = new Vector();
			Vector vBannerId = new Vector();
			Vector vZoneId = new Vector();
			Vector vVidTrackUrl = new Vector();

			int iNumRowsPathURLTable = cImagePathUrlTable.getCount();

			for (int i = 0; i < iNumRowsPathURLTable; i++) {

				cImagePathUrlTable.moveToNext();
				
				// Interstitial candidates are chosen by a height of 160 to 400 in column 6, and
				// video candidates by the type in column 9. Any other type string collects no rows
				// and counts as a miss.
				if(strBannerType.equalsIgnoreCase("interstitial")){
					
					int iHeight = Integer.parseInt(cImagePathUrlTable
							.getString(6));

					if (iHeight >= 160 && iHeight <= 400) {

						vIds.add(cImagePathUrlTable.getString(0));
						vCounter.add(cImagePathUrlTable.getString(1));
						vImagePaths.add(cImagePathUrlTable.getString(3));
						vCreatedTime.add(cImagePathUrlTable.getString(4));
						vHeights.add(cImagePathUrlTable.getString(6));
						vClickURL.add(cImagePathUrlTable.getString(7));
						vLogURL.add(cImagePathUrlTable.getString(8));
						
						// Columns 10 and 11 hold the banner id and the zone id.
						vBannerId.add(cImagePathUrlTable.getString(10));
						vZoneId.add(cImagePathUrlTable.getString(11));

					}
					
				} else if (strBannerType.equalsIgnoreCase("video")) {

					String strTypeBanner = cImagePathUrlTable.getString(9);

					if (strTypeBanner.equalsIgnoreCase("video")) {

						vIds.add(cImagePathUrlTable.getString(0));
						vCounter.add(cImagePathUrlTable.getString(1));
						vImagePaths.add(cImagePathUrlTable.getString(3));
						vCreatedTime.add(cImagePathUrlTable.getString(4));
						vHeights.add(cImagePathUrlTable.getString(6));
						vClickURL.add(cImagePathUrlTable.getString(7));
						vLogURL.add(cImagePathUrlTable.getString(8));

						vBannerId.add(cImagePathUrlTable.getString(10));
						vZoneId.add(cImagePathUrlTable.getString(11));
						// The video tracking URL in column 12 is collected only for video rows,
						// which is why it is read later behind a size check.
						vVidTrackUrl.add(cImagePathUrlTable.getString(12));

					}

				} 

			}

			if (vHeights.size() > 0) {

				// Compacts the rows that still have views: lRefreshedTime[k] holds the time stamp
				// of the k-th such row, and iIndexForGreaterCounter[k] holds its position in the
				// vectors.
				long[] lRefreshedTime = new long[vHeights.size()];
				int[] iIndexForGreaterCounter = new int[vHeights.size()];
				int iNumBannerWithGreaterCounter = 0;

				for (int jj = 0; jj < lRefreshedTime.length; jj++) {

					int iCounter = Integer.parseInt("" + vCounter.get(jj));

					if (iCounter > 0) {

						lRefreshedTime[iNumBannerWithGreaterCounter] = Long
								.parseLong("" + vCreatedTime
										.elementAt(jj));
						iIndexForGreaterCounter[iNumBannerWithGreaterCounter] = jj;
						iNumBannerWithGreaterCounter++;
					}

				}

				if (iNumBannerWithGreaterCounter > 0) {

					// Fetch banner with Oldest Creative Time!
					int n = -1;

					// Running minimum: n moves to m+1 whenever that stamp is less than or equal to
					// the current best, so the oldest time wins and ties go to the later row.
					// Example: stamps 300, 100, 100 move n to 1 and then to 2.
					for (int m = 0; m < iNumBannerWithGreaterCounter; m++) {

						if (m == 0) {

							n = 0;

						}

						if (iNumBannerWithGreaterCounter == 1) {

							break;

						} else if ((m + 1) < iNumBannerWithGreaterCounter) {

							if (lRefreshedTime[n] >= lRefreshedTime[m + 1]) {

								n = m + 1;

							}

						}

					}

					if (n == iNumBannerWithGreaterCounter) {
						n--;
					}

					if (n < 0) {
						n = 0;
					}

					int iRequiredBanner = iIndexForGreaterCounter[n];

					// Spends one view and stamps the row with the current time, so it becomes the
					// newest and is chosen last next time.
					imgPathUrlTable.updateBannerCounter(Integer
							.parseInt("" + vIds.get(iRequiredBanner)), ""
							+ (Integer.parseInt(""
									+ vCounter.get(iRequiredBanner)) - 1));

					long lTempCreatedTime = System.currentTimeMillis();

					imgPathUrlTable
							.updateCreatedTime(Integer.parseInt(""
									+ vIds.get(iRequiredBanner)), ""
									+ lTempCreatedTime);

					Cursor cTotalBannerTable = totalBannersTable
							.fetchAllPathEntries();
					int iNumRowsTotalbannerTable = cTotalBannerTable.getCount();

					// Totals-table column 1 counts video, 2 interstitial, 3 image and 4 text.
					// updateNumberOfBanners takes the same column number, and each count is
					// lowered only while it is above zero.
					if (iNumRowsTotalbannerTable > 0) {

						cTotalBannerTable.moveToNext();
						
						if (strBannerType.equalsIgnoreCase("video")) {

							int iTotalBanners = Integer
									.parseInt(cTotalBannerTable.getString(1));

							if (iTotalBanners > 0) {

								totalBannersTable.updateNumberOfBanners(1, ""
										+ (iTotalBanners - 1));

							}

						} else if (strBannerType.equalsIgnoreCase("interstitial")) {

							int iTotalBanners = Integer
									.parseInt(cTotalBannerTable.getString(2));
							if (iTotalBanners > 0) {

								totalBannersTable.updateNumberOfBanners(2, ""
										+ (iTotalBanners - 1));

							}

						}

					}

					SplashHandleActivity.strSingleTClickURL = ""
							+ vClickURL.get(iRequiredBanner);
					SplashHandleActivity.strSingleTLogURL = ""
							+ vLogURL.get(iRequiredBanner);
					SplashHandleActivity.strSingleTBannerPath = "file://"
							+ vImagePaths.get(iRequiredBanner);
					
					SplashHandleActivity.strBannerId = "" + vBannerId.get(iRequiredBanner);
					SplashHandleActivity.strZoneId = "" + vZoneId.get(iRequiredBanner);
					
					// Only video searches fill vVidTrackUrl, so this check keeps interstitial
					// picks from reading past its end.
					if(vVidTrackUrl.size() > iRequiredBanner){
					
						SplashHandleActivity.strVideoTrackURL = "" + vVidTrackUrl.get(iRequiredBanner);
					
					}

					cTotalBannerTable.close();

					if (strBannerType.equalsIgnoreCase("interstitial")) {

						SplashHandleActivity.strBannerFound = "interstitial";

					} else if (strBannerType.equalsIgnoreCase("video")) {

						SplashHandleActivity.strBannerFound = "video";

					}

				} else {

					SplashHandleActivity.strSingleTBannerPath = "";
					SplashHandleActivity.strSingleTClickURL = "";
					SplashHandleActivity.strSingleTLogURL = "";

				}

			} else {

				SplashHandleActivity.strSingleTBannerPath = "";
				SplashHandleActivity.strSingleTClickURL = "";
				SplashHandleActivity.strSingleTLogURL = "";

			}

			cImagePathUrlTable.close();

			// On a miss with more than one type left, the method calls itself for the next type.
			// With exactly one type left, that last type goes to accessDBForSimpleImage, which
			// ends the search. With none left, the search stops, and boolLookingForSplash is
			// cleared only once run's retry budget is used up.
			if (SplashHandleActivity.strSingleTBannerPath.equals("")) {
				
				if (iNumSplashRequest > 1) {
					accessDBForSplash();
				} else if (iNumSplashRequest == 1) {

					strBannerType = strBannerTypeArr[strBannerTypeArr.length - iNumSplashRequest--];
					iNumSplashRequest = 0; 

					accessDBForSimpleImage(strBannerType);

				} else {

					iNumSplashRequest = 0;

					SplashHandleActivity.strBannerFound = "";

					if (iCounterForSplashHitTemp == iCounterForSplashHit) {

						SplashHandleActivity.boolLookingForSplash = false;

					}
				}

			} else {

				// Reset so that the next splash search reloads the type list.
				iNumSplashRequest = 0;

				SplashHandleActivity.boolLookingForSplash = false;
			}

		} catch (Exception e) {

			// An exception leaves iNumSplashRequest as it was, so the next call continues with the
			// remaining types instead of reloading them.
			Log.i(TAG,
					"EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, TAG3 + ", error:" + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Fallback splash lookup for the last banner type. Only "image" collects rows; any other value
	 * ends as a miss. Every outcome without an exception clears boolLookingForSplash, and a miss
	 * also empties the found type, path and URLs.
	 */
	public void accessDBForSimpleImage(String szBanner) {

		int iNumRowsTotalbannerTable = 0;
		int iTotalBanners = 0;

		try {

			Cursor cImagePathTableTemp = imgPathUrlTable.fetchAllPathEntries();

			Vector vIds = new Vector();
			Vector vCounter = new Vector();
			Vector vHeights = new Vector();
			Vector vImagePaths = new Vector();
			Vector vClickURL = new Vector();
			Vector vLogURL = new Vector();
			Vector vCreatedTime = new Vector();

			int iNumRowsImagePathTable = cImagePathTableTemp.getCount();

			for (int i = 0; i < iNumRowsImagePathTable; i++) {

				cImagePathTableTemp.moveToNext();

				if (szBanner.equalsIgnoreCase("image")) {

					// Same height range, 10 to 100, that accessDB uses for image banners.
					int iHeight = Integer.parseInt(cImagePathTableTemp
							.getString(6));

					// Compare height for simple Image Banner!
					if (iHeight >= 10 && iHeight <= 100) {

						vIds.add(cImagePathTableTemp.getString(0));
						vCounter.add(cImagePathTableTemp.getString(1));
						vImagePaths.add(cImagePathTableTemp.getString(3));
						vCreatedTime.add(cImagePathTableTemp.getString(4));
						vHeights.add(cImagePathTableTemp.getString(6));
						vClickURL.add(cImagePathTableTemp.getString(7));
						vLogURL.add(cImagePathTableTemp.getString(8));

					}

				}

			}

			if (vHeights.size() > 0) {

				long[] lRefreshedTime = new long[vHeights.size()];
				int[] iIndexForGreaterCounter = new int[vHeights.size()];
				int iNumBannerWithGreaterCounter = 0;

				for (int jj = 0; jj < lRefreshedTime.length; jj++) {

					int iCounter = Integer.parseInt("" + vCounter.get(jj));

					if (iCounter > 0) {

						lRefreshedTime[iNumBannerWithGreaterCounter] = Long
								.parseLong("" + vCreatedTime
										.elementAt(jj));
						iIndexForGreaterCounter[iNumBannerWithGreaterCounter] = jj;
						iNumBannerWithGreaterCounter++;
					}

				}

				if (iNumBannerWithGreaterCounter > 0) {

					// Fetch banner with Oldest Creative Time!
					int n = -1;

					for (int m = 0; m < iNumBannerWithGreaterCounter; m++) {

						if (m == 0) {

							n = 0;

						}

						if (iNumBannerWithGreaterCounter == 1) {

							break;

						} else if ((m + 1) < iNumBannerWithGreaterCounter) {

							if (lRefreshedTime[n] >= lRefreshedTime[m + 1]) {

								n = m + 1;

							}

						}

					}

					if (n == iNumBannerWithGreaterCounter) {
						n--;
					}

					if (n < 0) {
						n = 0;
					}

					int iRequiredBanner = iIndexForGreaterCounter[n];

					SplashHandleActivity.strSingleTBannerPath = ""
							+ vImagePaths.get(iRequiredBanner);
					SplashHandleActivity.strSingleTClickURL = ""
							+ vClickURL.get(iRequiredBanner);
					SplashHandleActivity.strSingleTLogURL = ""
							+ vLogURL.get(iRequiredBanner);

					// Set before the counter update, so a later database error still leaves this
					// banner published while boolLookingForSplash stays true.
					SplashHandleActivity.strBannerFound = "image";

					imgPathUrlTable.updateBannerCounter(Integer
							.parseInt("" + vIds.get(iRequiredBanner)), ""
							+ (Integer.parseInt(""
									+ vCounter.get(iRequiredBanner)) - 1));

					long lTempCreatedTime = System.currentTimeMillis();

					imgPathUrlTable
							.updateCreatedTime(Integer.parseInt(""
									+ vIds.get(iRequiredBanner)), ""
									+ lTempCreatedTime);

					Cursor cTotalBannerTable = totalBannersTable
							.fetchAllPathEntries();
					iNumRowsTotalbannerTable = cTotalBannerTable.getCount();

					if (iNumRowsTotalbannerTable > 0) {
						cTotalBannerTable.moveToNext();

						if (szBanner.equalsIgnoreCase("image")) {
							
							iTotalBanners = Integer.parseInt(cTotalBannerTable
									.getString(3));
							if (iTotalBanners > 0) {

								totalBannersTable.updateNumberOfBanners(3, ""
										+ (iTotalBanners - 1));

							}
						}

					}

					cTotalBannerTable.close();

					// Ends the splash search, so run stops calling accessDBForSplash.
					SplashHandleActivity.boolLookingForSplash = false;

				} else {

					SplashHandleActivity.strBannerFound = "";
					SplashHandleActivity.boolLookingForSplash = false;
					SplashHandleActivity.strSingleTBannerPath = "";
					SplashHandleActivity.strSingleTClickURL = "";
					SplashHandleActivity.strSingleTLogURL = "";

				}

			} else {

				SplashHandleActivity.strBannerFound = "";
				SplashHandleActivity.boolLookingForSplash = false;
				SplashHandleActivity.strSingleTBannerPath = "";
				SplashHandleActivity.strSingleTClickURL = "";
				SplashHandleActivity.strSingleTLogURL = "";

			}

			cImagePathTableTemp.close();

		} catch (Exception e) {

			Log.i(TAG,
					"EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, TAG4 + ", error:" + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Serves one header or footer banner through SingleT for the zone type szBanner: "image" rows
	 * must have a height of 10 to 100, and "text" rows must have type "txt". It sets
	 * HandleLayout.strBannerLevel and controls the next wait through iThreadWaitingTime.
	 */
	public void accessDB(String szBanner) {

		int iNumRowsTotalbannerTable = 0;
		int iTotalBanners = 0;

		try {

			Cursor cImagePathTableTemp = imgPathUrlTable.fetchAllPathEntries();

			Vector vIds = new Vector();
			Vector vCounter = new Vector();
			Vector vHeights = new Vector();
			Vector vImagePaths = new Vector();
			Vector vClickURL = new Vector();
			Vector vLogURL = new Vector();
			Vector vCreatedTime = new Vector();

			int iNumRowsImagePathTable = cImagePathTableTemp.getCount();

			for (int i = 0; i < iNumRowsImagePathTable; i++) {

				cImagePathTableTemp.moveToNext();

				if (szBanner.equalsIgnoreCase("image")) {
					
					Log.i(TAG, "accessDB(), banner = image");

					int iHeight = Integer.parseInt(cImagePathTableTemp
							.getString(6));

					if( iHeight >= 10 && iHeight <= 100 ) {

						vIds.add(cImagePathTableTemp.getString(0));
						vCounter.add(cImagePathTableTemp.getString(1));
						vImagePaths.add(cImagePathTableTemp.getString(3));
						vCreatedTime.add(cImagePathTableTemp.getString(4));
						vHeights.add(cImagePathTableTemp.getString(6));
						vClickURL.add(cImagePathTableTemp.getString(7));
						vLogURL.add(cImagePathTableTemp.getString(8));

					}

				} else if (szBanner.equalsIgnoreCase("text")) {

					int iHeight = Integer.parseInt(cImagePathTableTemp.getString(6));
					
					String strTypeBanner = cImagePathTableTemp.getString(9);

					// Text banners are chosen by the type in column 9 only.
					if (strTypeBanner.equalsIgnoreCase("txt")) {

						vIds.add(cImagePathTableTemp.getString(0));
						vCounter.add(cImagePathTableTemp.getString(1));
						vImagePaths.add(cImagePathTableTemp.getString(3));
						vCreatedTime.add(cImagePathTableTemp.getString(4));
						vHeights.add(cImagePathTableTemp.getString(6));
						vClickURL.add(cImagePathTableTemp.getString(7));
						vLogURL.add(cImagePathTableTemp.getString(8));

					}

				}

			}

			if (vHeights.size() > 0) {
				
				Log.i(TAG, "accessDB(),vImagePaths.size = "+vImagePaths.size());

				long[] lRefreshedTime = new long[vHeights.size()];
				int[] iIndexForGreaterCounter = new int[vHeights.size()];
				int iNumBannerWithGreaterCounter = 0;

				for (int jj = 0; jj < lRefreshedTime.length; jj++) {

					int iCounter = Integer.parseInt("" + vCounter.get(jj));

					if (iCounter > 0) {

						lRefreshedTime[iNumBannerWithGreaterCounter] = Long
								.parseLong("" + vCreatedTime
										.elementAt(jj));
						iIndexForGreaterCounter[iNumBannerWithGreaterCounter] = jj;
						iNumBannerWithGreaterCounter++;
					}

				}

				if (iNumBannerWithGreaterCounter > 0) {

					// Fetch banner with Oldest Creative Time!
					int n = -1;

					for (int m = 0; m < iNumBannerWithGreaterCounter; m++) {

						if (m == 0) {

							n = 0;

						}

						if (iNumBannerWithGreaterCounter == 1) {

							break;

						} else if ((m + 1) < iNumBannerWithGreaterCounter) {

							if (lRefreshedTime[n] >= lRefreshedTime[m + 1]) {

								n = m + 1;

							}

						}

					}

					if (n == iNumBannerWithGreaterCounter) {
						n--;
					}

					n = (n < 0) ? 0 : n;
					int iRequiredBanner = iIndexForGreaterCounter[n];

					SingleT.strSingleTImagePath = ""
							+ vImagePaths.get(iRequiredBanner);
					
					// A footer pick equal to the header's path is still published as the image
					// path, but no view is spent and no UI update is flagged.
					if(SingleT.strSingleTImagePath.equalsIgnoreCase(strServedPath) == false){
					
						imgPathUrlTable.updateBannerCounter(Integer
								.parseInt("" + vIds.get(iRequiredBanner)), ""
								+ (Integer.parseInt(""
										+ vCounter.get(iRequiredBanner)) - 1));

						long lTempCreatedTime = System.currentTimeMillis();

						imgPathUrlTable.updateCreatedTime(
										Integer.parseInt(""
												+ vIds.get(iRequiredBanner)), ""
												+ lTempCreatedTime);
					
						SingleT.strSingleTClickURL = ""
							+ vClickURL.get(iRequiredBanner);
						SingleT.strSingleTLogURL = ""
							+ vLogURL.get(iRequiredBanner);

						Cursor cTotalBannerTable = totalBannersTable
								.fetchAllPathEntries();
						iNumRowsTotalbannerTable = cTotalBannerTable
								.getCount();

						if (iNumRowsTotalbannerTable > 0) {

							cTotalBannerTable.moveToNext();

							if (szBanner.equalsIgnoreCase("image")) {

								iTotalBanners = Integer
										.parseInt(cTotalBannerTable
												.getString(3));

								if (iTotalBanners > 0) {

									totalBannersTable.updateNumberOfBanners(3,
											"" + (iTotalBanners - 1));

								}

							} else if (szBanner.equalsIgnoreCase("text")) {

								iTotalBanners = Integer
										.parseInt(cTotalBannerTable
												.getString(4));

								if (iTotalBanners > 0) {

									totalBannersTable.updateNumberOfBanners(4,
											"" + (iTotalBanners - 1));

								}

							} else if (szBanner
									.equalsIgnoreCase("interstitial")) {

								iTotalBanners = Integer
										.parseInt(cTotalBannerTable
												.getString(2));
								
								if (iTotalBanners > 0) {

									totalBannersTable.updateNumberOfBanners(2,
											"" + (iTotalBanners - 1));

								}

							}

						}

						cTotalBannerTable.close();

						// Flags HandleLayout to refresh its views only when a new banner was
						// consumed.
						HandleLayout.boolCallUpdateUIMethod = true;
					
					}
					
					// The first success in a cycle is the header and records its path; the next is
					// the footer, which ends the cycle with an iRefreshRate wait. A repeated path
					// still toggles the level.
					if (boolHeaderServed == false) {
						strServedPath = SingleT.strSingleTImagePath;
						HandleLayout.strBannerLevel = "header";
						boolHeaderServed = true;
					} else {
						HandleLayout.strBannerLevel = "footer";
						boolHeaderServed = false;

						iThreadWaitingTime = iRefreshRate;

					}

				} else {

					// No banner has views left. During a footer lookup this marks the header as
					// saved again, so run retries the footer branch on the next pass.
					if(boolHeaderServed == true){
						
						HandleLayout.boolHeaderSaved = true;
						
					}
					
					// A value of 100 still means one 500 ms sleep before the next try.
					iThreadWaitingTime = 100;

				}

			} else {

				// The same short wait applies when no row matches the zone type at all.
				iThreadWaitingTime = 100;

			}

			cImagePathTableTemp.close();

		} catch (Exception e) {

			Log.i(TAG,
					"EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, TAG5 + ", error:" + e.toString());
			e.printStackTrace();
		}

	}
}
