/*
 * Gives a game client static access to Android services through one host Activity held by a weak
 * reference, which setHostActivity must install before most other methods run. Expansion-file
 * calls forward to the host cast to DCPortableGameClient; other methods query the package manager,
 * connectivity, storage, notifications and content providers directly. getURL performs blocking
 * HTTP transfers, reports progress to native code through progress_callback, and leaves the status
 * and response headers in static fields that getLastHTTPStatus and getLastResponseHeaders read
 * afterwards. uploadMinidump zips a buffer, wraps it in a multipart body and sends it through
 * getURL. postLocalNotification either posts at once via postNotification or sets an alarm whose
 * broadcast receiver posts later.
 */
package com.velvovan.DCPortableGameClient.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.velvovan.DCPortableGameClient.DCPortableGameClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SysUtils {
	/**
	 * Host activity shared by every method that needs a Context; weak so this static does not keep
	 * the activity alive. Until setHostActivity runs it is null, and the methods without a null
	 * check then throw.
	 */
	private static WeakReference<Activity> _activityRef = null;

	/**
	 * This method and the expansion methods below cast the host to DCPortableGameClient, so the
	 * host must be that class or the cast throws.
	 */
	public static void setAllowCellularDownload(boolean allow) {
		((DCPortableGameClient)_activityRef.get()).setAllowCellularDownload(allow);
	}

	public static void pauseExpansionDownload() {
		((DCPortableGameClient)_activityRef.get()).pauseExpansionDownload();	
	}
	
	public static void resumeExpansionDownload() {
		((DCPortableGameClient)_activityRef.get()).resumeExpansionDownload();
	}

	public static byte[] getExpansionFileData(String filepath) {
		return ((DCPortableGameClient)_activityRef.get()).getExpansionFileData(filepath);
	}
	
	public static boolean getExpansionContainsFile(String filepath) {
		return ((DCPortableGameClient)_activityRef.get()).getExpansionContainsFile(filepath);
	}
	
	public static String[] getExpansionFileNames() {
		return ((DCPortableGameClient)_activityRef.get()).getExpansionFileNames();
	}
	
	public static long[] getExpansionFileInfo(String filepath) {
		return ((DCPortableGameClient)_activityRef.get()).getExpansionFileInfo(filepath);
	}

	public static AssetFileDescriptor getExpansionFileDescriptor(String filepath) {
		return ((DCPortableGameClient)_activityRef.get()).getExpansionFileDescriptor(filepath);
	}

	/**
	 * Counts as installed only when the package has a launcher activity; the app's own package
	 * always answers false without a query.
	 */
	public static boolean checkAppInstalled(String packageName) {
		boolean installed = false;
		if(!packageName.equals(_activityRef.get().getPackageName())) {
			Intent intent = new Intent(); 
			intent.setAction(Intent.ACTION_MAIN); 
			intent.addCategory(Intent.CATEGORY_LAUNCHER); 
			intent.setPackage(packageName);
			PackageManager pm = _activityRef.get().getPackageManager(); 
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
			if (activities != null) {
				installed = activities.size() > 0;
			}
		}
		return installed;
	}

	/**
	 * Returns null for the app's own package, an empty string when the package has no launcher
	 * activity or its info lookup throws, and otherwise the package's versionName.
	 */
	public static String checkAppVersionInstalled(String packageName) {
		String result = null;
		if(!packageName.equals(_activityRef.get().getPackageName())) {
			Intent intent = new Intent(); 
			intent.setAction(Intent.ACTION_MAIN); 
			intent.addCategory(Intent.CATEGORY_LAUNCHER); 
			intent.setPackage(packageName);
			PackageManager pm = _activityRef.get().getPackageManager(); 
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
			if (activities == null) {
				result = "";
			}
			else if (activities.size() > 0) {
				try {
					PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
					result = pinfo.versionName;
				} catch (Exception e) {
					e.printStackTrace();
					result = "";
				}
			}
			else {
				result = "";
			}
		}
		return result;
	}

	/**
	 * Support means the other package publishes a content provider with the authority packageName
	 * + ".savegame"; the app's own package is never supported.
	 */
	public static boolean checkSaveTransferSupported(String packageName) {
		boolean supported = false;
		if(!packageName.equals(_activityRef.get().getPackageName())) {
			PackageManager pm = _activityRef.get().getPackageManager();
			supported = pm.resolveContentProvider(packageName + ".savegame", 0) != null;
		}
		return supported;
	}

	public static String readSaveData(String packageName) {
		String result = "{}";
		
		Uri uri = Uri.parse("content://"+ packageName + ".savegame/profile");
		Log.i("DCSysUtils","Content Provider Uri: " + uri.toString());
		Cursor cursor = _activityRef.get().getContentResolver().query(uri, null, null, null, null);
		Log.i("DCSysUtils","Returned content providers:" + (cursor!=null ? cursor.getCount() : 0));
		if(cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			result = cursor.getString(0);
			
			Log.i("DCSysUtils", "Save Data Read");
			Log.i("DCSysUtils", result);
		}
		// The cursor is closed whether or not it held rows; a null cursor means the provider could
		// not be reached.
		if(cursor!=null)
			cursor.close();
		
		return result;
	}
	
	public static void setKeepScreenOn(boolean enabled) {
		if(_activityRef!=null) {
			((DCPortableGameClient)_activityRef.get()).setKeepScreenOn(enabled);
		}
	}

	/**
	 * Returns false only when the manufacturer is exactly "Amazon" and the model is exactly
	 * "Kindle Fire"; any other device, including other Amazon models, gets true.
	 */
	public static boolean isMipMapSupported() {
		return !Build.MANUFACTURER.equals("Amazon") || !Build.MODEL.equals("Kindle Fire");	
	}

	/**
	 * Passing null clears the host, after which the null-checking methods return their defaults
	 * and the others throw.
	 */
	public static void setHostActivity(Activity a) {
		if(a==null) {
			_activityRef = null;
		}
		else {
			_activityRef = new WeakReference<Activity>(a);
		}
		
		// random debugging functions
		if(_activityRef!=null && getDebuggableFlag()) {
			Log.i("SysUtils", "App Display Name:" + SysUtils.getApplicationDisplayName());
			Log.i("SysUtils", "Wifi Connected:" + SysUtils.isWifiConnected());
		}
	}
	
	public static void showToastMessage(String message, boolean longDuration) {
		int duration = Toast.LENGTH_SHORT;
		if(longDuration)
			duration = Toast.LENGTH_LONG;
		
		Toast toast = Toast.makeText(_activityRef.get().getApplicationContext(), message, duration);
		toast.show();
	}
	
	/**
	 * Checks whether any activity can handle ACTION_VIEW for the URL, without starting one.
	 */
	public static boolean canLaunchURL(String urlstr) {
		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse(urlstr));
		
		// Verify it resolves 
        PackageManager packageManager = _activityRef.get().getPackageManager(); 
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0); 

        return activities.size() > 0;
	}
	
	public static void launchURL(String urlstr) {
		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse(urlstr));
		
		// Verify it resolves 
        List<ResolveInfo> activities = _activityRef.get().getPackageManager().queryIntentActivities(intent, 0); 

        // With no handler the call does nothing and reports nothing to the caller.
        if(activities.size() > 0)
            _activityRef.get().startActivity(intent); 
	}

	/**
	 * ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; null or empty
	 * subject, body and attachment are left out of the intent.
	 */
	public static void sendMail(String subject, String body, String attachment) {
		final Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("text/plain");
		intent.setData(Uri.parse("mailto:"));
		
		if(subject != null && !subject.equals(""))
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		if(body != null && !body.equals(""))
			intent.putExtra(Intent.EXTRA_TEXT, body);
		
		if(attachment != null && !attachment.equals("")) {
			File file = new File(attachment);
			// The attachment is added only when the file exists and is readable; otherwise the
			// mail is sent without it.
			if(file.exists() && file.canRead()) {
				Uri uri = Uri.fromFile(file);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		}
		
		_activityRef.get().startActivity(Intent.createChooser(intent, "Send Email..."));
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, high nibble first; for example 0x1A gives "1a"
	 * and -1 gives "ff".
	 */
	public static String bytesToHex(byte[] bytes) {
		final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		char[] hexChars = new char[bytes.length * 2];
		int v = 0;
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF turns a negative byte such as -1 into 255, so the shift below
			// yields an index from 0 to 15 rather than a sign-extended value.
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	/**
	 * Returns the HMAC-SHA1 of data as 40 lowercase hex characters, or an empty string if key
	 * setup or the algorithm lookup throws.
	 */
	public static String hmacSha1(byte[] key, byte[] data) {
		String result = "";
		
        try {
    	    SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
    	    Mac mac = Mac.getInstance("HmacSHA1");
    	    mac.init(signingKey);
    	    byte[] rawDigest = mac.doFinal(data);
    	    result = bytesToHex(rawDigest);
        }
        catch(Exception ex) {
        	Log.e("SysUtils", "hmacSha1 Error.");
        }

        return result;
	}
	
	/**
	 * Returns the SHA-1 digest of data as 40 hex characters, or an empty string if the digest
	 * cannot be created.
	 */
	public static String Sha1(byte[] data) {
		String result = "";
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data);
			
			byte[] digest = md.digest();
			md.reset();
			
			result = bytesToHex(digest);
		}
		catch(Exception ex) {
			Log.e("SysUtil", "Sha1 Digest Error.");
		}
		
		return result;
	}
	
	/**
	 * Returns the MD5 digest of data as 32 hex characters, or an empty string on failure.
	 */
	public static String Md5(byte[] data) {
		String result = "";
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			
			byte[] digest = md.digest();
			md.reset();
			
			result = bytesToHex(digest);
		}
		catch(Exception ex) {
			Log.e("SysUtil", "Sha1 Digest Error.");
		}
		
		return result;
	}

	/**
	 * Zips filedata into a single entry named filename, then posts it with the product and version
	 * as a multipart/form-data body; if zipping fails the upload is skipped entirely.
	 */
	public static void uploadMinidump(String urlstr, String product, String version, String filename, byte[] filedata) {
		// compress the file data first
        byte[] compressedData;
        // Delimits the multipart parts and is repeated in the Content-Type header passed to
        // getURL, so the two must match.
        String BOUNDARY = "AX4f02d";
        try {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	ZipOutputStream zos = new ZipOutputStream(baos);
        	ZipEntry entry = new ZipEntry(filename);
        	zos.putNextEntry(entry);
        	zos.write(filedata);
        	zos.flush();
            zos.closeEntry();
        	// Closing the zip stream writes the central directory, so toByteArray is taken only
        	// afterwards to get a complete archive.
        	zos.close();
        	compressedData = baos.toByteArray();
        }
    	catch (IOException iex) {
    		iex.printStackTrace();
    		return;
    	}

    	// build the request data
        byte[] requestData = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buffer);

        try {
        	// product
            dataOut.writeBytes("--");
            dataOut.writeBytes(BOUNDARY);
            dataOut.writeBytes("\r\n");
            // Each part is "--" plus the boundary, a header block, a blank line and the value; the
            // parts are "prod", "ver" and the "dumpfile" file part.
            dataOut.writeBytes("Content-Disposition: form-data; name=\"prod\"\r\n");
            dataOut.writeBytes("\r\n");
            dataOut.writeBytes(product);

            dataOut.writeBytes("\r\n--");
            dataOut.writeBytes(BOUNDARY);
            dataOut.writeBytes("\r\n");
            dataOut.writeBytes("Content-Disposition: form-data; name=\"ver\"\r\n");
            dataOut.writeBytes("\r\n");
            dataOut.writeBytes(version);

        	// dump file header
            dataOut.writeBytes("\r\n--");
            dataOut.writeBytes(BOUNDARY);
            dataOut.writeBytes("\r\n");
            dataOut.writeBytes("Content-Disposition: form-data; name=\"dumpfile\"; filename=\"" + filename + "\"\r\n");
            dataOut.writeBytes("Content-Type: application/octet-stream\r\n");
            dataOut.writeBytes("Content-Transfer-Encoding: binary\r\n\r\n");
            
            // dump data
            buffer.write(compressedData);
            
            // end
            dataOut.writeBytes("\r\n");
            dataOut.writeBytes("--");
            dataOut.writeBytes(BOUNDARY);
            // The closing delimiter is the boundary with "--" on both sides, marking the end of
            // the body.
            dataOut.writeBytes("--");
            requestData = buffer.toByteArray();
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
        	if(buffer!=null) {
        		try {
					buffer.close();
				} 
        		catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }

		// upload to server
        getURL(0, urlstr, "POST", "{\"Content-Type\":\"multipart/form-data; boundary="+BOUNDARY+"\"}",  requestData, null);
	}

	/**
	 * Status of the most recent getURL call; 0 means no response could be read or saving to disk
	 * failed. Every call overwrites it, so read it before starting another request.
	 */
	private static int mHTTPStatus = 0;
	/**
	 * Response headers of the most recent getURL call as a JSON object of name to value, replaced
	 * at the start of each response.
	 */
	private static JSONObject mResponseHeaders = null;
	
	/**
	 * Blocking HTTP request with 60-second connect and read timeouts. Without save_path the body
	 * is returned as bytes; with save_path the body is streamed to save_path + ".part", renamed to
	 * save_path, and the path's bytes are returned. On an HTTP error the server's error body is
	 * returned instead and the status is still recorded.
	 */
	public static byte[] getURL(int session, String urlstr, String method, String headerjson, byte[] postdata, String save_path) {
		int buffer_size = 1024;
		byte[] byte_buffer = new byte[buffer_size];
		byte[] ret_bytes = null;
		int total_bytes = 0;
		
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection)new URL(urlstr).openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
		} catch (IOException e) {
			e.printStackTrace();
			if(SysUtils.getDebuggableFlag())
				Log.e("DCSysUtils", "Error opening HttpURLConnection to " + urlstr);
			return null;
		}
		
		try {
			conn.setRequestMethod(method);
			
			// add the http header if passed in
			if(headerjson!=null) {
				try {
					// headerjson must be a flat JSON object of string values; each key becomes a
					// request header, and if parsing fails no headers from it are added but the
					// request still goes ahead.
					JSONObject jsonobj = new JSONObject(headerjson);
					
					Iterator<String> keys = jsonobj.keys();
					while(keys.hasNext()) {
						String header_key = keys.next();
						String header_value = jsonobj.getString(header_key);
			    		conn.setRequestProperty(header_key, header_value);
					}
					
				} catch (Exception e) {
					if(SysUtils.getDebuggableFlag())
						Log.e("DCSysUtils", "ERROR: Supplied header json is not valid.");
				}
			}
			
			// if the download is being save to disk, resume if the file exists
			boolean append_file = false;
			if(save_path!=null) {
				Log.i("DCSysUtils", "Testing file " + save_path + ".part");
				File testfile = new File(save_path + ".part");
				if(testfile.exists()) {
					append_file = true;
					if(SysUtils.getDebuggableFlag())
						Log.i("DCSysUtils", "Resuming from byte " + testfile.length());
					// Resumes from the current part-file length; for example a 1000-byte part file
					// asks for "bytes=1000-".
					conn.setRequestProperty("Range", "bytes=" + Long.toString(testfile.length()) + "-");
				}
			}
			
			// write out post data is specified
			if(postdata!=null) {
				conn.setDoOutput(true);
				// Fixed-length streaming sends the body without the connection buffering it to
				// compute its length.
				conn.setFixedLengthStreamingMode(postdata.length);
				conn.setRequestProperty("Content-Length", Integer.toString(postdata.length));
				OutputStream out = new BufferedOutputStream(conn.getOutputStream());
				out.write(postdata, 0, postdata.length);
				out.flush();
				out.close();
			}

			// Reading the response code sends the request; an HTTP error status makes
			// getInputStream below throw, which leads to the error-body path in the outer catch.
			mHTTPStatus = conn.getResponseCode();
			if(SysUtils.getDebuggableFlag())
				Log.i("DCSysUtils", "Response:" + mHTTPStatus);
			// A server that ignores the Range header sends the whole body with a 200.
			if(mHTTPStatus != HttpURLConnection.HTTP_PARTIAL)
				append_file = false;
			
			mResponseHeaders = new JSONObject();
			for(int i=1; ; i++) {
				// HttpURLConnection reports the status line at index 0 with a null key, so the walk
				// starts at the first header; a null key or a key with a null value ends it.
				String hkey = conn.getHeaderFieldKey(i);
				String hval = conn.getHeaderField(i);
				if(hkey==null || (hkey!=null && hval==null))
					break;
				
				mResponseHeaders.put(hkey, hval);
			}
			
			// Create an input stream to read the HTTP Response
			InputStream in = new BufferedInputStream(conn.getInputStream());

			if(save_path==null) {
				// Read bytes to the Buffer until there is nothing more to read(-1)
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				do {
					int bytes_read = in.read(byte_buffer);
					if(bytes_read<=0)
						break;
					
					total_bytes += bytes_read;
					// getContentLength returns -1 when the server sends no length, so the total
					// passed to native code can be -1.
					progress_callback(session, total_bytes, conn.getContentLength());
					
					os.write(byte_buffer, 0, bytes_read);
				} while(true);
				in.close();
				
				// debug function to print the response string
				if(SysUtils.getDebuggableFlag()) {
					String response_str = new String(os.toByteArray(), "UTF-8");
					Log.i("DCSysUtils", response_str);
				}
				
				ret_bytes = os.toByteArray();
			}
			else {
				// write data to a temp fle .part first so if an error occurs, it won't be corrupted
				OutputStream ofstream = null;
				try {
					String temp_path = save_path + ".part";
					
					File outfile = new File(temp_path);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
						outfile.setWritable(true);
					// Bytes already on disk from an earlier attempt, added to the progress so the
					// totals cover the whole file; for example 1000 stored plus a 500-byte partial
					// answer reports 1500 of 1500 after the last chunk.
					long base_bytes = 0;
					if(outfile.exists()) {
						// Without a partial (206) answer the server sends the whole body, so any
						// stale part file must be emptied rather than appended to.
						if(!append_file) {
							outfile.delete();
							outfile.createNewFile();
						}
						else {
							base_bytes = outfile.length();
						}
					}
					else {
						outfile.createNewFile();
					}
					// Opens in append mode only on a resumed 206 answer; otherwise writing starts
					// at the beginning of the emptied or new file.
					ofstream = new BufferedOutputStream(new FileOutputStream(outfile, append_file));
					
					do {
						int bytes_read = in.read(byte_buffer);
						if(bytes_read<=0)
							break;
						
						total_bytes += bytes_read;
						progress_callback(session, total_bytes+base_bytes, conn.getContentLength()+base_bytes);
						
						ofstream.write(byte_buffer, 0, bytes_read);
					} while(true);
	
					if(ofstream!=null) {
						ofstream.close();
					}
					
					// rename the file
					File savefile = new File(save_path);
					// The final name is used only once the whole body has been written, so an
					// interrupted transfer leaves only the .part file for the next call to resume.
					outfile.renameTo(savefile);
				} catch(Exception ex) {
					ex.printStackTrace();
					// A failure while writing to disk is reported as status 0 even though the
					// server answered, and the part file is kept for a later resume.
					mHTTPStatus = 0;
					if(ofstream!=null) {
						ofstream.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the server's error body is returned as the result, with the status code read.
			try {
				// When the connection has no error stream, the read below throws, and the inner
				// catch leaves the result null with status 0.
				InputStream ein = new BufferedInputStream(conn.getErrorStream());
				ByteArrayOutputStream eout = new ByteArrayOutputStream();
				total_bytes = 0;
				do {
					int bytes_read = ein.read(byte_buffer);
					if(bytes_read<=0)
						break;
					
					total_bytes += bytes_read;
					eout.write(byte_buffer, 0, bytes_read);
				} while(true);
				ein.close();
				
				Log.e("DCSysUtils", "getURL Error:" + new String(eout.toByteArray()));
				mHTTPStatus = conn.getResponseCode();
				ret_bytes = eout.toByteArray();
				eout.close();
			}
			catch(Exception ex) {
				ex.printStackTrace();
				Log.e("DCSysUtils", "Unknown Error.");
				mHTTPStatus = 0;
			}
		} finally {
			// The connection is released on every path, including after the error body has been
			// read.
			conn.disconnect();
		}
		
		// when saving to file, return the saved path instead
		if(save_path!=null)
			ret_bytes = save_path.getBytes();
		return ret_bytes;
	}
	
	public static int getLastHTTPStatus() {
		return mHTTPStatus;
	}
	
	/**
	 * Returns null until a getURL call has reached the response stage.
	 */
	public static String getLastResponseHeaders() {
		String ret_str = null;
		if(mResponseHeaders!=null)
			ret_str = mResponseHeaders.toString();
		return ret_str;
	}
	
	/**
	 * Reports only the Wi-Fi interface, not whether it is the active network.
	 */
	public static boolean isWifiConnected() {
    	ConnectivityManager connectionMgr = (ConnectivityManager)_activityRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifi = connectionMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    return wifi.isConnected();
	}
	
	/**
	 * getActiveNetworkInfo is null when no network is active, which gives false.
	 */
	public static boolean isOnline() { 
	    ConnectivityManager connection_mgr = (ConnectivityManager)_activityRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo net = connection_mgr.getActiveNetworkInfo();
	    return net!=null && net.isConnected();
    }

	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * App-private internal files directory of the host.
	 */
	public static String getInternalStoragePath() {
		File f = _activityRef.get().getFilesDir();
		return f.getPath();
	}
	
	@SuppressWarnings("deprecation")
	public static String getExternalStoragePath() {
		// On API 8 and later the platform supplies the app's external files directory; before that
		// the same layout is built by hand under the external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		    File f = _activityRef.get().getExternalFilesDir(null);
		    // null when external storage is not available
		    if (f == null)
		    	return null;
		    // Creates the directory so callers can write into it immediately.
		    f.mkdirs();
		    return f.getPath();
		}
		else {
			// For example "/mnt/sdcard" plus the package gives
			// "/mnt/sdcard/Android/data/<package>/files/", and File.getPath returns it without the
			// trailing slash.
			String basedir = Environment.getExternalStorageDirectory().getPath();
			basedir += "/Android/data/";
			basedir += _activityRef.get().getPackageName();
			basedir += "/files/";
			
			File f = new File(basedir);
		    f.mkdirs();
		    return f.getPath();
		}
	}
	
	/**
	 * Looks up the string resource named app_name by identifier in the host package.
	 */
	public static String getApplicationDisplayName() {
		Resources app_resources = _activityRef.get().getResources();
		return (String) app_resources.getText(
			    app_resources.getIdentifier("app_name", "string", _activityRef.get().getPackageName()));
	}
	
	/**
	 * Clears both a notification already shown and one still waiting on an alarm for the same id.
	 */
	public static void cancelLocalNotification(int notification_id) {
		// remove the notification if it has been posted
		NotificationManager notification_mgr = (NotificationManager)_activityRef.get().getSystemService(Context.NOTIFICATION_SERVICE);
		notification_mgr.cancel(notification_id);
		
		// remove the scheduled time if it exists as well
		Intent i = new Intent(_activityRef.get(), NotificationBroadcastReceiver.class);
		// A PendingIntent matches the one scheduled in postLocalNotification because it has the
		// same receiver class and request code; intent extras are not part of the match, so they
		// need not be repeated here.
		PendingIntent sender = PendingIntent.getBroadcast(_activityRef.get(), notification_id, i, 0); 
		AlarmManager am = (AlarmManager)_activityRef.get().getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	public static void postLocalNotification(int notification_id, String content_title, String content_text, long when, String ticker_text, String userData, int event_count, boolean useVibrate, boolean useSound, boolean useLights) {
		// A time in the future schedules the notification; a time now or in the past posts it at
		// once.
		if(when>System.currentTimeMillis()) {
			// wait for designated time then push the notification
			Intent scheduled_intent = new Intent(_activityRef.get(), NotificationBroadcastReceiver.class);
			// The extras carry every argument of postNotification so the receiver can rebuild the
			// notification when the alarm fires.
			scheduled_intent.putExtra("notification_id", notification_id);
			scheduled_intent.putExtra("content_title", content_title);
			scheduled_intent.putExtra("content_text", content_text);
			scheduled_intent.putExtra("event_count", event_count);
			scheduled_intent.putExtra("when", when);
			scheduled_intent.putExtra("ticker_text", ticker_text);
			scheduled_intent.putExtra("userData", userData);
			scheduled_intent.putExtra("useVibrate", useVibrate);
			scheduled_intent.putExtra("useSound", useSound);
			scheduled_intent.putExtra("userLights", useLights);

			// notification_id doubles as the request code, so each id has its own alarm and a
			// later call with the same id reuses that PendingIntent.
			PendingIntent sender = PendingIntent.getBroadcast(_activityRef.get(), notification_id, scheduled_intent, 0); 
			AlarmManager am = (AlarmManager)_activityRef.get().getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires at wall-clock time `when` and wakes the device if it is asleep.
			am.set(AlarmManager.RTC_WAKEUP, when, sender);
		}
		else {
			// push the notification immediately
			// set up what happens if user clicks on the notification
			Intent notification_intent = new Intent(_activityRef.get(), _activityRef.get().getClass());			
			postNotification(_activityRef.get(), notification_intent, notification_id, content_title, content_text, when, ticker_text, userData, event_count, useVibrate, useSound, useLights);
		}
	}

	/**
	 * Posts a notification at once through that Context; a tap starts notification_intent with the
	 * user data. NotificationBroadcastReceiver posts the scheduled ones through it.
	 */
	static void postNotification(Context context, Intent notification_intent, int notification_id, String content_title, String content_text, long when, String ticker_text, String userData, int event_count, boolean useVibrate, boolean useSound, boolean useLights) {
		NotificationManager notification_mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The small icon is the drawable resource named "icon" in the given context's package.
		int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setAutoCancel(true);
		builder.setContentTitle(content_title);
		builder.setContentText(content_text);
		builder.setSmallIcon(icon);
		builder.setWhen(when);
		if(ticker_text!=null && ticker_text.length()>0)
			builder.setTicker(ticker_text);

		// set the user data so the app can parse it once it is opened
		if(userData!=null && userData.length()>0) {
			// Stored on the launch intent rather than the notification, so the activity receives
			// it when the user taps the notification.
			notification_intent.putExtra("NotifyUserData", userData);
		}

		// set the event count if specified
		if(event_count!=0)
			builder.setNumber(event_count);

		// set the notification sound, vibration and lights
		int settings = 0;
		// Flags combine by bitwise OR; for example vibrate plus sound gives DEFAULT_VIBRATE |
		// DEFAULT_SOUND, and with no flag set the defaults are left untouched.
		if(useVibrate) { settings = settings | Notification.DEFAULT_VIBRATE; }
		if(useSound) { settings = settings | Notification.DEFAULT_SOUND; }
		if(useLights) { settings = settings | Notification.DEFAULT_LIGHTS; }
		
		if(settings!=0) {
			builder.setDefaults(settings);
		}
		
		// set content_intent
		PendingIntent content_intent = PendingIntent.getActivity(context, 0, notification_intent, 0);
		builder.setContentIntent(content_intent);

		// getNotification builds the notification, and notify under notification_id replaces any
		// notification already shown with that id.
		Notification notification = builder.getNotification();
		notification_mgr.notify(notification_id, notification);
	}

	/**
	 * Looks first in the APK assets and then in the expansion files; without a host it returns
	 * false.
	 */
	public static boolean doesAssetExist(String path)
	{
		if(_activityRef==null)
			return false;
		
		boolean result = true;
		try 
		{
			InputStream is = _activityRef.get().getAssets().open(path);
			is.close();
		} 
		catch (IOException e) 
		{
			result = false;
		}
		
		// check in expansion files next
		if(!result) result = getExpansionContainsFile(path);
		
		return result;
	}

	public static boolean doesFileExist(String path)
	{
		boolean exists = false;
		// Without a host it returns false even for an existing path, and errors from File are
		// treated as not existing.
		if(_activityRef!=null) {
			try
			{
				File f = new File(path);
				exists = f.exists();
			}
			catch(Exception ex)
			{			
			}
		}
		return exists;
	}

	/**
	 * Returns 0 when there is no host or the package lookup fails.
	 */
	public static int getPackageVersionCode()
	{
		if(_activityRef==null)
			return 0;
		
		int versionCode = 0;
		try
		{
			PackageInfo info = _activityRef.get().getPackageManager().getPackageInfo(_activityRef.get().getPackageName(), 0);
			versionCode = info.versionCode;
		}
		catch(Exception ex)
		{			
		}
		return versionCode;
	}

	/**
	 * Returns null without a host and an empty string when the lookup fails.
	 */
	public static String getPackageVersionName()
	{
		if(_activityRef==null)
			return null;
		
		String result = "";
		try
		{
			PackageInfo info = _activityRef.get().getPackageManager().getPackageInfo(_activityRef.get().getPackageName(), 0);
			result = info.versionName;
		}
		catch(Exception ex)
		{			
		}
		return result;
	}
	
	/**
	 * Defaults to true when the lookup throws, including when no host is set, so the debug-only
	 * logging in this class runs in that case.
	 */
	public static boolean getDebuggableFlag()
	{
		boolean debuggable = true;
		try
		{
			PackageManager pm = _activityRef.get().getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(_activityRef.get().getPackageName(), 0);
			debuggable = (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}
		catch(Exception ex)
		{			
		}
		return debuggable;
	}
	
	public static void logMemoryAvailable() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) _activityRef.get().getSystemService(Activity.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// availMem is the system's available memory in bytes.
		Log.i("MEMORY AVAILABLE", "" + mi.availMem);
	}
	
	/********************************************************************/
	/*	JNI FUNCTION
	/********************************************************************/
	
	public static native String dumpSaveGames(String sdkey);
	/**
	 * Called from getURL after every chunk read, with bytes received so far and the expected total
	 * as doubles.
	 */
	static native void progress_callback(int session, double progress, double total);
}
