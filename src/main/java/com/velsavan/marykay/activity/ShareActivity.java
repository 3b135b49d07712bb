/*
 * Plays the video kept in the app folder on external storage under a FaceBoard overlay, and lets
 * the user replay, pause, switch between full-screen and windowed size, save an export, or leave
 * for the upload or home screen. initView waits for layout, matches the overlay height to the
 * video, and after a one-second delay initialises the board with two scales and starts
 * VideoAsyncTask. That task starts playback and feeds each new 40 ms frame index to the board. The
 * listeners set up in bindListener share isFullScreen, control_bar_height, pd and the task field,
 * and toHome, toUpload and onDestroy cancel the frame task.
 */
package com.velsavan.marykay.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;
import android.widget.VideoView;

import com.velsavan.marykay.R;
import com.velsavan.marykay.Tools.ExportToVideo;
import com.velsavan.marykay.Tools.Tools;
import com.velsavan.marykay.views.FaceBoard;

public class ShareActivity extends Activity {
	private VideoView videoView = null;
	private FaceBoard faceBoard = null;
	private VideoAsyncTask videoAsyncTask = null;
	private ImageView video_content_size = null;
	private RelativeLayout videoWindow = null;
	private RelativeLayout controller_pannel = null;
	/**
	 * Starts true, so the first tap on the full-screen control switches to windowed size.
	 */
	private Boolean isFullScreen = true;
	/**
	 * Measured once in initView's posted runnable; full size uses it as is and windowed size uses
	 * 70% of it.
	 */
	private int control_bar_height = 0;
	/**
	 * A new dialog is made on each save tap; ExportTask.onPostExecute dismisses whichever one this
	 * field holds when the export ends.
	 */
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		initView();
		bindListener();
		// Sends the sign-up request again only while the stored login flag is still unset.
		TheApplication.getInstance().signup();
		ExportToVideo.reset();
	}

	@Override
	public void onBackPressed() {
		// Besides the default back handling, toHome opens MainActivity with the right-slide
		// transition and finishes this screen.
		super.onBackPressed();
		toHome();
	}

	private void bindListener() {
		findViewById(R.id.backHome).setOnTouchListener(Tools.addPressedEffect);

		findViewById(R.id.backHome).setOnClickListener(
				new OnClickListener() {

					public void onClick(View view) {
						toHome();
					}
				});

		faceBoard.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// The control panel is hidden by initView once layout has run, so the first tap on
				// the board shows it.
				if (controller_pannel.getVisibility() == View.GONE)
					controller_pannel.setVisibility(View.VISIBLE);
				else
					controller_pannel.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.share_btn).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.share_btn).setOnClickListener(
				new OnClickListener() {

					public void onClick(View view) {
						toUpload();
					}
				});

		findViewById(R.id.control_fullscreen).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						// Each tap flips the flag, resizes the video window to match, and passes
						// the new state to the board so its overlay scale follows.
						if (isFullScreen) {
							isFullScreen = false;
							reduce_Video();
						} else {
							isFullScreen = true;
							full_Video();
						}
						faceBoard.setFullScreen(isFullScreen);
					}
				});

		findViewById(R.id.control_replay).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// Seeks back to the start; a video that is already playing just jumps
						// back, and a paused or finished one is also restarted.
						videoView.seekTo(0);
						if (!videoView.isPlaying())
							videoView.start();
					}
				});
		findViewById(R.id.control_play).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						// Pauses only when the view reports it is playing and can pause; in every
						// other case it starts playback and shows the pause icon.
						if (videoView.isPlaying() && videoView.canPause()) {
							videoView.pause();
							((ImageView) findViewById(R.id.control_play))
									.setImageResource(R.drawable.control_panel_play);
						} else {
							videoView.start();
							((ImageView) findViewById(R.id.control_play))
									.setImageResource(R.drawable.control_panel_pause);
						}
					}
				});
		videoView.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				((ImageView) findViewById(R.id.control_play))
						.setImageResource(R.drawable.control_panel_play);
				// When playback ends, the view goes back to windowed mode, and the face board with it.
				isFullScreen = false;
				reduce_Video();
				faceBoard.setFullScreen(isFullScreen);
			}
		});

		findViewById(R.id.toSave).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.toSave).setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// A playing video is paused and its icon reset before the export dialog opens.
				if (videoView.isPlaying() && videoView.canPause()) {
					videoView.pause();
					((ImageView) findViewById(R.id.control_play))
							.setImageResource(R.drawable.control_panel_play);
				}

				pd = new ProgressDialog(ShareActivity.this);
				pd.setTitle(null);
				pd.setMessage("保至SD卡根目录，大约需要2～3分钟...");
				pd.setIndeterminate(false);
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The user cannot close the dialog; only ExportTask.onPostExecute dismisses it.
				pd.setCancelable(false);
				pd.setCanceledOnTouchOutside(false);
				pd.show();

				new ExportTask().execute();

				// Poll the export progress until it is done
				final Handler handler = new Handler();
				// The Handler belongs to the UI thread, so this runnable may update pd. It
				// re-posts itself every 100 ms while ExportToVideo.exported is false, so it stops
				// on the first tick after the flag is set.
				Runnable runnable = new Runnable() {
					public void run() {
						pd.setProgress((int) ExportToVideo.getProccess());
						if (!ExportToVideo.exported)
							handler.postDelayed(this, 100);
					}
				};
				handler.post(runnable);

			}
		});
	}

	@Override
	public void onDestroy() {
		// However the activity ends, the frame task stops with it.
		if (videoAsyncTask != null)
			videoAsyncTask.cancel(true);
		super.onDestroy();
	}

	private void toHome() {
		// Pausing and cancelling the frame task before finish ends the task's polling loop along
		// with the screen.
		videoView.pause();
		if (videoAsyncTask != null)
			videoAsyncTask.cancel(true);
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}

	private void initView() {
		videoView = (VideoView) findViewById(R.id.videoview);
		faceBoard = (FaceBoard) findViewById(R.id.faceBoard);
		videoWindow = (RelativeLayout) findViewById(R.id.videoWindow);
		controller_pannel = (RelativeLayout) findViewById(R.id.controller_pannel);

		// Draws the board's surface above the window so the overlay shows over the video.
		faceBoard.setZOrderOnTop(true);
		videoView.setVideoPath(Environment.getExternalStorageDirectory()
				+ "/marykay/vid.mp4");
		video_content_size = (ImageView) findViewById(R.id.video_content_size);
		// Posting delays this work until after layout, when measured sizes and layout params are
		// available.
		video_content_size.post(new Runnable() {
			public void run() {
				LayoutParams videoViewParams = (LayoutParams) videoView
						.getLayoutParams();
				LayoutParams faceBoardParams = (LayoutParams) faceBoard
						.getLayoutParams();
				// Gives the overlay the same layout height as the video so both cover the same
				// area.
				faceBoardParams.height = videoViewParams.height;
				faceBoard.setLayoutParams(faceBoardParams);

				Handler h = new Handler();
				h.postDelayed(new Runnable() {

					public void run() {
						// Both scales are view heights divided by 401, for example a view height
						// of 802 px gives 2.0.
						float fullScreenScale = videoView.getHeight() / 401f;
						float windowScale = video_content_size.getHeight()
								/ 401f;
						faceBoard.init(ShareActivity.this, fullScreenScale,
								windowScale);
						videoAsyncTask = new VideoAsyncTask();
						// Uses the thread-pool executor so this long-running loop does not hold
						// the serial executor that plain execute() uses, which ExportTask needs.
						videoAsyncTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				}, 1000);

				// Read before hiding the panel so full_Video and reduce_Video have the panel's
				// laid-out height.
				control_bar_height = findViewById(R.id.controller_pannel)
						.getHeight();
				controller_pannel.setVisibility(View.GONE);

			}
		});
	}

	/**
	 * Sizes the video window to the full display in pixels, restores the panel to its measured
	 * height and shows the windowed-mode icon.
	 */
	private void full_Video() {
		((ImageView) findViewById(R.id.control_fullscreen))
				.setImageResource(R.drawable.control_panel_windows);

		LayoutParams layoutParams = (LayoutParams) videoWindow
				.getLayoutParams();
		layoutParams.width = TheApplication.getInstance().getDisplayWidth();
		layoutParams.height = TheApplication.getInstance().getDisplayHeight();
		videoWindow.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams controllerPannelLayoutParams = (RelativeLayout.LayoutParams) findViewById(
				R.id.controller_pannel).getLayoutParams();
		controllerPannelLayoutParams.height = control_bar_height;
		findViewById(R.id.controller_pannel).setLayoutParams(
				controllerPannelLayoutParams);
	}

	/**
	 * Sizes the video window to video_content_size's measured size and shrinks the panel, for
	 * example a 100 px bar becomes 70 px.
	 */
	private void reduce_Video() {
		((ImageView) findViewById(R.id.control_fullscreen))
				.setImageResource(R.drawable.control_panel_fullscreen);

		LayoutParams layoutParams = (LayoutParams) videoWindow
				.getLayoutParams();
		layoutParams.width = video_content_size.getWidth();
		layoutParams.height = video_content_size.getHeight();
		videoWindow.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams controllerPannelLayoutParams = (RelativeLayout.LayoutParams) findViewById(
				R.id.controller_pannel).getLayoutParams();
		controllerPannelLayoutParams.height = (int) (control_bar_height * 0.7);
		findViewById(R.id.controller_pannel).setLayoutParams(
				controllerPannelLayoutParams);
	}

	/**
	 * Works like toHome, but opens UploadActivity with the left-slide transition.
	 */
	private void toUpload() {
		videoView.pause();
		if (videoAsyncTask != null)
			videoAsyncTask.cancel(true);
		Intent intent = new Intent();
		intent.setClass(this, UploadActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.hold);
		finish();
	}

	/**
	 * Holds the last published frame index, which the loop writes on the worker thread and
	 * onProgressUpdate reads on the UI thread when it runs, so the board gets the newest index.
	 */
	private class VideoAsyncTask extends AsyncTask {
		int currentFrame = 0;

		@Override
		protected Object doInBackground(Object... objects) {
			Log.e("TAG", "4");
			videoView.start();

			// Busy-polls the playback position with no sleep until cancelled; toHome, toUpload
			// and onDestroy cancel the task.
			while (!isCancelled()) {
				// 40 ms per frame
				int nowFrame = videoView.getCurrentPosition() / 40;

				// Publishes only when the index changes, for example position 1000 ms gives frame
				// 25, and positions 1000 to 1039 ms produce one update.
				if (nowFrame != currentFrame) {
					currentFrame = nowFrame;
					this.publishProgress();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			faceBoard.setVideoFrame(currentFrame);
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Runs ExportToVideo.export on a background thread; onPostExecute then closes the dialog and
	 * shows a toast on the UI thread.
	 */
	class ExportTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... objects) {
			ExportToVideo.export(ShareActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			pd.dismiss();

			Toast.makeText(ShareActivity.this, "视频已导出至相册", Toast.LENGTH_LONG)
					.show();
			super.onPostExecute(result);
		}
	}
}
