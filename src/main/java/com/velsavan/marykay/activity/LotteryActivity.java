/*
 * Runs the draw. The draw button starts LotteryTask, which posts the shared request parameters as
 * a form and reads the server's JSON answer in the background. onPostExecute then either shows the
 * failure alert, or hides the button and shows the win or loss view. A win also reveals the button
 * to the address form, UserInfoActivity. Back and the home button open a new home screen.
 */
package com.velsavan.marykay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.velsavan.marykay.R;
import com.velsavan.marykay.Tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The daily draw; the user server decides it, and a win leads to the address form.
 */
public class LotteryActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lottery);
		bindListener();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		toHome();
	}

	private void bindListener() {
		findViewById(R.id.lottery_btn).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.lottery_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new task is made for each click, since an AsyncTask can only be executed once.
				// The button stays visible while a draw runs, so a second click starts another
				// request.
				new LotteryTask(TheApplication.getInstance().getRequestParams())
						.execute(TheApplication.url("http://203.0.113.10/m/lottery/lottery.php"));
			}
		});

		findViewById(R.id.toUserInfo).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.toUserInfo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LotteryActivity.this, UserInfoActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.hold);
				finish();
			}
		});

		findViewById(R.id.backHome).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.backHome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toHome();
			}
		});
	}

	private void toHome() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}

	/** Posts the draw; the result is "y" for a win, "n" for a loss, null when refused or failed. */
	private class LotteryTask extends AsyncTask<String, String, String> {
		/**
		 * Form fields to post, one name and value pair per map entry, in whatever order the
		 * HashMap yields them.
		 */
		private HashMap<String, String> mData = null;

		public LotteryTask(HashMap<String, String> data) {
			mData = data;
		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(params[0]);
			try {
				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				for (String key : mData.keySet()) {
					nameValuePair.add(new BasicNameValuePair(key, mData.get(key)));
				}
				post.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
				HttpResponse response = client.execute(post);
				// Only a 200 reply whose returncode is "000" yields a result; any other status or
				// code falls through to null.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					JSONObject resultObject = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
					if (resultObject.getString("returncode").equals("000")) {
						// The "win" string is passed on unchanged; onPostExecute treats anything
						// but "y" as a loss.
						return resultObject.getString("win");
					}
				}
			} catch (Exception e) {
				// Network errors, unparsable JSON and missing keys all end here and give null, the
				// same as a refusal.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Null, from a refusal or a failure, shows one alert and leaves the draw button in
			// place for another try.
			if (result == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LotteryActivity.this);
				builder.setTitle("网络通讯失败！请稍后重试。");
				builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else {
				// Once the server has answered, the draw button goes away, so this screen offers
				// no second draw.
				findViewById(R.id.lottery_btn).setVisibility(View.GONE);
				if (result.equals("y")) {
					findViewById(R.id.lottery_yes).setVisibility(View.VISIBLE);
					findViewById(R.id.toUserInfo).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.lottery_no).setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
