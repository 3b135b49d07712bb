/*
 * Lets the user take a camera photo or pick one from the gallery, each started for a result under
 * its own request code. onActivityResult turns either answer into a bitmap, parks it in
 * HeadCropActivity.cropImage, opens the crop screen and finishes this one. A cancelled or
 * unreadable pick leaves the user on this screen.
 */
package com.velsavan.marykay.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.velsavan.marykay.R;
import com.velsavan.marykay.Tools.Tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a photo with the camera or picks one from the gallery, then hands it to the crop screen.
 */
public class HeadChooseActivity extends Activity {
	/**
	 * Request codes that tell onActivityResult which source answered.
	 */
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_head_choose);
		bindListener();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		toHome();
	}

	private void bindListener() {
		findViewById(R.id.button_1).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.button_1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
			}
		});

		findViewById(R.id.button_2).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.button_2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PHOTO);
			}
		});

		findViewById(R.id.backHome).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.backHome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toHome();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or gallery leaves this screen as it is.
		if (resultCode != RESULT_OK) {
			return;
		}
		// The camera hands its picture back in the result; the gallery hands back where it is.
		Bitmap bitmap = null;
		if (requestCode == TAKE_PHOTO) {
			// With no output location given, the camera returns only a small preview bitmap, under
			// the "data" extra.
			bitmap = (Bitmap) data.getExtras().get("data");
		} else {
			// Any request code other than TAKE_PHOTO is read as a gallery pick, whose result
			// carries a content URI to open.
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				// decodeStream gives null for data that is not an image, and a null bitmap skips
				// the hand-off below.
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				Log.e("HeadChoose", "photo " + data.getData() + " unreadable", e);
			}
		}
		if (bitmap != null) {
			// The bitmap reaches the crop screen through this static field, not through the
			// intent.
			HeadCropActivity.cropImage = bitmap;
			Intent intent = new Intent();
			intent.setClass(this, HeadCropActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.hold);
			finish();
		}
	}

	private void toHome() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}
}
