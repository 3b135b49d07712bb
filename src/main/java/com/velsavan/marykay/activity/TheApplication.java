/*
 * Application singleton that activities reach through getInstance, which returns the instance
 * stored at the start of onCreate. At start-up it sets up CrashHandler, tries a sign-up and copies
 * vid.mp4 into the app folder on external storage if the file is missing. SignUpTask posts the
 * device parameters as a form. Only a JSON reply whose returncode is "000" sets the is_login flag
 * in private preferences, so until then each signup call, this one and each from ShareActivity,
 * sends the request again. The class also gives the display size in pixels and a device identifier
 * built as a UUID.
 */
package com.velsavan.marykay.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velsavan.marykay.Tools.Tools;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TheApplication extends Application {
	/**
	 * Null until onCreate runs, so getInstance before then returns null.
	 */
	private static TheApplication instance = null;
	public static Boolean startUp = true;

	public static TheApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		// Set before the rest of start-up so code reached from here can already use getInstance.
		instance = this;
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		signup();
		initResource();
	}

	/**
	 * Built fresh on each call, so the identifier is recomputed each time.
	 */
	public HashMap<String, String> getRequestParams() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("openudid", getOpenUDIDFromService());
		data.put("platform", "android");
		data.put("is_appstore", "n");
		data.put("media", "91");
		return data;
	}

	public void signup() {
		SharedPreferences shared_preferences = getApplicationContext()
				.getSharedPreferences("MaryKay", Context.MODE_PRIVATE);
		// The default of false means a fresh install always attempts sign-up.
		boolean is_login = shared_preferences.getBoolean("is_login", false);
		if (!is_login) {
			SignUpTask signUpTask = new SignUpTask(getRequestParams());
			signUpTask.execute(url("http://203.0.113.10/m/user/newuser.php"));
		}

	}

	/**
	 * The request URL to use for one written in the code: with the system property "server" set
	 * (e.g. http://127.0.0.1:8080), its scheme and host take the place of the written ones.
	 */
	public static String url(String written) {
		String server = System.getProperty("server");
		// The pattern is anchored at the start and covers the lowercase scheme and host up to the
		// first slash, so a written string without such a prefix comes back unchanged.
		return server == null ? written : written.replaceFirst("^[a-z]+://[^/]+", server);
	}

	public String getOpenUDID() {
		return getOpenUDIDFromService();
	}

	private String getOpenUDIDFromService() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the text "null", so the hashCode calls
		// below always have a string.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(
						getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
		// The Android ID hash supplies the high 64 bits, and the device-id hash shifted up 32
		// bits, combined with the SIM-serial hash, supplies the low bits, so the same inputs give
		// the same UUID on every run.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String uniqueId = deviceUuid.toString();
		Log.v("UUID", uniqueId);

		return uniqueId;
	}

	/**
	 * mkdir creates only the last folder level, and the copy runs only when the file is absent, so
	 * an existing vid.mp4 is never replaced.
	 */
	private void initResource() {
		String rootDirStr = Environment.getExternalStorageDirectory()
				+ "/marykay";
		File rootDir = new File(rootDirStr);
		if (!rootDir.exists()) {
			rootDir.mkdir();
			Log.v("log", rootDirStr);
		}

		File vidMp4 = new File(rootDirStr + "/vid.mp4");
		if (!vidMp4.exists()) {
			Tools.copyFile("vid.mp4", rootDirStr + "/vid.mp4");
			Log.v("log", rootDirStr + "/vid.mp4");
		}

	}

	public int getDisplayWidth() {
		Context mContext = getApplicationContext();
		// Read from the current resources on each call, so the values follow the current
		// orientation.
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public int getDisplayHeight() {
		Context mContext = getApplicationContext();
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	private class SignUpTask extends AsyncTask<String, String, String> {
		private HashMap<String, String> mData = null;

		public SignUpTask(HashMap<String, String> data) {
			mData = data;
		}

		protected String doInBackground(String... s) {

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(s[0]);
			String result = null;
			try {
				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				// Each map entry becomes one form field, in HashMap iteration order.
				Iterator<String> keyIter = mData.keySet().iterator();
				while (keyIter.hasNext()) {
					String key = keyIter.next();
					nameValuePair
							.add(new BasicNameValuePair(key, mData.get(key)));
				}

				post.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));

				HttpResponse response = client.execute(post);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				// A non-200 status, an empty body, invalid JSON, a missing returncode or any other
				// code all fall through to null, and other exceptions are caught silently and also
				// give null.
				if (statusCode == HttpStatus.SC_OK) {
					result = EntityUtils
							.toString(response.getEntity(), "UTF-8");

					if (result != null && result.length() > 0) {
						try {
							JSONObject resultObject = new JSONObject(result);
							Log.v("TAG", result);
							if (resultObject.getString("returncode").equals("000")) {
								return "Success";
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the "Success" marker stores the identifier and sets the flag; commit writes the
			// change synchronously.
			if (result != null && result.equals("Success")) {
				SharedPreferences shared_preferences = getApplicationContext()
						.getSharedPreferences("MaryKay", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = shared_preferences.edit();
				editor.putString("openudid", getOpenUDIDFromService());
				editor.putBoolean("is_login", true);
				editor.commit();
			}
		}

	}
}
