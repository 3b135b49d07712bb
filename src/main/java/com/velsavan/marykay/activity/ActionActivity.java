/*
 * Promotion screen with three buttons. Each button gets the shared pressed-effect touch listener
 * and a click handler that opens another screen and finishes this one. Back and the home button
 * both return to MainActivity with a right-slide animation.
 */
package com.velsavan.marykay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velsavan.marykay.R;
import com.velsavan.marykay.Tools.Tools;

public class ActionActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action);
		bindListener();
	}
	@Override
	public void onBackPressed(){
		// super.onBackPressed finishes this activity first, then toHome still starts MainActivity
		// with its transition.
		super.onBackPressed();
		toHome();
	}
	
	/**
	 * The touch listeners give each button its pressed look, and the separate click listeners
	 * perform the navigation.
	 */
	private void bindListener(){
		this.findViewById(R.id.backHome).setOnTouchListener(Tools.addPressedEffect);
		this.findViewById(R.id.toProduct).setOnTouchListener(Tools.addPressedEffect);
		this.findViewById(R.id.joinAction).setOnTouchListener(Tools.addPressedEffect);
		
		this.findViewById(R.id.backHome).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toHome();
			}
		});
		
		this.findViewById(R.id.toProduct).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toProduct();
			}
		});
		
		this.findViewById(R.id.joinAction).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toAction();
			}
		});
	}
	
	/**
	 * The join button leads to HeadChooseActivity, and this screen is closed so it is not left on
	 * the back stack.
	 */
	private void toAction(){
		Intent intent = new Intent();
		intent.setClass(this, HeadChooseActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void toProduct(){
		Intent intent = new Intent();
		intent.setClass(this, ProductActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void toHome(){
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}
	
	

}
