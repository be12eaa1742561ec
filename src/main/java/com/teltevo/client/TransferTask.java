/*
 * Scans a folder for ".out" descriptor files and reads each one through native code into five
 * fields: protocol, URI, user name, password and a compression flag. Each descriptor is paired
 * with a data file that has the same base name. Items are then sent one by one on a background
 * thread, using an ESRI feature service, FTP or an HTTP POST, while a partial wake lock is held.
 * After a successful send, both the data file and the descriptor are deleted, and a media scan is
 * requested for each path. Each step is published as an integer state code, which onProgressUpdate
 * stores in mState and passes to RunActivity.
 */
package com.teltevo.client;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TransferTask extends AsyncTask<String, Integer, Boolean> {
	/**
	 * State codes are sent through publishProgress and passed on to RunActivity.TransferChange.
	 */
	public static int SS_IDLE = 0;
	public static int SS_CONNECTING = 3;
	public static int SS_FAILED_CONNECT = 4;
	public static int SS_SENDING = 5;
	public static int SS_FAILED_SEND = 6;
	public static int SS_COMPLETED = 7;
	public static int SS_AUTH_START = 8;
	public static int SS_AUTH_SUCCESS = 9;
	public static int SS_AUTH_FAILURE = 10;
	public static int SS_NO_WIFI = 11;

	private Activity mActivity;
	private PowerManager.WakeLock mWakeLock;
	private boolean mRequireWifi = false;
	/**
	 * Written only in onProgressUpdate and onPostExecute, which AsyncTask runs on the UI thread,
	 * and returned by GetState.
	 */
	private int mState = SS_IDLE;
	
	/**
	 * The state starts at SS_CONNECTING, so GetState reports connecting before any progress
	 * arrives; the wake lock is only created here and is acquired and released in doInBackground.
	 */
	TransferTask(Activity activity, boolean requireWifi)
	{
		mState = SS_CONNECTING;
		mActivity = activity;
		mRequireWifi = requireWifi;
		
		PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelteVoTransfer");
	}
	
	/**
	 * Returns bare entry names, not paths, of the items in folder whose names start with the
	 * prefix; File.list returns null when folder is not a readable directory.
	 */
	private String[] BuildFileList(String folder, final String name) {
		File dir = new File(folder);
		return dir.list(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.startsWith(name);
			}
		});
	}

	/**
	 * For "/d/site-3.JSON" this gives "/d"; with no '/' present, lastIndexOf returns -1 and
	 * substring throws.
	 */
	private String ExtractFilePath(String fileName) {
		return fileName.substring(0, fileName.lastIndexOf('/'));
	}
	
	/**
	 * For "/d/site-3.JSON" this gives "site-3.JSON"; with no '/' present, the whole string is
	 * returned.
	 */
	private String ExtractFileName(String fileName) {
		return fileName.substring(fileName.lastIndexOf('/') + 1);
	}

	/**
	 * For "/d/site-3.JSON" this gives "site-3", the base name used to find attachments.
	 */
	private String ExtractName(String fileName) {
		return fileName.substring(fileName.lastIndexOf('/') + 1, fileName.lastIndexOf('.'));
	}

	/**
	 * Sends one JSON record, then any attachments, to a layer whose one-character id comes from
	 * the file name; "/d/site-3.JSON" gives layer "3". After the record is accepted, an empty
	 * marker file "site-3.JSON.OID.<objectId>" is created, and each attachment is deleted once it
	 * is uploaded. A retry after a partial failure therefore skips the record and sends only the
	 * remaining attachments to the same object. Any exception returns false with SS_FAILED_SEND.
	 */
	boolean SendDataESRI(String fileName, URI serverUri, String username, String password) {
		boolean result = true;
		
		try {
			publishProgress(SS_AUTH_START);

	    	ArcGisClient client = new ArcGisClient("YOUR_ARCGIS_CLIENT_ID", "YOUR_ARCGIS_CLIENT_SECRET", username, password, "http://localhost/teltevo");
	    	
            if(client.Connect()) {
            	publishProgress(SS_AUTH_SUCCESS);

            	// layer id is in filename -<id>.JSON
            	int start = fileName.lastIndexOf('-');
            	int end = fileName.lastIndexOf('.');
            	
            	// The id must lie between the last '-' and the last '.', for example "-3." but not
            	// "-.".
            	if(start == -1 || end == -1 || start >= end) throw new Exception("Bad layer id 1");
            	
            	String layer = fileName.substring(start + 1, end);
            	
            	if(layer.length() != 1) throw new Exception("Bad layer id 2");
            	
            	// get attachement list
            	String location = ExtractFilePath(fileName);
            	// Attachments are files in the same folder named "site-3-…"; the record file
            	// itself does not match, because it has no '-' after "site-3".
            	String[] attachments = BuildFileList(location, ExtractName(fileName) + "-");
            	int oid = 0;

            	// object id may be in corrisponding OID file
            	if(attachments.length > 0) {
            		// The marker is looked up only when attachments remain, and only the first
            		// match is used.
            		String[]oids = BuildFileList(location, ExtractFileName(fileName) + ".OID.");
            		if(oids.length > 0) {
            			String temp = oids[0];
            			// "site-3.JSON.OID.42" yields 42; a non-numeric suffix makes parseInt
            			// throw, which is caught below.
            			oid = Integer.parseInt(temp.substring(temp.lastIndexOf('.') + 1));
            			if(oid == 0) throw new Exception("Bad object id file");
            		}
            	}
            	
            	// change status to sending data
            	publishProgress(SS_SENDING);

            	// does data record need to be sent?
            	if(oid == 0) {
            		// The stream is closed in the finally block even if SendData throws.
            		FileInputStream stream = new FileInputStream(fileName);
            		ArcGisClient.SendDataResponse r;
            		try {
            			r = client.SendData(serverUri.toString(), Integer.parseInt(layer), stream);
            		} finally {
            			stream.close();
            		}
            		if(!r.Success) {
            			throw new Exception("Failed to send: " + r.ErrorMessage);
            		}
            		// Only the first result's ObjectId is used.
            		oid = r.Results[0].ObjectId;
                	if(oid == 0) throw new Exception("Bad object id returned");
            	}

            	// anything to do?
            	if(oid > 0 && attachments.length > 0) {
            		String filename = fileName +  ".OID." + oid;
            		// The marker is written before any attachment is sent, so a failure partway
            		// through leaves it in place for the next run.
            		new FileOutputStream(new File(filename)).close();

            		for(int i = 0; i < attachments.length; i++) {
	            		String file = location + "/" + attachments[i];
	            		ArcGisClient.SendAttachmentResponse r = client.SendAttachment(serverUri.toString(), Integer.parseInt(layer), oid, file);
	            		if(!r.Success) {
	            			throw(new Exception("Failed to add attachment: " + r.ErrorMessage));
	            		}
	            		// Deleting each uploaded attachment keeps a retry from sending it again; a
	            		// failed delete stops the loop.
	            		if(!(new File(file)).delete()) {
	            			throw(new Exception("Failed to delete attachment file: " + attachments[i]));
	            		}
            		}
            		
            		// The marker is removed once every attachment has been uploaded; the result of
            		// the delete is not checked.
            		if(!filename.isEmpty()) {
            			(new File(filename)).delete();
            		}
            	}
            } else {
            	throw new Exception("Failed to connect");
            }
		} catch (Exception e) {
			// Every failure, including parse errors, is written both to logcat and to the native
			// log.
			Log.e("Transfer", "SendDataESRI: " + e.getMessage());
			NativeUtility.NaLog("Transfer: SendDataESRI: " + e.getMessage());
			result = false;
			publishProgress(SS_FAILED_SEND);
        }

		return result;
	}
	
	/**
	 * POSTs the whole file as application/json with basic auth. With compressed set, only a
	 * "Content-Encoding: deflate" header is added and the bytes are sent as stored. Status codes
	 * other than 200–202 return false without publishing a state; exceptions publish
	 * SS_FAILED_CONNECT.
	 */
	boolean SendDataHTTP(String pathToOurFile, URI serverUri, String username, String password, boolean compressed) {
		boolean result = false;
		
		try  {
            File file = new File(pathToOurFile);

            if (!file.exists()) throw new IOException(pathToOurFile + " does not exist!");
            // A missing or empty file is reported as a connect failure.
            if (file.length() == 0) throw new IOException(pathToOurFile + " is empty!");

	        OkHttpClient.Builder builder = new OkHttpClient.Builder();
	        OkHttpClient client = builder.build();
			Request.Builder requestBuilder = new Request.Builder();
	        requestBuilder.header("Authorization", Credentials.basic(username, password));
            if(compressed) requestBuilder.addHeader("Content-Encoding", "deflate");
            requestBuilder.url(serverUri.toURL());
            requestBuilder.post(RequestBody.create(JSON, file));
            Request request = requestBuilder.build();
            publishProgress(SS_SENDING);
            Response response = client.newCall(request).execute();
            response.close();
            
            // Only 200, 201 and 202 count as success; for example, 204 returns false.
            if(response.code() >= 200 && response.code() <= 202)
            	result = true;
            
		} catch (Exception e) {
			Log.e("Transfer", "SendDataHTTP: " + e.getMessage());
			NativeUtility.NaLog("Transfer: SendDataHTTP: " + e.getMessage());
			publishProgress(SS_FAILED_CONNECT);
		}
		
		return result;
	}

	/**
	 * Uploads in binary mode to the directory given by the URI path. Cancellation is checked
	 * between steps and turned into an IOException. The connected flag decides whether a failure
	 * is reported as SS_FAILED_CONNECT or, after a disconnect, as SS_FAILED_SEND. Only IOException
	 * is caught here.
	 */
	boolean SendDataFTP(String fileName, URI uri, String username, String password) {
		SimpleFTP2 sftp = new SimpleFTP2();
        boolean connected = false;
        boolean success = true;
        
		try  {
            File file = new File(fileName);
            if(!file.exists()) throw new IOException(fileName + " does not exist!");
            
            String path = uri.getPath();

            if (isCancelled()) throw new IOException("Cancelled");

            Log.i("SendDataFTP", "Connect: " + uri.getHost());
            // Port 21 is used whatever port the URI names.
            sftp.connect(uri.getHost(), 21, username, password);
            Log.i("SendDataFTP", "Connect: success");
            connected = true;
            
            if(isCancelled()) throw new IOException("Cancelled");

            if (!sftp.bin()){
                throw new IOException("bin() failed");
            }

            if (isCancelled()) throw new IOException("Cancelled");

            Log.i("SendDataFTP","CWD");
            if (!sftp.cwd(path)){
                throw new IOException("cwd() failed");
            }
            
        	Log.i("SendDataFTP", "CWD: success");
            if(isCancelled()) throw new IOException("Cancelled");
            
            publishProgress(SS_SENDING);

            Log.i("SendDataFTP", "Upload: " + fileName);
            if(!sftp.stor(file)) {
            	throw new IOException("stor() failed");
            }
            Log.i("TransferTask","Upload: success");
            if (isCancelled()) throw new IOException("Cancelled");
            
            // An error from disconnect here is handled like a send failure, even though the upload
            // has finished.
            sftp.disconnect();

        } catch (IOException e) {
			Log.e("Transfer", "SendDataFTP: " + e.getMessage());
			NativeUtility.NaLog("Transfer: SendDataFTP: " + e.getMessage());
            success = false;
			if(!connected) {
				publishProgress(SS_FAILED_CONNECT);
			}
            else 
            {
	        	try {
	        		sftp.disconnect();
		        	} catch (IOException e1) { 
		        		e1.printStackTrace();
		        	}
            	publishProgress(SS_FAILED_SEND);
            }
        }
		
        return success;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		File[] files;
		boolean connectedWifi = false;
		
		String pathname = params[0];
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

		mWakeLock.acquire();
		
		try {
			files = new File(pathname).listFiles();
			if(files == null) files = new File[0]; // a missing or unreadable folder has nothing to send
			
			ArrayList<Item> items = new ArrayList<Item>();
	
			String[] outstrings;
			
			for(File f : files){
				Item i = new Item(); 
				i.fileNameOut = pathname + f.getName();
				
				// The extension check ignores case, so ".OUT" also matches.
				if(!i.fileNameOut.toLowerCase().endsWith(".out")) continue;
				// The native reader must return exactly five strings; anything else skips the
				// file.
				outstrings = NativeUtility.NaReadSendData(i.fileNameOut);
				if(outstrings.length != 5) {
					Log.e(tag, "Bad or missing out file: " + i.fileNameOut);
					NativeUtility.NaLog("Transfer: Bad or missing out file: " + i.fileNameOut);
					continue;
				}
				i.protocol = outstrings[0];
				try {
					i.uri = new URI(outstrings[1]);
				} catch (URISyntaxException e) {
					Log.e(tag, "Skipping, bad URI");
					NativeUtility.NaLog("Transfer: Skipping, bad URI");
					continue;
				}
				i.userName = outstrings[2];
				i.password = outstrings[3];
				i.compressed = outstrings[4];
				
				// Removes the four characters of ".out": "/d/site-3.out" gives "/d/site-3.JSON"
				// for ESRI and HTTP, or "/d/site-3.CTX" for FTP. Because startsWith is used,
				// "HTTPS" also counts as HTTP.
				String baseName = i.fileNameOut.substring(0, i.fileNameOut.length() - 4);
				if(i.protocol.equalsIgnoreCase("ESRI")) i.fileNameData =  baseName + ".JSON";
				else if(i.protocol.equalsIgnoreCase("FTP")) i.fileNameData =  baseName + ".CTX";
				else if(i.protocol.toUpperCase().startsWith("HTTP")) i.fileNameData =  baseName + ".JSON";
				else continue;
				
				f = new File(i.fileNameData);
				
				if(!f.exists()) {
					Log.e(tag, i.fileNameData +" not found!");
					NativeUtility.NaLog("Transfer: " + i.fileNameData +" not found!");
				} else {
					// Names starting with "!" are inserted at index 0, so files "!a" then "!b" are
					// sent in the order "!b", "!a" ahead of all others.
					if(f.getName().startsWith("!")) items.add(0, i);
					else items.add(i);
				}
			}
			
			boolean result;
			MtpMediaScanner mediaScanner;
		
			for(Item i: items) {
				// Cancellation is checked only between items; SendDataFTP also checks within a
				// transfer.
				if(isCancelled()) break;
				// Wi-Fi is checked before every item, so losing it partway through stops the
				// remaining items.
				connectedWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
				
				if(connectedWifi || !mRequireWifi) {
					if(i.protocol.equalsIgnoreCase("ESRI")) result = SendDataESRI(i.fileNameData, i.uri, i.userName, i.password);
					else if(i.protocol.equalsIgnoreCase("FTP")) result = SendDataFTP(i.fileNameData, i.uri, i.userName, i.password);
					else if(i.protocol.toUpperCase().startsWith("HTTP")) result = SendDataHTTP(i.fileNameData, i.uri, i.userName, i.password, i.compressed.equals("1"));
					else {
						Log.e(tag, "How did this file get here!");
						continue;
					}
					
					// The descriptor is deleted only after the data file; if the data delete
					// fails, both files stay and the item is sent again on the next run.
					if(result) { // delete on success
						if(!(new File(i.fileNameData)).delete()) 
						{
							Log.e(tag,  "Failed to delete Data file");
							NativeUtility.NaLog("Transfer: Failed to delete Data file");
						}
						else if(!(new File(i.fileNameOut)).delete())
						{
							Log.e(tag,  "Failed to delete OUT file");
							NativeUtility.NaLog("Transfer: Failed to delete OUT file");
						}
					}
	
					// A scan is requested for every attempted item, sent or not.
					mediaScanner = new MtpMediaScanner(mActivity);
					mediaScanner.requestScan(i.fileNameData);
					mediaScanner.requestScan(i.fileNameOut);
					mediaScanner.disconnect();
				}
				else // no wifi, abort everything
				{
					publishProgress(SS_NO_WIFI);
					// Returns before SS_COMPLETED is published; the finally block still releases
					// the wake lock.
					return false;
				}
			}
			
			// Reached after all items are handled or after the loop breaks on cancellation.
			publishProgress(SS_COMPLETED);
		} finally {
			mWakeLock.release();
		}
			
		return true;
	}
	
    /**
     * Runs on the UI thread; exceptions from RunActivity are logged and not rethrown.
     */
    protected void onProgressUpdate(Integer... progress) { 
    	mState = progress[0];
    	try {
    		RunActivity.TransferChange(mState);
    	} catch (Exception e) {
			Log.e(tag, "Exception during ProgressUpdate");
			NativeUtility.NaLog("Transfer: Exception during ProgressUpdate: " + e.getMessage());
    	}
    }
     

    /**
     * Reports SS_COMPLETED and then SS_IDLE; mState ends at SS_IDLE even if the callback throws.
     */
    protected void onPostExecute(Boolean result) {
    	mState = SS_COMPLETED;
    	try {
    		RunActivity.TransferChange(mState);
    		mState = SS_IDLE;
        	RunActivity.TransferChange(mState);
    	} catch (Exception e) {
			Log.e(tag, "Exception during onPostExecute");
			NativeUtility.NaLog("Transfer: Exception during onPostExecute: " + e.getMessage());
    	}
        mState = SS_IDLE;
    }
	
	public int GetState() { return mState; }

	static final String tag = "Transfer";
	
	/**
	 * One queued transfer; compressed is "1" when the HTTP body is to be flagged as deflated.
	 */
	class Item {
		String fileNameOut;
		String fileNameData;
		String protocol;
		URI uri;
		String userName;
		String password;
		String compressed;
	}

	/**
	 * Media type for the POST body in SendDataHTTP.
	 */
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}
