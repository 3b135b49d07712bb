package com.velsavan.marykay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.velsavan.marykay.R;
import com.velsavan.marykay.Tools.Tools;

/**
 * Home screen with the four entries; the landing page shows for a moment on the first start.
 */
public class MainActivity extends Activity {
	/**
	 * The landing page stays 2000 ms, that is two seconds.
	 */
	private static final int LANDING_MILLIS = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initLanding();
		bindListener();
	}

	private void initLanding() {
		final View landingPage = findViewById(R.id.landingPage);
		// startUp is cleared only when the delay ends, so a home screen created before then shows
		// the landing page again.
		if (TheApplication.startUp) {
			landingPage.setVisibility(View.VISIBLE);
			// The posted runnable holds this landing view and runs even if this screen has already
			// finished.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					landingPage.setVisibility(View.GONE);
					TheApplication.startUp = false;
				}
			}, LANDING_MILLIS);
		} else {
			landingPage.setVisibility(View.GONE);
		}
	}

	private void bindListener() {
		bindButton(R.id.button_1, ActionActivity.class);
		bindButton(R.id.button_2, HeadChooseActivity.class);
		bindButton(R.id.button_3, ProductActivity.class);
		bindButton(R.id.button_4, FlowActivity.class);
	}

	/**
	 * All four entries share the same pressed effect and the same slide-in transition.
	 */
	private void bindButton(int id, final Class<? extends Activity> screen) {
		findViewById(id).setOnTouchListener(Tools.addPressedEffect);
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, screen);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.hold);
				// Every screen opens a new home screen on its way back, so this one is not kept.
				finish();
			}
		});
	}
}
