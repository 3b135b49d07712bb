/*
 * Lets the user position a previously chosen photo in a TouchImageView and confirm the crop. The
 * static cropImage must be set before this screen lays out, because the posted initializer reads
 * it. Confirming replaces the shared FaceBoard.faceOr with a fixed 153×203 bitmap and then opens
 * ShareActivity. The other buttons return to head choosing or to the home screen, each finishing
 * this activity.
 */
package com.velsavan.marykay.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.velsavan.marykay.R;
import com.velsavan.marykay.Tools.Tools;
import com.velsavan.marykay.views.FaceBoard;
import com.velsavan.marykay.views.TouchImageView;

public class HeadCropActivity extends Activity {

	TouchImageView faceView = null;
	/**
	 * Static so the image is available when this activity is created. It is read once the view has
	 * its size.
	 */
	static Bitmap cropImage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_head_crop);
		initView();
		bindListener();
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		toHome();
	}

	public void bindListener() {

		this.findViewById(R.id.querenButton).setOnTouchListener(Tools.addPressedEffect);
		this.findViewById(R.id.chongpai_btn).setOnTouchListener(Tools.addPressedEffect);
		this.findViewById(R.id.backHome).setOnTouchListener(Tools.addPressedEffect);
		
		this.findViewById(R.id.querenButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The previous shared face is recycled before being replaced, so only one full
				// face bitmap is held. The intermediate crop is also recycled once it has been
				// scaled.
				Bitmap newPhoto = faceView.CreatNewPhoto();
				if(FaceBoard.faceOr!=null&&!FaceBoard.faceOr.isRecycled()){
					FaceBoard.faceOr.recycle();
				}
				// Every confirmed face is stored at 153×203 pixels, whatever the crop size. The
				// video export scales and rotates from this size.
				FaceBoard.faceOr = Bitmap.createScaledBitmap(newPhoto, 153, 203,false);
				newPhoto.recycle();
				toShare();
			}
		});
		
		this.findViewById(R.id.chongpai_btn).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				toHeadChoose();
			}
			
		});
		
		this.findViewById(R.id.backHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toHome();
			}
		});
	}
	
	private void toHome(){
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}
	
	private void toHeadChoose(){
		Intent intent = new Intent();
		intent.setClass(this, HeadChooseActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}
	
	private void toShare(){
		Intent intent = new Intent();
		intent.setClass(this, ShareActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.push_left_in,R.anim.hold);
		finish();
	}

	public void initView() {
		faceView = (TouchImageView) findViewById(R.id.face);
		// The work is posted so it runs after layout, when getWidth and getHeight return real
		// sizes. The layout params are then pinned to those measured sizes.
		faceView.post(new Runnable() {

			@Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) faceView
						.getLayoutParams();
				params.width = faceView.getWidth();
				params.height = faceView.getHeight();
				faceView.setLayoutParams(params);
				faceView.photo = HeadCropActivity.cropImage;
				// The photo is moved to the view's width minus half the photo's width, and the
				// same for height. For example, a 600-wide view and a 400-wide photo give x = 400.
				faceView.moveTo(faceView.getWidth()
						- HeadCropActivity.cropImage.getWidth() / 2,
						faceView.getHeight()
								- HeadCropActivity.cropImage.getHeight() / 2);
				faceView.reload();
				faceView.invalidate();
			}

		});

	}

	@Override
	protected void onDestroy() {
		// The view is released before the activity is torn down.
		faceView.destory();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Touches that reach the activity are also forwarded to the face view, so it can react to
		// gestures outside its own bounds.
		faceView.onTouchEvent(motionEvent);
		return super.onTouchEvent(motionEvent);
	}
}
