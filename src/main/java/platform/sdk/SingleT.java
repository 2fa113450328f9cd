/*
 * Holds static state shared across the SDK: vectors of banner views, their click and log URLs, the
 * HandleLayouts shown, and stacks of header and footer zone ids, plus the timing lists and last
 * download time that ServerCommunication fills and drains. removeObjects unwinds one level of this
 * state: it pops the last context and zone ids, publishes the new tops to
 * HandleLayout.strZoneIDArr, and removes the given layouts along with their entries.
 */
package platform.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

@SuppressWarnings("rawtypes")

public class SingleT {
	 public static final String TAG = "ST";
	public static final String TAG1 = "R-Obj";
	public static Vector vViews = new Vector();
	public static Vector vClickURL = new Vector();
	public static Vector vLogURL = new Vector();
	public static Vector vHandleLayouts = new Vector();
	public static Vector vHeaderZoneIds = new Vector();
	public static Vector vFooterZoneIds = new Vector();
	
	static String strSingleTClickURL = "";
	static String strSingleTLogURL = "";
	static String strSingleTImagePath = "";
	public static int iCheck = 0;
	
	static long lTimeXml = 0;
	
	/**
	 * Timings in ms that ServerCommunication.openHttpConnection appends to its next URL as ct=,
	 * mt= or vt= and then clears.
	 */
	static ArrayList<Long> arrListTimeVideo = new ArrayList<Long>();
	static ArrayList<Long> arrListTimeInter = new ArrayList<Long>();
	static ArrayList<Long> arrListTimeImage = new ArrayList<Long>();
	static ArrayList<Long> arrListTimeImpressions = new ArrayList<Long>();

	static ArrayList<Long> arrListTimeVidTrack = new ArrayList<Long>();
	public static boolean boolDebug = false;

	public static void callOnce() {
		new SingleT();
	}
	
	public static void setValue(int ii){
		iCheck = ii;
	}
	
	public static void removeObjects(HandleLayout hlHeader,HandleLayout hlFooter) {
		try {
			ExploringDBForBanners.iThreadWaitingTime = 0;
			if (HandleLayout.vContexts.size() > 0) {
				HandleLayout.vContexts.remove(HandleLayout.vContexts.size() - 1);
			}
			if (vHeaderZoneIds.size() > 0) {
				vHeaderZoneIds.remove(vHeaderZoneIds.size() - 1);
			}
			if (vFooterZoneIds.size() > 0) {
				vFooterZoneIds.remove(vFooterZoneIds.size() - 1);
			}
			// Zone ids act as stacks: after the pop, the new top becomes the active id, or "" when
			// the stack is empty; header ids [7, 9] become [7], and strZoneIDArr[0] becomes "7".
			if (vHeaderZoneIds.size() > 0) {
				HandleLayout.strZoneIDArr[0] = vHeaderZoneIds.get(vHeaderZoneIds.size() - 1)+"";
			} else {
				HandleLayout.strZoneIDArr[0] = "";
			}
			if (vFooterZoneIds.size() > 0) {
				HandleLayout.strZoneIDArr[1] = vFooterZoneIds.get(vFooterZoneIds.size() - 1)+"";
			} else {
				HandleLayout.strZoneIDArr[1] = "";
			}
			
			try {
				int iChildCount = 0;
				// Layouts are matched by identity, footer first; a match with children pops one
				// entry from the end of the click URL, log URL and view vectors, chosen by
				// position rather than looked up.
				if (hlFooter != null) {
					for (int ii = 0; ii < vHandleLayouts.size(); ii++) {
						if (hlFooter == vHandleLayouts.get(ii)) {
							iChildCount = ((HandleLayout) vHandleLayouts.get(ii))
									.getChildCount();
							vHandleLayouts.remove(ii);

							if (iChildCount > 0) {
								if (vClickURL.size() > 0)vClickURL.remove(vClickURL.size() - 1);
								if (vLogURL.size() > 0)vLogURL.remove(vLogURL.size() - 1);

								if (vViews.size() > 0)	vViews.remove(vViews.size() - 1);
							}

						}
					}

				}

				if (hlHeader != null) {
					for (int ii = 0; ii < vHandleLayouts.size(); ii++) {
						if (hlHeader == vHandleLayouts.get(ii)) {
							iChildCount = ((HandleLayout) vHandleLayouts.get(ii))
									.getChildCount();
							vHandleLayouts.remove(ii);

							if (iChildCount > 0) {
								if (vClickURL.size() > 0)vClickURL.remove(vClickURL.size() - 1);
								if (vLogURL.size() > 0)vLogURL.remove(vLogURL.size() - 1);

								if (vViews.size() > 0)	vViews.remove(vViews.size() - 1);
							}

						}
					}

				}
				
				
			} catch (Exception e) {
				Log.i(TAG, TAG1 + " Error is = " + e.toString());
			}
			
		} catch (Exception e) {
			Log.i(TAG, TAG1 + " Error(outer catch) is = " + e.toString());
		}
	}
}
