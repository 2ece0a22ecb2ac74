/*
 * Checks a remote JSON config for a newer build of this app and downloads the package file on a
 * background thread. A single shared instance holds the Context and Handler, so createInstance
 * must run before getInstance returns anything but null. checkNewVersion returns the raw config
 * only when its version_number is above the installed versionCode. DownloadThread writes the file
 * and reports through the Handler with MSG_DOWNLOAD_NEW_VERSION messages: arg1 is 0 at start, a
 * percentage while running, 100 when done and -1 on any exception.
 */
package com.jalnovio.t100.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateClient {
	public static final String TAG = "Update";

	private Context mContext;
	private Handler mHandler;
	private DownloadThread mDownloadThread;
	private static UpdateClient mInstance;

	private UpdateClient(Context context, Handler handler) {
		this.mHandler = handler;
		this.mContext = context;
	}
	
	/**
	 * Builds the instance only once, but every call rebinds the Context and Handler.
	 * DownloadThread reads the outer mHandler each time it sends, so a download already running
	 * reports to the newest Handler.
	 */
	public static void createInstance(Context context, Handler handler) {
		if (mInstance == null) {
			mInstance = new UpdateClient(context, handler);
		}
		mInstance.mContext = context;
		mInstance.mHandler = handler;
	}
	
	/**
	 * Returns null until createInstance has been called.
	 */
	public static UpdateClient getInstance() {
		return mInstance;
	}

	/**
	 * Installed versionName, or null if the package lookup fails.
	 */
	public String getVersion() {
		PackageManager packageManager = mContext.getPackageManager();
		String version = null;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					mContext.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Installed versionCode, or -1 if the lookup fails; checkNewVersion compares against this.
	 */
	public int getVersionNumber() {
		PackageManager packageManager = mContext.getPackageManager();
		int ver = -1;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					mContext.getPackageName(), 0);
			ver = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ver;
	}
	
	public static class UpdateConfig {
		public String mType;
		public String mDomain;
		public String mVersion;
		public int mVersionNumber;
		public String mDescription;
		public int mSize;
		public String mPath;

		private UpdateConfig(String type, String domain, String version,
				int version_number, int size, String path) {
			this.mType = type;
			this.mDomain = domain;
			this.mVersion = version;
			this.mVersionNumber = version_number;
			this.mSize = size;
			this.mPath = path;
		}
		
		/**
		 * Every key must be present and hold a JSON string, including version_number and size,
		 * which are parsed to int. A missing key or bad JSON gives null. A numeric JSON value
		 * fails the String cast, and a non-numeric string fails parseInt; neither is caught here.
		 * mDescription is never set.
		 */
		public static UpdateConfig buildUpdateConfig(String config) {
			UpdateConfig uc = null;
			JSONObject jobj;
			try {
				jobj = new JSONObject(config);
				uc = new UpdateConfig((String)jobj.get("type"), (String)jobj.get("domain"),
						(String)jobj.get("version"), Integer.parseInt((String)jobj.get("version_number")),
						Integer.parseInt((String)jobj.get("size")), (String)jobj.get("path"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return uc;
		}
	}

	/**
	 * Uses only the first URI from Config.getUpdateConfigUriForClient(). Example: with installed
	 * code 12, a remote "12" gives null and "13" returns the config text.
	 */
	public String checkNewVersion(int timeout) {
		Log.d(TAG, "checkNewVersion: current versionCode "+getVersionNumber()
				+", current versionName " + getVersion());
		String config = httpGetString(Config.getUpdateConfigUriForClient()[0], timeout);
		// A body that fails to parse counts as version 0, so it is rejected whenever the installed
		// code is 0 or more.
		if (config == null || getVersionNumber(config) <= getVersionNumber()) {
			Log.e(TAG, "checkUpdate: no config file");
			config = null;
		} else {
			Log.d(TAG, "checkUpdate: got new version");
		}
		return config;
	}
	
	/**
	 * Returns 0 when the JSON or the key is missing.
	 */
	public static int getVersionNumber(String config) {
		int ver = 0;
		JSONObject jobj;
		try {
			jobj = new JSONObject(config);
			ver = Integer.parseInt((String)jobj.get("version_number"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ver;
	}
	
	/**
	 * Returns null when external storage is not mounted. Otherwise it makes the single directory
	 * level "jalnovio" if needed and returns "<external>/jalnovio/client.apk"; the file itself is
	 * created by DownloadThread.
	 */
	public static String getDownloadFilePath() {
		String filename = null;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String downloadPath = Environment.getExternalStorageDirectory()
					.getPath();
			
			StringBuilder sb = new StringBuilder(downloadPath);
			sb.append("/jalnovio");

			String path = sb.toString();
			File tp = new File(path);
			if (!tp.exists()) {
				tp.mkdir();
			}

			sb.append("/client.apk");
			filename = sb.toString();
		}
		return filename;
	}

	/**
	 * Non-static so it can post through the enclosing client's mHandler.
	 */
	public class DownloadThread extends Thread {
		public String mUrl;
		public String mFileName;
		public int mTimeout;
		/**
		 * True only while run() executes; downloadNewVersion reads it to refuse a second download.
		 */
		private boolean mRunning;

		public boolean isRunning() {
			return mRunning;
		}

		public DownloadThread(String url, String filename, int timeout) {
			this.mUrl = url;
			this.mFileName = filename;
			this.mTimeout = timeout;
		}

		@Override
		public void run() {
			mRunning = true;
			InputStream ins = null;
			FileOutputStream fous = null;
			try {
				URL url = new URL(mUrl);
				HttpURLConnection url_conn = (HttpURLConnection) url
						.openConnection();
				url_conn.setConnectTimeout(mTimeout);
				// -1 when the server sends no length, which switches the loop below into
				// read-until-end mode.
				int content_len = url_conn.getContentLength();
				ins = url_conn.getInputStream();
				Log.d(TAG, "try to download: " + url.getFile() + " ("
						+ content_len + ")");
				int length = 0;
				int unit = 1024 * 10;
				File f = new File(mFileName);
				if (f != null) {
					// Removes any earlier download so the new file starts empty.
					if (f.exists()) {
						f.delete();
					}
					f.createNewFile();
					fous = new FileOutputStream(f);
					byte[] buf = new byte[unit];
					if (mHandler != null) {
						// Progress 0 tells the UI the transfer has begun.
						mHandler.sendMessage(mHandler.obtainMessage(
								ClientMainActivity.MSG_DOWNLOAD_NEW_VERSION, 0, 0));
					}

					long time1 = System.currentTimeMillis();
					// Without a length (-1, as for a chunked answer) the file ends with the stream.
					while (length < content_len || content_len < 0) {
						int len = ins.read(buf);
						if (len < 0 && content_len < 0) {
							break;
						}
						fous.write(buf, 0, len);
						length += len;
						Log.d(TAG, "downloading " + unit + " -> " + len);
						// report progress at most once every 5 seconds
						if (mHandler != null) {
							// No intermediate message is sent once length reaches content_len or
							// when the length is unknown; the final 100 covers those cases.
							if (length < content_len) {
								if (System.currentTimeMillis() - 5000 > time1) {
									// The percentage is computed in long so the product cannot
									// overflow int. Example: 30,000,000 bytes × 100 exceeds int
									// range, and against a content_len of 40,000,000 it gives 75.
									mHandler.sendMessage(mHandler
											.obtainMessage(
													ClientMainActivity.MSG_DOWNLOAD_NEW_VERSION,
													(int) (length * 100L / content_len),
													0));

									time1 = System.currentTimeMillis();
								}
							}
						}
					}
					fous.flush();
					fous.close();
					ins.close();

					Log.d(TAG, "Downloaded " + length + " bytes to "
							+ f.getName() + "(" + f.length() + ")");

					if (mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage(
								ClientMainActivity.MSG_DOWNLOAD_NEW_VERSION, 100, 0));
					}
				}
			} catch (Exception e) {
				// Covers a bad URL, a failed connect or a write error alike. The streams are
				// closed quietly because either may still be null.
				Log.d(TAG, "Download thread exception");
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							ClientMainActivity.MSG_DOWNLOAD_NEW_VERSION, -1, 0));
				}
				e.printStackTrace();
				IOUtils.closeQuietly(fous);
				IOUtils.closeQuietly(ins);
			}
			// Reached after both success and failure, so a new download can start afterwards.
			mRunning = false;
		}
	}

	/**
	 * Any request made while a download is running is ignored, even if it has a different URL or
	 * file.
	 */
	public void downloadNewVersion(String url, String filename, int timeout) {
		if (mDownloadThread == null || !mDownloadThread.isRunning()) {
			mDownloadThread = new DownloadThread(url, filename, timeout);
			mDownloadThread.start();
		}
	}

	/**
	 * The timeout applies only to connecting. A failed connection, or an HTTP error status that
	 * makes getInputStream throw, yields null. The body is decoded as UTF-8.
	 */
	public static String httpGetString(String http_url, int timeout) {
		String body = null;
		Log.d(TAG, "httpGetString: " + http_url);
		try {
			URL url = new URL(http_url);

			HttpURLConnection url_conn = (HttpURLConnection) url
					.openConnection();
			url_conn.setConnectTimeout(timeout);
			InputStream ins = url_conn.getInputStream();
			body = IOUtils.toString(ins, StandardCharsets.UTF_8);
			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "httpGetString: " + body);
		return body;
	}
}
