/*
 * Places banner content into layouts inflated into a screen and opens the banner's click address
 * when it is touched. Each layout built with attributes registers itself in SingleT.vHandleLayouts
 * and records its Context once in vContexts. init stores the zone id for a header or footer slot,
 * starts ExploringDBForBanners and BackgroundService when their flags say they are not running,
 * and starts a polling thread. Once boolCallUpdateUIMethod is set true, the poller sends a message
 * to the handler, whose updateUI builds a WebView from SingleT.strSingleTImagePath and passes it
 * through appendView to appendViewFinally. appendViewFinally picks the target layout by position
 * from the end of vHandleLayouts, keeps SingleT's view, click URL and log URL vectors aligned by
 * index, and requests the log URL on a background thread.
 */
package platform.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Vector;

public class HandleLayout extends RelativeLayout implements View.OnTouchListener
{
	final String TAG = "HL";
	final String TAG1 = "in-it";
	final String TAG2 = "UI-H-U-UI";
	final String TAG3 = "U-UI";
	final String TAG4 = "A-View";
	final String TAG5 = "A-View-F";
	final String TAG6 = "ON-T";
	
	public static Context contextAppContext;
	private Context contextCurrent;
	/**
	 * Contexts of registered layouts, compared by identity so each appears once; updateUI builds
	 * its WebView with the last one.
	 */
	public static Vector vContexts = new Vector();	
	
	/**
	 * Index 0 holds the header zone id and index 1 the footer zone id, both written by init.
	 */
	public static String strZoneIDArr[] = new String[2];	
	
	public static boolean boolTimeover = false; 	 
	public static boolean boolHeaderSaved = false;	
	/**
	 * Volatile because the poller thread reads and clears it; setting it twice before one poll
	 * still yields a single refresh.
	 */
	static volatile boolean boolCallUpdateUIMethod = false; 
	public static volatile boolean boolKeepRunningForUpdatingUI = true; 	
	/**
	 * Each init increments this, and a poller keeps running only while its own number is still the
	 * latest.
	 */
	static volatile int iPollerNumber = 0;

	ServerCommunication serverComm;
	BackgroundService backService;
		
	static String strBannerLevel;
	String strCurrentLogURL;

	/**
	 * False after a header init and true after a footer init; it selects which branch of
	 * appendViewFinally places the view.
	 */
	static boolean boolBothHeaderFooter = false; 	
	/**
	 * Set true whenever a layout with a Context not yet in vContexts registers; this class never
	 * resets it.
	 */
	public static boolean boolNew = false; 
	public static boolean boolBannerServed = false;

	Handler handler;

	/**
	 * This constructor does not register the layout, so such an instance is never chosen as a
	 * banner target.
	 */
	public HandleLayout(Context context)
	{
		super(context);
		handler = new UIHandlerUpdateUI();
	}
	
	/**
	 * Registration order matters, because appendViewFinally chooses its target by position from
	 * the end of SingleT.vHandleLayouts.
	 */
	public HandleLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		Log.i(TAG, "constructor");
		contextCurrent = context; 

		SingleT.vHandleLayouts.add(this);

		if(handler == null)
			handler = new UIHandlerUpdateUI(); 

		if(context != null)
		{
			// Several layouts on one screen share a Context, so only the first of them adds it;
			// e.g. a header and a footer layout in one activity leave a single entry.
			if(HandleLayout.vContexts.size()>0)
			{
				boolean boolContextMatched = false;
				int iVectorSize = HandleLayout.vContexts.size();
				for(int i=0; i<iVectorSize; i++ )
				{
					if(HandleLayout.vContexts.get(i) == contextCurrent)
					{						
						boolContextMatched = true;
						break;
					}
				}
				
				if(!boolContextMatched){					
					boolNew = true;	
					HandleLayout.vContexts.add(contextCurrent);						
				}
			}
			else
			{					
				boolNew = true;
				HandleLayout.vContexts.add(contextCurrent);
			}
		}
	}
	
	static String HTML_FORMAT_IMAGE = 	"<html><body style=\"text-align: center; padding: 0px; margin:0px; background-color: black; vertical-align: center;\">" +
								"<img src = \"%s\" />" +
								"</body></html>";
	
	String HTML_FORMAT_TEXT = 	"<html><body style=\"text-align: center; color:grey; vertical-align: center;\">" +
								"%s" +
								"</body></html>";
	
	/**
	 * Call with "header" before "footer": the header branch appends an empty slot to both zone
	 * vectors, and the footer branch only overwrites the last footer slot, so a footer call on an
	 * empty vFooterZoneIds makes setElementAt(-1) throw. Any other szType just resets state and
	 * starts the threads.
	 */
	public void init(String ZoneId, String szType)
	{
		ExploringDBForBanners.iThreadWaitingTime = 0;
		boolBannerServed = false;
		
		if(szType.equalsIgnoreCase("header"))
		{				
			HandleLayout.strZoneIDArr[0] = ZoneId;
			HandleLayout.boolBothHeaderFooter = false;
			HandleLayout.strZoneIDArr[1] = "";
			// Appending to both vectors keeps them the same length; the header id then fills the
			// new last slot.
			SingleT.vHeaderZoneIds.add("");
			SingleT.vFooterZoneIds.add("");
			SingleT.vHeaderZoneIds.setElementAt(HandleLayout.strZoneIDArr[0], SingleT.vHeaderZoneIds.size()-1);
		}
		else if(szType.equalsIgnoreCase("footer"))
		{
			HandleLayout.strZoneIDArr[1] = ZoneId;
			HandleLayout.boolBothHeaderFooter = true;
			SingleT.vFooterZoneIds.setElementAt(HandleLayout.strZoneIDArr[1], SingleT.vFooterZoneIds.size()-1);
		}
				
		if(!ExploringDBForBanners.boolStarted)
		{
			new ExploringDBForBanners();
		}
				
		if(!BackgroundService.boolStarted)
		{
			backService = new BackgroundService();
		}
		
		// Re-arming the flag lets the new poller run even after an earlier one was stopped by
		// clearing it.
		boolKeepRunningForUpdatingUI = true;
		// Only the newest init's poller runs: an earlier one ends when this one starts.
		final int iThisPoller = ++iPollerNumber;
		
		// Polls the update flag and forwards UI refresh requests to the handler
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// The handler was created in the constructor, so its messages, and therefore
				// updateUI, run on the constructing thread's looper rather than this one.
				Looper.prepare(); 
				
				while(HandleLayout.boolKeepRunningForUpdatingUI && iThisPoller == iPollerNumber)  
				{
					if(boolCallUpdateUIMethod)
					{
						// Clearing before sending means a request set while the message is queued
						// triggers one further refresh instead of being lost.
						boolCallUpdateUIMethod = false;
						handler.sendEmptyMessage(0);
					}		
					
					try
					{
						Thread.sleep(10);
					}
					catch (Exception e) 
					{
						Log.i(TAG, "init(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");			
						Log.i(TAG, "init(), error(1), = " + e.toString());	
					}
				}
				// Reached after boolKeepRunningForUpdatingUI turns false or a later init starts its
				// poller. The looper is quit first, so loop() returns and the thread ends.
				Looper.myLooper().quit();
				Looper.loop(); 
			}
		}).start();
	}
	
	/**
	 * Created without a Looper argument, so it binds to the constructing thread's Looper; every
	 * message, whatever its contents, calls updateUI.
	 */
	class UIHandlerUpdateUI extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			updateUI();
		}
	}
	
	/**
	 * The path string is either inline HTML or a file path. Example:
	 * "<html><body>Hello</body></html>" loses its first 12 characters to give
	 * "Hello</body></html>", is cut at "</body></html>" to "Hello", and is wrapped in
	 * HTML_FORMAT_TEXT. The first 12 characters are dropped whatever they are, so the marker must
	 * come first.
	 */
	private void updateUI()
	{
		try
		{
			String strUrl = SingleT.strSingleTImagePath;			
			
			WebView webView;
			
			// With no registered Context no view is built, and
			// ExploringDBForBanners.boolHeaderServed is reset to false.
			if(vContexts.size()>0)
			{
				webView = new WebView((Context)vContexts.get(vContexts.size()-1));
				
				if(strUrl.contains("<html><body>"))
				{
					strUrl = strUrl.substring(12);
					strUrl = strUrl.substring(0, strUrl.indexOf("</body></html>"));
		
					String html = String.format(HTML_FORMAT_TEXT, strUrl);
		
					webView.setBackgroundDrawable(null);
					webView.loadData(html, "text/html", "UTF-8");
				} 
				else
				{
					strUrl = "file://" + strUrl;
					
					webView.setBackgroundColor(0x00000000);
					webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  
		            webView.setVerticalScrollBarEnabled(false); 
		            webView.setHorizontalScrollBarEnabled(false); 
					
		            String html = String.format(HTML_FORMAT_IMAGE, strUrl);
		            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
				}
	
				appendView(webView);
			}
			else
			{
				ExploringDBForBanners.boolHeaderServed = false;
			}		
		}
		catch (Exception e) 
		{
			Log.i(TAG, TAG3 + ", EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE error");
			Log.i(TAG, TAG3 + ", EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE error = " + e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Only a WebView is placed, but every view passed in gets this layout as its touch listener,
	 * so its taps reach onTouch.
	 */
	public void appendView(View view)
	{
		try
		{			
			if(view instanceof WebView)
			{
				appendViewFinally(view);
			}
			
			view.setOnTouchListener(this);
		}
		catch (Exception e) 
		{
			Log.i(TAG, TAG4 + ", EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE error");
			Log.i(TAG, TAG4 + ", EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE error = " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Target choice: in both-slot mode a header goes to the second-to-last registered layout and a
	 * footer to the last; in single mode a header goes to the last. With layouts [A, B] in
	 * both-slot mode, header lands in A and footer in B. An empty target appends to the three
	 * SingleT vectors; a filled one swaps its child and overwrites the matching slot, keeping
	 * index i aligned across views, click URLs and log URLs. Fewer than two layouts in both-slot
	 * header mode makes get(-1) throw, which the outer catch logs.
	 */
	public void appendViewFinally(View view)
	{
		try
		{			
			// When strBannerLevel is null or matches neither level, no view is placed, yet the log
			// request further down still runs.
			if(boolBothHeaderFooter && strBannerLevel!=null)
			{
				if(strBannerLevel.equals("header"))
				{		
					int iHandleLaySize = SingleT.vHandleLayouts.size();

					int iIndex =  iHandleLaySize - 2;
					
					if(((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).getChildCount() <= 0)
				    {
						((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).addView(view);

						SingleT.vViews.add(view);
						SingleT.vClickURL.add(SingleT.strSingleTClickURL);
						SingleT.vLogURL.add(SingleT.strSingleTLogURL);
				    }
					else if(((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).getChildCount() > 0)
					{
						((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).removeAllViews();

						((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).addView(view);
						
						// A one-element vector has its header entry at index 0, so size-1 is used
						// instead of size-2.
						if((SingleT.vViews.size()-2) >= 0)
						{
							SingleT.vViews.setElementAt(view, SingleT.vViews.size()-2);						
						}
						else
						{
							SingleT.vViews.setElementAt(view, SingleT.vViews.size()-1);
						}

						if((SingleT.vClickURL.size()-2) >= 0)
						{
							SingleT.vClickURL.setElementAt(SingleT.strSingleTClickURL, SingleT.vClickURL.size()-2);
						}
						else
						{
							SingleT.vClickURL.setElementAt(SingleT.strSingleTClickURL, SingleT.vClickURL.size()-1);
						}

						if((SingleT.vLogURL.size()-2) >= 0)
						{
							SingleT.vLogURL.setElementAt(SingleT.strSingleTLogURL, SingleT.vLogURL.size()-2);
						}
						else
						{
							SingleT.vLogURL.setElementAt(SingleT.strSingleTLogURL, SingleT.vLogURL.size()-1);
						}						
					}					
				}
			

				
				if(strBannerLevel.equals("footer"))
				{
					int iHandleLaySize = SingleT.vHandleLayouts.size();

					int iIndex =  iHandleLaySize - 1;
				
					if(((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).getChildCount() <= 0)
				    {
						((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).addView(view);
	
						SingleT.vViews.add(view);
						SingleT.vClickURL.add(SingleT.strSingleTClickURL);
						SingleT.vLogURL.add(SingleT.strSingleTLogURL);
				    }
					else if(((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).getChildCount() > 0)
					{
						((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).removeAllViews();
	
						((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).addView(view);
	
						// The size-1 check fails only on an empty vector, in which case the entry
						// is appended instead.
						if((SingleT.vViews.size()-1) >= 0)
						{
							SingleT.vViews.setElementAt(view, SingleT.vViews.size()-1);						
						}else{
							SingleT.vViews.add(view);							
						}

						if((SingleT.vClickURL.size()-1) >= 0)
						{
							SingleT.vClickURL.setElementAt(SingleT.strSingleTClickURL, SingleT.vClickURL.size()-1);
						}else{
							SingleT.vClickURL.add(SingleT.strSingleTClickURL);
						}

						if((SingleT.vLogURL.size()-1) >= 0)
						{
							SingleT.vLogURL.setElementAt(SingleT.strSingleTLogURL, SingleT.vLogURL.size()-1);
						}else{
							SingleT.vLogURL.add(SingleT.strSingleTLogURL);
						}					
					}
				}
			}
			
			if(!boolBothHeaderFooter && strBannerLevel!=null)
			{
				if(strBannerLevel.equals("header"))
				{
					if(SingleT.vHandleLayouts.size() > 0)
					{
						int iHandleLaySize = SingleT.vHandleLayouts.size();
			
						int iIndex =  iHandleLaySize - 1;
					
						if(((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).getChildCount() <= 0)
					    {
							((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).addView(view);
			
							SingleT.vViews.add(view);
							SingleT.vClickURL.add(SingleT.strSingleTClickURL);
							SingleT.vLogURL.add(SingleT.strSingleTLogURL);
					    }
						else if(((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).getChildCount() > 0)
						{
							((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).removeAllViews();
			
							((HandleLayout)SingleT.vHandleLayouts.get(iIndex)).addView(view);
			
							if((SingleT.vViews.size()-1) >= 0)
							{
								SingleT.vViews.setElementAt(view, SingleT.vViews.size()-1);						
							}else{
								SingleT.vViews.add(view);							
							}
			
							if((SingleT.vClickURL.size()-1) >= 0)
							{
								SingleT.vClickURL.setElementAt(SingleT.strSingleTClickURL, SingleT.vClickURL.size()-1);
							}else{
								SingleT.vClickURL.add(SingleT.strSingleTClickURL);
							}
			
							if((SingleT.vLogURL.size()-1) >= 0)
							{
								SingleT.vLogURL.setElementAt(SingleT.strSingleTLogURL, SingleT.vLogURL.size()-1);
							}else{
								SingleT.vLogURL.add(SingleT.strSingleTLogURL);
							}					
						}
					}
				}
			}
			
			// The thread below reads strCurrentLogURL, captured here from
			// SingleT.strSingleTLogURL.
			strCurrentLogURL = SingleT.strSingleTLogURL;
			boolHeaderSaved = true;
			
			// The network request runs on its own thread so the calling thread, normally the UI
			// thread, is not blocked.
			new Thread()
			{
				public void run() 
				{
				    try
					{
						if(serverComm == null)
						{
							serverComm = new ServerCommunication();
						}
						
						serverComm.openHttpConnectionForLogURL(strCurrentLogURL);					    	   
					} 
					catch (Exception e) 
					{
						Log.i(TAG, "appendViewFinally(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");			
						Log.i(TAG, "appendViewFinally(),error = " + e.toString());	
						e.printStackTrace();
					}	
				}
			}.start();
		}
		catch (Exception e) 
		{
			Log.i(TAG, "appendViewFinally(),EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");			
			Log.i(TAG, "appendViewFinally(),error = " + e.toString());	
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on ACTION_UP: finds v in SingleT.vViews by identity and opens the click URL at the
	 * same index with an ACTION_VIEW intent from v's own Context. If v is not found the index
	 * stays 0, so the first click URL is used. Every touch event is consumed, since true is
	 * returned on all paths.
	 */
	public boolean onTouch(View v, MotionEvent e)
	{
	    try
		{			
			if(e.getAction() == MotionEvent.ACTION_UP) 
			{	
				Context contextClicked = v.getContext();
				
				serverComm = new ServerCommunication();
				
				if(SingleT.vViews.size() >= 1)
				{				
					int iIndex = 0;

					String strCurrentClickURL;
					
					for(int i=0; i<SingleT.vViews.size(); i++)
					{
						if(SingleT.vViews.get(i) == v)
						{
							iIndex=i;
							break;
						}
					}
					
					// String concatenation turns a null entry into the text "null" instead of
					// throwing here.
					strCurrentClickURL = "" + SingleT.vClickURL.get(iIndex);

					Uri uri = Uri.parse(strCurrentClickURL);
					
					Intent intentLaunchBrowser = new Intent(Intent.ACTION_VIEW, uri);
					contextClicked.startActivity(intentLaunchBrowser);
					
					return true;
				}
			}
		}
		catch (Exception e1)
		{
			Log.i(TAG, TAG6 + ", error = " + e1.toString());
		}
		
	 return true;
	}
}
