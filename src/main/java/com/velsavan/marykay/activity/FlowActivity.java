/*
 * The copy button puts the app_name string on the clipboard, as both the clip's label and its
 * text, and confirms with a toast. The back key and the back button both leave through toHome,
 * which opens a new home screen and finishes this one.
 */
package com.velsavan.marykay.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velsavan.marykay.R;
import com.velsavan.marykay.Tools.Tools;

/**
 * Shows the account to follow and copies its name.
 */
public class FlowActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow);
		bindListener();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super has already finished this screen; toHome starts a new MainActivity, because the
		// home screen finished itself when it opened this one.
		toHome();
	}

	private void bindListener() {
		findViewById(R.id.copy).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.copy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String account = getString(R.string.app_name);
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText(account, account));
				Toast.makeText(FlowActivity.this, "已复制：" + account, Toast.LENGTH_SHORT).show();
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
		// The right-push animations mark the way back, the opposite of the left-push that
		// MainActivity uses when it opens a screen.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}
}
