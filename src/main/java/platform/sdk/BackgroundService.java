/*
 * Runs a background polling loop that keeps banner data in memory up to date. The constructor
 * reads the screen size, puts strPublisherID into the request URL and starts a thread. That thread
 * checks once a second whether MemoryCommunication needs new data, and if so retrieveData fetches
 * XML through ServerCommunication. parse fills the public static parallel vectors, one entry per
 * banner, storeBannerIds derives ids from the click URLs, and each index's values are then handed
 * back to MemoryCommunication. strPublisherID and HandleLayout.contextAppContext must be set
 * before construction.
 */
package platform.sdk;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.Vector;

import org.kxml.parser.ParseEvent;
import org.kxml.parser.XmlParser;

public class BackgroundService implements Runnable {
	
	/**
	 * Parallel vectors: element i of each one belongs to the i-th banner of the latest response.
	 * parse clears and refills them on every successful fetch, and storeBannerIds does the same
	 * for vBannerId.
	 */
	static public Vector vClickURL = new Vector(); // binds click url for every
													// banner from server
	static public Vector vLogURL = new Vector();
	static public Vector vBannerURL = new Vector();
	static public Vector vZoneId = new Vector(); 
	static public Vector vBannerId = new Vector();
	static public Vector vType = new Vector();
	static public Vector vContentType = new Vector();
	
	static public Vector vWidth = new Vector();
	static public Vector vHeight = new Vector();
	static public Vector vVidTrack = new Vector();
	
	
	/**
	 * Read only once, in the constructor, so setting it after construction has no effect on a
	 * running instance.
	 */
	static public String strPublisherID = ""; 
	
	 private final String TAG = "BS";
	 
	/**
	 * Checked once per loop pass; setting it false ends the thread after its current sleep. The
	 * constructor sets it back to true.
	 */
	static public boolean boolKeepRunning = true; // boolean that works on retrieving
											// data from server,
	private byte[] byteResponse; // raw server response

	MemoryCommunication memComm;
	Display display; // to get display metrics
	 
	static public boolean boolStarted = false;

	/**
	 * The constructor swaps the publisher id into this URL, and retrieveData later appends the
	 * screen size to it once.
	 */
	String strBaseURL = "http://ads.example/www/delivery/spcjs.php?id=118&secretkey=SECRET_KEY_PLACEHOLDER&out=xml";

	int iScrWidth = 0, iScrHeight = 0;
	ServerCommunication serverComm;

	/*
	 * Constructor *
	 */
	public BackgroundService() {
		Log.i(TAG, "constructor");
		boolStarted = true;
		boolKeepRunning = true;
		
		// Get screen width and height.
		display = ((WindowManager) HandleLayout.contextAppContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Captured once, at construction, and sent with every request.
		iScrWidth = display.getWidth();
		iScrHeight = display.getHeight();

		serverComm = new ServerCommunication();
		if(memComm==null)
			memComm = new MemoryCommunication();
		
		// Replaces the placeholder id, so for publisher "42" the URL contains "id=42".
		strBaseURL =  strBaseURL.replace( "id=118", "id="+strPublisherID);
		
		// start the thread
		thread = new Thread(this);
		// The thread starts last, so run only ever sees serverComm and memComm already assigned.
		thread.start();
	}

	private Thread thread;
	
	@Override
	public void run() {

		/*
		 * Polls every second and fetches new data from the server whenever
		 * the stored banners report that a refresh is needed
		 */
		try {

			while (boolKeepRunning) {

				boolean boolNeedFetching = memComm.checkBannersStatusForRetrievingNewData();
				Log.i(TAG, "run(), boolNeedFetching = " + boolNeedFetching);
				
				if(boolNeedFetching) {
					retrieveData();
				}
				
				// The pause comes after the fetch, so the time a fetch takes is added to the
				// one-second period.
				Thread.sleep(1000); // fetch every 1000 millisecond
			}

		} catch (Exception e) {
			// Any exception, including an interrupt during sleep, ends the loop for good; nothing
			// here restarts the thread.
			Log.i(TAG, "EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "run(), Error = " + e.toString());
			e.printStackTrace();
		}
	} // end run();
	
	/**
	 * Fetches the banner xml from the server, parses it and stores every
	 * complete banner entry into memory.
	 */
	public void retrieveData() {
		try {
			
			// The contains check keeps repeated calls from appending the screen parameters again,
			// because strBaseURL is a field that persists between calls.
			if(!strBaseURL.contains("&screenWidth="))
				strBaseURL += "&screenWidth=" +iScrWidth+"&screenHeight="+iScrHeight;
			
			byteResponse = serverComm.fetchData(strBaseURL);
			
			if(byteResponse !=null)
				Log.i(TAG, "retrieveData(), byteResponse.length = " + byteResponse.length);
			else
				Log.i(TAG, "byteResponse is null");
				
			// A response of 200 bytes or fewer counts as having no banners, and the vectors keep
			// the previous parse's contents.
			if(byteResponse != null && byteResponse.length > 200) {
				InputStream byteArrIpStream = new ByteArrayInputStream(byteResponse);
				// Parse the data
				parse(byteArrIpStream);
				
				// Must run after parse because it reads the freshly filled vClickURL.
				storeBannerIds(vClickURL);
				
				// Now traverse through all the vectors, collect data and save it into memory.
				int iVLen = vBannerURL.size();
				Log.i(TAG,"retrieveData(), vType.size() = " + vType.size() );
				// Values are paired only by position, so this assumes every zone supplies each
				// element once; the size checks only stop out-of-range reads.
				for(int i=0; i< iVLen; i++) {
					
					if(i < vBannerURL.size() && i < vType.size() 
							&& i < vHeight.size() && i < vClickURL.size()
							 && i < vLogURL.size()) {
						
								// Also covers vBannerId, vZoneId and vVidTrack; an index is stored
								// only when all eight vectors reach it.
								if(vBannerURL.size()> i && vType.size() > i 
										&& vHeight.size() > i && vClickURL.size() > i
										&& vLogURL.size() > i  && vBannerId.size() > i 
										&& vZoneId.size() > i && vVidTrack.size() > i) {
									memComm.checkDBForImagePath(""+vBannerURL.get(i),""+vType.get(i), 
											""+vHeight.get(i) ,""+vClickURL.get(i),""+vLogURL.get(i)
											,""+vBannerId.get(i), ""+vZoneId.get(i) , ""+vVidTrack.get(i));	}
					} // outerif
				} // for loop
			}
				
		} catch (Exception e) {
			Log.i(TAG, "EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "retrieveData(), Error = " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds vBannerId with one entry per click URL, so the ids line up with the other vectors
	 * by index.
	 */
	public void storeBannerIds(Vector vClickUrl) {
		try {
			
			if(vBannerId != null && vBannerId.size() > 0)
		   		vBannerId.removeAllElements();
			
			
			
			String strItem = "";
			int iIndex1 = 0, iIndex2=0, iIndex3=0;
			String strBannerId;
			
			for(int i=0; i < vClickUrl.size(); i++) { // Loop through all the click urls of what ever banners we got.
				strItem = ""+vClickUrl.get(i);
				iIndex1 = strItem.indexOf("bannerid");
				// A click URL without "bannerid" after its first character gets an empty id, which
				// keeps the positions aligned.
				if(iIndex1 > 0) { // if bannerid available in this particular url, only then you would 
									// be able to get the bannerid from the url, else it stays empty
					strItem = strItem.substring(iIndex1 );
					iIndex2 = strItem.indexOf("=");
					iIndex3 = strItem.indexOf("_");
					// The id is the text between the first "=" and the first "_" after "bannerid".
					// For "x?bannerid=57_z" the substring is "bannerid=57_z", with "=" at index 8
					// and "_" at index 11, which gives "57".
					strBannerId = strItem.substring(iIndex2+1, iIndex3);
					vBannerId.add(strBannerId);
				}
				else
					vBannerId.add(""); // keeps each id at its banner's index
			}
				
		} catch (Exception e) {
			Log.i(TAG, "EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE, storeBannerIds()");
			Log.i(TAG, "error = " + e.toString() );
			e.printStackTrace();
		}
	}
	
	/*
	 * This method parses the given xml and extracts urls for images to find all
	 * the URLs to download
	 */
	public void parse(InputStream in) throws IOException {
		try {
			
			 int iLayoutChildCount=0;
			 boolean boolKeepParsing = true;
			
			
			if (vBannerURL != null && vBannerURL.size() > 0) {
				vBannerURL.removeAllElements();
			}
			if (vClickURL != null && vClickURL.size() > 0) {
				vClickURL.removeAllElements();
			}
			if (vLogURL != null && vLogURL.size() > 0) {
				vLogURL.removeAllElements();
			}
			if (vType != null && vType.size() > 0) {
				vType.removeAllElements();
			}
			if (vContentType != null && vContentType.size() > 0) {
				vContentType.removeAllElements();
			}
			if (vZoneId != null && vZoneId.size() > 0) {
				vZoneId.removeAllElements();
			}
			if (vVidTrack != null && vVidTrack.size() > 0) {
				vVidTrack.removeAllElements();
			}
			if (vHeight != null && vHeight.size() > 0) {
				vHeight.removeAllElements();
			}
			if (vWidth != null && vWidth.size() > 0) {
				vWidth.removeAllElements();
			}
			// event types: 64 = start tag, 16 = end tag, 8 = end of document
			Reader reader = new InputStreamReader(in);
			XmlParser parser = new XmlParser(reader);
			// Places the parser at the seventynine start tag before the event loop begins.
			parser.skip();
			parser.read(64, null, "seventynine");
			
			while(boolKeepParsing) {
				
				ParseEvent pe = parser.read(); // read initially
				
				if(pe.getType()==64) { // Start Tag
					// Only zone elements are collected; any other start tag is read and ignored.
					if(pe.getName().equals("zone")) { // read the children of each zone element
						
						String name = pe.getName( );
						
						// Reads on until this zone's end tag or the end of the document, so
						// children outside a zone are never collected.
						while( (pe.getType() != 16 || 
								!(pe.getName( )).equals( name )) && pe.getType() != 8) {
							/*
							 * advertisement, bannerid, zoneid bannerContent, type, width, height, logUrl, clickUrl, contenttype
							 */
							
							pe = parser.read();
							// The event right after a recognised start tag is taken as its text; a
							// null text adds "" so the element still keeps its slot.
							if(pe.getType()==64 && pe.getName().equals("type")) {
								pe = parser.read();
								if(pe.getText() != null) { // read type
									vType.add(pe.getText());
								}
								else
									vType.add("");
								
							} else if(pe.getType()==64 && pe.getName().equals("contenttype")) {
								pe = parser.read();
								if(pe.getText() != null) { // read content type
									vContentType.add(pe.getText());
								}
								else
									vContentType.add("");
								
							} else if(pe.getType()==64 && pe.getName().equals("width")) {
								pe = parser.read();
								if(pe.getText() != null) { // read width
									vWidth.add(pe.getText());
								}
								else
									vWidth.add("");
								
							} else if(pe.getType()==64 && pe.getName().equals("height")) {
								pe = parser.read();
								if(pe.getText() != null) { // read height
									vHeight.add(pe.getText());
								}
								else
									vHeight.add("");
								
							} else if(pe.getType()==64 && pe.getName().equals("clickUrl")) {
								
								pe = parser.read();
								if(pe.getText() != null) { // read ClickUrl
									// URL values are percent-decoded before they are stored, so
									// "%3A" becomes ":".
									vClickURL.add(URLDecoder.decode(pe.getText()));
								}
								else
									vClickURL.add("");
								iLayoutChildCount++;
							} else if(pe.getType()==64 && pe.getName().equals("logUrl")) {
								
								pe = parser.read();
								if(pe.getText() != null) { // read LogUrl
									vLogURL.add(URLDecoder.decode(pe.getText()));
								}
								else
									vLogURL.add("");
							} else if(pe.getType() == 64 && pe.getName().equals("bannerContent")) {
								
								pe = parser.read();
								if(pe.getText() != null) {
									vBannerURL.add(URLDecoder.decode(pe.getText()));
								}	
								else
									vBannerURL.add("");
							} 
							else if(pe.getType()==64 && pe.getName().equals("zoneid")) {
								
								pe = parser.read();
								if(pe.getText() != null) { // read ZoneId
									vZoneId.add(pe.getText());
								}
								else
									vZoneId.add("");
							}
							else if(pe.getType()==64 && pe.getName().equals("vdTrack")) {
								
								pe = parser.read();
								if(pe.getText() != null) { // read video tracking url
									String strTempUrl = pe.getText();
									// The raw URL is logged only when SingleT.boolDebug is set.
									if (SingleT.boolDebug)
										Log.i(TAG, "Actual Url(Vid Track) = " + strTempUrl);
									vVidTrack.add(URLDecoder.decode(strTempUrl));
								}
								else
									vVidTrack.add("");
							}
							
						} // while 2
					} // inner if
				}
				
				// Also checks the event the zone loop stopped on, so parsing ends at the closing
				// seventynine tag or at the end of the document.
				if((pe.getType()== 16 && pe.getName().equals("seventynine")) || pe.getType() == 8) {
					boolKeepParsing = false;
				}
				
			} // while
		}
		catch(Exception e) {
			
			// The error is logged and swallowed, so vectors filled before the failure stay partly
			// filled, and retrieveData goes on to use them.
			Log.i(TAG, "parse(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "Error: " +e.toString());

		}
	}
}
