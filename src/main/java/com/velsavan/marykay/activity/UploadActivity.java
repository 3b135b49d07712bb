/*
 * Exports a video, registers it with a server, uploads the file and then offers the returned link
 * for sharing to WeChat, Sina and Tencent, with an optional lottery entry. onCreate wires the
 * buttons and starts a runnable that redraws the progress bar every 500 ms. It then registers with
 * WeChat and starts LotteryCheckTask and VideoCreateTask. On a background thread, VideoCreateTask
 * exports the video, asks the server for signed upload parameters, posts the file through
 * uploadVideo and resolves the playable link through getVideoURL. Its result lands in videoURL for
 * the share buttons, while canLottery, set by the lottery check, decides what shareComplete shows.
 */
package com.velsavan.marykay.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.velsavan.marykay.R;
import com.velsavan.marykay.Tools.ExportToVideo;
import com.velsavan.marykay.Tools.Tools;
import com.velsavan.marykay.views.FaceBoard;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity {
	private final static String WXAPP_ID = "YOUR_WX_APP_ID";
	/**
	 * Registered on the social service in bindListener and unregistered in onDestroy.
	 */
	private SocializeListeners.SnsPostListener mSnsListener;
	UMSocialService service;
	/**
	 * Set from the create-video response in VideoCreateTask and read later on the same background
	 * thread by getVideoURL, which sends it as the "vid" parameter.
	 */
	String vid;

	/**
	 * The exported video file: ExportVideo reads its length and uploadVideo sends its contents.
	 */
	String filePath = Environment.getExternalStorageDirectory() + "/示例V脸操.mp4";
	long fileSize = 0;
	/**
	 * Percentage from 0 to 100, written both by the background task and by the UI-thread runnable;
	 * volatile makes each write visible to the other thread.
	 */
	volatile int upload_proccess = 0;
	/**
	 * Stays empty until VideoCreateTask succeeds, so a share made before then carries an empty
	 * link.
	 */
	String videoURL = "";
	private IWXAPI wx_api = null;

	/**
	 * False until LotteryCheckTask finishes; shareComplete reads it to choose between the lottery
	 * button and the plain success text.
	 */
	private Boolean canLottery = false;
	private final Handler handler = new Handler();
	private Runnable runnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		bindListener();
		runnable = new Runnable() {
			@Override
			public void run() {
				// exporting fills the first 70% of the bar, then creep up to 95% while uploading
				if (!ExportToVideo.exported) {
					// Export progress is scaled into the first 70 points, for example a reported
					// 50 becomes 50 / 1.428571429 = 35.
					upload_proccess = (int) (ExportToVideo.getProccess() / 1.428571429);
				} else if (upload_proccess < 95) {
					upload_proccess++;
				}
				// The runnable reschedules itself on every tick, so it keeps running until
				// onDestroy removes it.
				handler.postDelayed(this, 500);
				updateProccessBar();
			}
		};
		handler.postDelayed(runnable, 500);
		registerWX();
		LotteryCheck();
		createVideo();
	}

	private void LotteryCheck() {
		// The application's base request parameters are posted to the lottery endpoint.
		LotteryCheckTask lotteryCheckTask = new LotteryCheckTask(TheApplication.getInstance().getRequestParams());
		lotteryCheckTask.execute(TheApplication.url("http://203.0.113.10/m/lottery/getdate.php"));
	}

	/**
	 * Swaps the progress view for the error message and the retry button, whose click calls
	 * reCreateVideo.
	 */
	private void uploadError() {
		findViewById(R.id.upload1).setVisibility(View.GONE);
		findViewById(R.id.upload_error).setVisibility(View.VISIBLE);
		findViewById(R.id.uploadRepeat).setVisibility(View.VISIBLE);
	}

	private void ExportVideo() {
		ExportToVideo.export(UploadActivity.this);
		// File.length returns 0 when the file does not exist, so a failed export gives a filesize
		// of 0.
		File myFile = new File(filePath);
		fileSize = myFile.length();
	}

	/**
	 * Restores the in-progress views before starting over; createVideo builds a fresh task because
	 * an AsyncTask instance can only be executed once.
	 */
	private void reCreateVideo() {
		findViewById(R.id.upload1).setVisibility(View.VISIBLE);
		findViewById(R.id.uploadRepeat).setVisibility(View.GONE);
		findViewById(R.id.upload_error).setVisibility(View.GONE);
		createVideo();
	}

	private void createVideo() {
		VideoCreateTask videoCreateTask = new VideoCreateTask(TheApplication.getInstance().getRequestParams());
		videoCreateTask.execute(TheApplication.url("http://203.0.113.11/m/ku6/createvideo.php"));
	}

	private class VideoCreateTask extends AsyncTask<String, String, String> {
		private HashMap<String, String> mData = null;

		public VideoCreateTask(HashMap<String, String> data) {
			mData = data;
		}

		@Override
		protected String doInBackground(String... params) {
			// Reset so that a retry starts the bar from zero.
			upload_proccess = 0;
			ExportVideo();

			// The file size is added to the parameter map from getRequestParams before it is
			// form-encoded.
			mData.put("filesize", fileSize + "");
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(params[0]);
			try {
				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				// Every map entry becomes one UTF-8 form field of the POST.
				Iterator<String> it = mData.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					nameValuePair.add(new BasicNameValuePair(key, mData.get(key)));
				}
				post.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
				HttpResponse response = client.execute(post);

				// A non-200 status, an empty body, a missing JSON key or any exception all fall
				// through to return null, which onPostExecute turns into uploadError.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(response.getEntity(), "UTF-8");
					if (result != null && result.length() > 0) {
						try {
							JSONObject resultObject = new JSONObject(result);
							String uploadUrl = resultObject.getString("uploadUrl");
							String sid = resultObject.getString("sid");
							vid = resultObject.getString("vid");
							String ext = resultObject.getString("ext");
							String SndaAccessKeyId = resultObject.getString("SndaAccessKeyId");
							String SignatureMethod = resultObject.getString("SignatureMethod");
							String Signature = resultObject.getString("Signature");
							// The signed upload address is built by appending the server-supplied
							// values as query parameters in this fixed order, with the locally
							// measured file size.
							String url = uploadUrl + "?SignatureMethod=" + SignatureMethod + "&SndaAccessKeyId=" + SndaAccessKeyId + "&ext=" + ext + "&filesize=" + fileSize + "&sid=" + sid
									+ "&Signature=" + Signature;
							Log.v("TAG", uploadUrl);
							// Each step adds 5 points on top of whatever value the runnable has
							// set by then.
							upload_proccess += 5;
							if (uploadVideo(url)) {
								upload_proccess += 5;
								// getVideoURL can return null itself, which also ends in the error
								// view.
								return getVideoURL();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so it can update the views directly.
			if (result == null) {
				uploadError();
			} else {
				findViewById(R.id.upload1).setVisibility(View.GONE);
				findViewById(R.id.upload_success).setVisibility(View.VISIBLE);
				videoURL = result;
			}
			super.onPostExecute(result);
		}
	}

	private class LotteryCheckTask extends AsyncTask<String, String, String> {
		private HashMap<String, String> mData = null;

		public LotteryCheckTask(HashMap<String, String> data) {
			mData = data;
		}

		@Override
		protected String doInBackground(String... params) {
			// Starting from "Success" means any failed request or parse still leaves the lottery
			// enabled.
			String result = "Success";
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(params[0]);
			try {
				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				Iterator<String> it = mData.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					nameValuePair.add(new BasicNameValuePair(key, mData.get(key)));
				}
				post.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
				HttpResponse response = client.execute(post);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
					if (result == null || result.length() <= 0) {
						return "Success";
					}
					try {
						Log.v("TAG", result);

						JSONObject resultObject = new JSONObject(result);

						Date cDate = new Date();
						// Today's date on the device, formatted yyyy-MM-dd in the default time
						// zone.
						String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);

						// If the server's "date" string equals today's date, the task returns null
						// and the lottery is disabled; any other value allows it.
						if (resultObject.getString("date").equals(fDate)) {
							return null;
						} else {
							return "Success";
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "Success";
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the exact string "Success" enables the lottery; the null returned on a date
			// match disables it.
			if (result != null && result.equals("Success")) {
				canLottery = true;
			} else {
				canLottery = false;
			}
		}

	}

	private void registerWX() {
		wx_api = WXAPIFactory.createWXAPI(this, WXAPP_ID);
		wx_api.registerApp(WXAPP_ID);
	}

	/**
	 * Scene 0 sends to a single WeChat chat and any other value posts to the timeline, with
	 * videoURL as the page link.
	 */
	private void sendWXMessage(int scene) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = videoURL;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "首发！我的V脸操视频！";
		msg.description = "我刚刚制作了自己的V脸操视频，V脸效果不容忽视！如果你也想要小V脸，那就一起来做V脸操吧，还有机会赢取V脸奖品哦！";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		msg.thumbData = Util.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		if (scene == 0) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		wx_api.sendReq(req);
		// shareComplete runs as soon as the request is handed to WeChat, before the user has
		// finished sharing there.
		shareComplete();
	}

	private String buildTransaction(final String type) {
		// Transaction ids are the type followed by the current time in milliseconds, for example
		// "webpage" plus the millisecond digits.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * With canLottery the "sending" text is hidden and the lottery button is shown; otherwise the
	 * text stays visible and is changed to the success message.
	 */
	private void shareComplete() {
		findViewById(R.id.sending).setVisibility(canLottery ? View.GONE : View.VISIBLE);
		if (canLottery) {
			findViewById(R.id.join_lottery).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.sending)).setText("分享成功");
		}
	}

	private void bindListener() {
		// All Sina and Tencent shares below go through this one service, which carries the
		// listener registered here.
		service = UMServiceFactory.getUMSocialService("UploadActivity", RequestType.SOCIAL);
		try {
			mSnsListener = new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
					// The waiting text is shown only while the lottery button is still hidden, so
					// it does not cover the button after an earlier share.
					if (findViewById(R.id.join_lottery).getVisibility() == View.GONE) {
						findViewById(R.id.sending).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.sending)).setText("分享中请等待…");
					}
				}

				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
					shareComplete();
				}
			};
			service.registerListener(mSnsListener);

		} catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.uploadRepeat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reCreateVideo();
			}
		});
		findViewById(R.id.weixin_share_btn).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.weixin_share_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendWXMessage(0);
			}
		});
		findViewById(R.id.weixin2_share_btn).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.weixin2_share_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendWXMessage(1);
			}
		});
		findViewById(R.id.sina_share_btn).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.sina_share_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					// The share text ends with videoURL, and the image is built freshly for each
					// click by getShareImage.
					service.setShareContent("#我的V能量#我刚刚制作了自己的V脸操视频，V脸效果不容忽视！如果你也想要小V脸，那就一起来做V脸操吧，还有机会赢取V脸奖品哦！\n" + videoURL);
					UMImage localImage = new UMImage(UploadActivity.this, getShareImage());
					service.setShareMedia(localImage);
					// No per-call listener is passed here; only the listener registered on the
					// service is attached.
					service.directShare(UploadActivity.this, SHARE_MEDIA.SINA, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		findViewById(R.id.tenect_share_btn).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.tenect_share_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					service.setShareContent("#我的V能量#我刚刚制作了自己的V脸操视频，V脸效果不容忽视！如果你也想要小V脸，那就一起来做V脸操吧，还有机会赢取V脸奖品哦！\n" + videoURL);
					UMImage localImage = new UMImage(UploadActivity.this, getShareImage());
					service.setShareMedia(localImage);
					service.directShare(UploadActivity.this, SHARE_MEDIA.TENCENT, null);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		findViewById(R.id.join_lottery).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.join_lottery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toLottery();
			}
		});

		findViewById(R.id.backHome).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.backHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toHome();
			}
		});
	}

	private void toHome() {
		Intent intent = new Intent();
		intent.setClass(UploadActivity.this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		// Finishing removes this screen, so going back from the home screen does not return to it.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the progress runnable, which would otherwise keep rescheduling itself after the
		// activity is gone.
		handler.removeCallbacks(runnable);
		service.unregisterListener(mSnsListener);
	}

	private Bitmap getShareImage() {
		Bitmap shareBG = BitmapFactory.decodeResource(getResources(), R.drawable.share_bg);
		Bitmap shareHand = BitmapFactory.decodeResource(getResources(), R.drawable.share_hand);
		Matrix matrix = new Matrix();
		float value = 2.698686f;
		matrix.postScale(value, value);
		matrix.postRotate(-0.122863f);
		// FaceBoard.faceOr is scaled by the same factor on both axes and rotated slightly, with
		// filtering, into a new bitmap.
		Bitmap faceCroped = Bitmap.createBitmap(FaceBoard.faceOr, 0, 0, FaceBoard.faceOr.getWidth(), FaceBoard.faceOr.getHeight(), matrix, true);
		// Bitmaps decoded from resources are immutable, and a Canvas needs a mutable one, so the
		// background is copied first.
		Bitmap resultBit = shareBG.copy(shareBG.getConfig(), true);
		Canvas resultCanvas = new Canvas(resultBit);
		// The face is centred horizontally on a fixed x, and its top edge is placed so that 44% of
		// its height lies above a fixed y.
		resultCanvas.drawBitmap(faceCroped, 705.384f - faceCroped.getWidth() / 2, 307.054f - 0.44f * faceCroped.getHeight(), null);
		// The hand is drawn after the face so it overlaps it.
		resultCanvas.drawBitmap(shareHand, 0, 0, null);
		// The decoded sources and the scaled face are freed; only the separate copy resultBit is
		// returned.
		shareBG.recycle();
		shareHand.recycle();
		faceCroped.recycle();
		return resultBit;
	}

	private void toLottery() {
		Intent intent = new Intent();
		intent.setClass(UploadActivity.this, LotteryActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_up_in, R.anim.hold);
		finish();
	}

	private void updateProccessBar() {
		RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) findViewById(R.id.uploadProccessBar).getLayoutParams();
		// The bar width is the container width times the percentage over 100, multiplied first so
		// integer division does not truncate to zero; a 400 px container at 35% gives 140 px.
		// Before layout the container width is 0, so the bar also stays 0.
		layoutparams.width = findViewById(R.id.uploadbar_content_size).getWidth() * upload_proccess / 100;
		findViewById(R.id.uploadProccessBar).setLayoutParams(layoutparams);
		((TextView) findViewById(R.id.proccessNum)).setText("视频已发布 " + upload_proccess + "%");
	}

	@Override
	public void onBackPressed() {
		// The default back handling finishes this activity, and toHome then opens the home screen
		// with its own transition.
		super.onBackPressed();
		toHome();
	}

	/**
	 * Returns true only for an HTTP 200 whose JSON "code" equals "200"; non-IO runtime exceptions
	 * are left to the caller's catch in doInBackground.
	 */
	private Boolean uploadVideo(String uploadUrl) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(uploadUrl);
			MultipartEntity entity = new MultipartEntity();
			File myFile = new File(filePath);
			FileBody fileBody = new FileBody(myFile);
			// The file is sent as the multipart part named "file".
			entity.addPart("file", fileBody);
			httppost.setEntity(entity);
			HttpResponse response = client.execute(httppost);
			StatusLine statusLine = response.getStatusLine();

			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity(), "UTF-8");
				if (result != null && result.length() > 0) {
					try {
						Log.v("TAG", result);
						JSONObject resultObject = new JSONObject(result);
						if (resultObject.getString("code").equals("200")) {
							return true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached for a non-200 status, an empty body or a code other than "200", and logs the
			// status with the body.
			Log.v("TAG", statusLine.getStatusCode() + " - " + EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private String getVideoURL() {
		// A fresh parameter map, with the vid obtained by VideoCreateTask added to it.
		HashMap<String, String> mData = TheApplication.getInstance().getRequestParams();
		mData.put("vid", vid + "");
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(TheApplication.url("http://203.0.113.11/m/ku6/videourl.php"));
		try {
			ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			Iterator<String> it = mData.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				nameValuePair.add(new BasicNameValuePair(key, mData.get(key)));
			}
			post.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
			HttpResponse response = client.execute(post);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity(), "UTF-8");
				if (result != null && result.length() > 0) {
					try {
						Log.v("TAG", result);
						JSONObject resultObject = new JSONObject(result);
						// Only a returncode of "000" yields a link, read from the "marykanurl"
						// field; anything else returns null.
						if (resultObject.getString("returncode").equals("000")) {
							return resultObject.getString("marykanurl");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
