/*
 * Fetches a URL's body on a background thread while the calling thread polls for it with a
 * timeout, and sends blocking GET pings whose timings are recorded. fetchData resets the per-call
 * flags, starts requestToServer, then sleeps in a loop until the reader thread sets szResponse to
 * "success" or the timeout elapses; the two threads communicate only through these instance fields
 * and the static boolKeepLoading. openHttpConnection, run on the reader thread, appends the timing
 * lists held in SingleT to the URL as query parameters and empties them, while the reader thread
 * and the two ping methods add new timings for the next request.
 */
package platform.sdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ServerCommunication {
	
	final String  TAG = "SC";
	/**
	 * Shared by all instances and used two ways: as the poll limit in fetchData, where the counter
	 * grows by 100 per 200 ms sleep, so 4000 means about 40 polls or roughly 8 seconds; and as the
	 * read timeout in milliseconds in openHttpConnection.
	 */
	static int iSetTimeOut = 4000;
	int iHitURLTimes = 1;
	int iTimeOut = 0;
	byte[] byteArr;
	boolean boolConnectionOpened = false;
	String szResponse = "";
	/**
	 * Static, so every instance's polling loop reads the same flag, and any instance's fetchData
	 * or failing openHttpConnection changes it for all of them.
	 */
	public static boolean boolKeepLoading = true;
	String szUrl = "";
	boolean boolReadData = false;
	boolean boolTerminated = false;
	/**
	 * Incremented under the object lock on each fetchData; each reader thread compares its
	 * captured copy against it before publishing a result.
	 */
	int iRequestNumber = 0;

	public ServerCommunication() {

	}

	public byte[] fetchData(final String strURL) {
		// From here on, the reader thread of an earlier call that timed out publishes nothing.
		synchronized (this) {
			iRequestNumber++;
		}
		// Everything is reset before the thread starts so flags left by a previous call cannot end
		// this call's loop, and a call that never receives data returns null.
		boolKeepLoading = true;
		boolTerminated = false;
		boolConnectionOpened = false;
		boolReadData = false;
		byteArr = null;
		szResponse = "";
		iTimeOut = 0;
		szUrl = strURL;
		requestToServer(szUrl);
		// Poll until the reader thread reports success or the timeout elapses
		while (boolKeepLoading) {
			try {
				// Three cases per pass: while waiting, the counter grows by 100; at the limit with
				// no data, the call ends and raises HandleLayout.boolTimeover; once data is read,
				// the counter is reset and the loop just waits for the success string.
				if(iTimeOut<iSetTimeOut && !boolReadData){
					iTimeOut+=100;
				}else if(iTimeOut>=iSetTimeOut && !boolReadData){
					// A reader thread that reaches its connection check after this point skips
					// reading the body.
					boolTerminated = true;
					boolKeepLoading = false;
					HandleLayout.boolTimeover = true;
					iTimeOut = 0;
					break;
				}else{
					iTimeOut = 0;
				}
				Thread.sleep(200);
			} catch (Exception e) {
			}
			if (szResponse.equalsIgnoreCase("success")) {
				szResponse = "";
				boolKeepLoading = false;
			}
		}

		// Null on timeout, a non-200 response or a connection error, since byteArr was cleared at
		// the start and only the reader thread assigns it.
		return byteArr;
	}

	public void requestToServer(final String strUrl) {
		boolConnectionOpened = false;
		boolReadData = false;
		// Captured when the thread is created, so the thread can later tell whether a newer
		// fetchData call has replaced it.
		final int iRequest = iRequestNumber;
		new Thread() {
			public void run() {
				// This thread's own streams, which a later call's thread neither uses nor closes.
				InputStream is = null;
				DataInputStream dis = null;
				int ii;
				// iHitURLTimes is 1, so only one attempt is made.
				for (ii = 0; ii < iHitURLTimes; ii++) {
					try {
						long lTime1 = System.currentTimeMillis();
						is = openHttpConnection(strUrl);
						
						// The body is read only after a 200 response and only if the poller has
						// not already timed out.
						if (boolConnectionOpened && !boolTerminated
								&& is != null) {
							if (is != null){
								dis = new DataInputStream(is);
							}

							ByteArrayOutputStream baos = new ByteArrayOutputStream();

							byte[] byteArrTemp = new byte[5000];
							
							int len1;
							
							while (true) {
								// Each pass reads up to 5000 bytes; a read that stalls longer than
								// the read timeout throws, and the catch below logs it.
								len1 = dis.read(byteArrTemp, 0, 5000);
								if (len1 == -1) {
									// end of stream reached; only the latest call's thread publishes
									synchronized (ServerCommunication.this) {
										if (iRequest != iRequestNumber) {
											break;
										}
										byteArr = baos.toByteArray();
										baos.flush();

										// The time in ms from before opening the connection to end
										// of stream is stored for openHttpConnection to send as
										// rt= on the next request.
										long lTime2 = System.currentTimeMillis();
										long lDiff = lTime2 - lTime1;
										SingleT.lTimeXml = lDiff;

										if (SingleT.boolDebug)
											Log.i(TAG, "byteArr.length = "+ byteArr.length);
										// These two end the poller's loop: boolReadData stops its
										// timeout counting and the success string makes it exit.
										szResponse = "success";
										boolReadData = true;
									}
									baos.close();
									break;
								}
								baos.write(byteArrTemp, 0, len1);
								byteArrTemp = null;
								byteArrTemp = new byte[5000];
							}

						}
						
					} catch (Exception io) {
						Log.i(TAG,
								"requestToServer(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
						Log.i(TAG, "error: " + io.toString());
						io.printStackTrace();
					} finally {
						if (dis != null) {
							try {
								dis.close();
								dis = null;

							} catch (Exception e) {
								Log.i(TAG, "requestToServer(), error(in finally) = "+e.toString());
							}
						}

						if (is != null) {
							try {
								is.close();
								is = null;
							} catch (Exception e) {
								Log.i(TAG, "requestToServer(), error(in finally) = "+e.toString());
							}
						}
						
					}
				}
			}
		}.start();
	}

	/**
	 * Returns the response stream on HTTP 200 and null otherwise; failures reach fetchData through
	 * the shared fields, not through exceptions.
	 */
	public InputStream openHttpConnection(String urlStr) {
		
		if (SingleT.boolDebug){
			Log.i(TAG, "openHttpConnection(), urlStr = " + urlStr);
			Log.i(TAG, "SingleT.arrListTimeVideo.size() = "+SingleT.arrListTimeVideo.size());
			Log.i(TAG, "SingleT.arrListTimeInter.size() = "+SingleT.arrListTimeInter.size());
			Log.i(TAG, "SingleT.arrListTimeImage.size() = "+SingleT.arrListTimeImage.size());
			Log.i(TAG, "SingleT.arrListTimeImpressions.size() = "+SingleT.arrListTimeImpressions.size());
			
			Log.i(TAG, "SingleT.arrListTimeVidTrack.size() = "+SingleT.arrListTimeVidTrack.size());
		}
		
		InputStream in = null;
		StringBuilder strTimeVideo = new StringBuilder();
		StringBuilder strTimeInter = new StringBuilder();
		StringBuilder strTimeImage = new StringBuilder();
		StringBuilder strTimeImpre = new StringBuilder();
		
		StringBuilder strTimeVidTrack = new StringBuilder();
		
		
		StringBuilder strFinalData = new StringBuilder();
		int resCode = -1;
		try {

			// Append collected timing statistics as query parameters
			strFinalData.append(urlStr);
			// The "&" is always appended, so with no statistics the URL sent is urlStr followed by
			// "&".
			strFinalData.append("&");
			// The last download time is sent once and then zeroed; 350 ms, for example, adds
			// rt=350&.
			if(SingleT.lTimeXml>0) {
				String strTimeXml = ""+SingleT.lTimeXml;
				SingleT.lTimeXml = 0;
				strFinalData.append("rt=");
				strFinalData.append(strTimeXml+"&");
			}
			// ct= holds the video, inter and image lists in that order, each joined by commas,
			// with the groups also separated by commas; video [120, 340] and image [50] give
			// ct=120,340,50&.
			if(SingleT.arrListTimeVideo.size()>0 || SingleT.arrListTimeInter.size()>0 || SingleT.arrListTimeImage.size()>0){
				strFinalData.append("ct=");
				int iLen = SingleT.arrListTimeVideo.size();
				for(int iii=0;iii<iLen;iii++){
					if(iii>0) strTimeVideo.append(",");
					strTimeVideo.append(""+SingleT.arrListTimeVideo.get(iii));
				}
				if(iLen>0)strFinalData.append(strTimeVideo+",");
				// Each list is emptied as soon as it is copied, before connecting, so values
				// included in a request that then fails are not sent again.
				SingleT.arrListTimeVideo.clear();
				
				iLen = SingleT.arrListTimeInter.size();
				for(int iii=0;iii<iLen;iii++){
					if(iii>0) strTimeInter.append(",");
					strTimeInter.append(""+SingleT.arrListTimeInter.get(iii));
				}
				if(iLen>0)strFinalData.append(strTimeInter+",");
				SingleT.arrListTimeInter.clear();
				
				iLen = SingleT.arrListTimeImage.size();
				for(int iii=0;iii<iLen;iii++){
					if(iii>0) strTimeImage.append(",");
					strTimeImage.append(""+SingleT.arrListTimeImage.get(iii));
				}
				if(iLen>0)strFinalData.append(strTimeImage+"&");
				SingleT.arrListTimeImage.clear();
				

				
				// If the image list was empty the text ends in a comma, which is swapped for "&";
				// video [120] alone gives ct=120&.
				String str = strFinalData.toString();
				if(str.charAt(str.length()-1)==','){
					strFinalData.deleteCharAt(strFinalData.length()-1);
					strFinalData.append("&");
				}else if(str.charAt(str.length()-1)!='&'){
					strFinalData.append("&");
				}

				if (SingleT.boolDebug)
					Log.i(TAG, "After clearing, SingleT.arrListTimeVideo.size() = "+SingleT.arrListTimeVideo.size());
			}
			
			// mt= carries the ping times recorded by openHttpConnectionForLogURL, joined by commas
			// and followed by "&".
			if(SingleT.arrListTimeImpressions.size()>0 ){
				int iLen = SingleT.arrListTimeImpressions.size();
				strFinalData.append("mt=");
				for(int iii=0;iii<iLen;iii++){
					if(iii>0) strTimeImpre.append(",");
					strTimeImpre.append(""+SingleT.arrListTimeImpressions.get(iii));
				}
				if(iLen>0)strFinalData.append(strTimeImpre+"&");
				SingleT.arrListTimeImpressions.clear();
				
				if (SingleT.boolDebug) Log.i(TAG, "After clearing, SingleT.arrListTimeImpressions.size() = "+SingleT.arrListTimeImpressions.size());
			}
			
			// vt= joins the video-track ping times with "-" and adds no trailing "&"; [80, 95]
			// gives vt=80-95 at the end of the URL.
			if(SingleT.arrListTimeVidTrack.size()>0 ){
				int iLen = SingleT.arrListTimeVidTrack.size();
				strFinalData.append("vt=");
				for(int iii=0;iii<iLen;iii++){
					if(iii>0) strTimeVidTrack.append("-");
					strTimeVidTrack.append(""+SingleT.arrListTimeVidTrack.get(iii));
				}
				if(iLen>0) strFinalData.append(strTimeVidTrack);
				SingleT.arrListTimeVidTrack.clear();
				
				if (SingleT.boolDebug) Log.i(TAG, "After clearing, SingleT.arrListTimeVidTrack.size() = "+SingleT.arrListTimeVidTrack.size());
			}
			
			URL url = new URL(strFinalData.toString());
			URLConnection urlConn = url.openConnection();

			if (!(urlConn instanceof HttpURLConnection)) {
				throw new IOException("URL is not an Http URL");
			}

			final HttpURLConnection httpConn = (HttpURLConnection) urlConn;
			httpConn.setRequestMethod("GET");
			
			if (SingleT.boolDebug) Log.i(TAG, "strFinalData = "+strFinalData.toString());

			httpConn.connect();
			// The read timeout is iSetTimeOut milliseconds and applies to the reader thread's
			// reads of the returned stream.
			httpConn.setReadTimeout(iSetTimeOut);
			resCode = httpConn.getResponseCode();
			if (SingleT.boolDebug) Log.i(TAG, "openHttpConnection(), resCode = "+ resCode);
			if (resCode == HttpURLConnection.HTTP_OK) {
				boolConnectionOpened = true;

				in = httpConn.getInputStream();

			} else {
				// A non-200 code pushes the poll counter to its limit, so fetchData gives up on
				// its next pass instead of waiting out the full timeout.
				iTimeOut = iSetTimeOut;
			}
		} catch (MalformedURLException e) {
			Log.i(TAG, " MalformedURLException Error is = " + e.toString());
			e.printStackTrace();
			// Clearing the shared loop flag ends fetchData's loop at its next check, and fetchData
			// then returns null.
			boolKeepLoading = false;
		} catch (IOException e) {
			boolKeepLoading = false;
			e.printStackTrace();
		}
		return in;
	}
	
	/**
	 * Blocking GET whose body is never read; the time from opening the connection to getting the
	 * status code is queued for the next openHttpConnection to send as mt=, and nothing is
	 * recorded if an exception is thrown.
	 */
	public void openHttpConnectionForLogURL(String urlStr) {
		URL url = null;
		URLConnection urlConn = null;
		HttpURLConnection httpConn = null;
		try {
			url = new URL(urlStr);
			long lTime1 = System.currentTimeMillis();
			urlConn = url.openConnection();
			

			if (!(urlConn instanceof HttpURLConnection)) {
				throw new IOException("URL is not an Http URL");
			}
			httpConn = (HttpURLConnection) urlConn;
			
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			
			int resCode = httpConn.getResponseCode();
			
			long lTime2 = System.currentTimeMillis();
			long lDiff = lTime2 - lTime1;
			SingleT.arrListTimeImpressions.add(lDiff);
			return;

		} catch (MalformedURLException e) {
			Log.i(TAG, " MalformedURLException Error is = " + e.toString());
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		
		} finally {
			
		}

	}
	
	/**
	 * Works like openHttpConnectionForLogURL, but the timing goes to the list sent as vt=, and the
	 * URL is logged even when debug is off.
	 */
	public void openHttpConnectionForVideoTrack(String urlStr) {
		Log.i(TAG, "In openHttpConnectionForVideoTrack(), urlStr = "+urlStr);
		URL url = null;
		URLConnection urlConn = null;
		HttpURLConnection httpConn = null;
		try {
			url = new URL(urlStr);
			long lTime1 = System.currentTimeMillis();
			urlConn = url.openConnection();
			

			if (!(urlConn instanceof HttpURLConnection)) {
				throw new IOException("URL is not an Http URL");
			}
			httpConn = (HttpURLConnection) urlConn;
			
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			
			int resCode = httpConn.getResponseCode();
			
			long lTime2 = System.currentTimeMillis();
			long lDiff = lTime2 - lTime1;
			SingleT.arrListTimeVidTrack.add(lDiff);
			if (SingleT.boolDebug) Log.i(TAG, "openHttpConnectionForVideoTrack()  resCode = "+ resCode);
			return;

		} catch (MalformedURLException e) {
			Log.i(TAG, " MalformedURLException Error is = " + e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			// I/O failures are ignored silently
		} finally {
			
		}

	}
	
}
