package com.velsavan.marykay.Tools;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.velsavan.marykay.activity.TheApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers shared by the screens and the application.
 */
public class Tools {

	/**
	 * Darkens a button's picture while the finger is down and restores it on release or cancel.
	 * It returns false so the click still fires, and leaves alpha alone, which some screens use to
	 * hide buttons.
	 */
	public static final View.OnTouchListener addPressedEffect = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// The background is only the fallback; an ImageView's own picture takes precedence
			// whenever it has one.
			Drawable drawable = view.getBackground();
			if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
				drawable = ((ImageView) view).getDrawable();
			}
			if (drawable != null) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// mutate() gives this view its own drawable state, so the grey filter does not
					// tint other views drawn from the same resource.
					drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
					view.invalidate();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					drawable.clearColorFilter();
					view.invalidate();
					break;
				}
			}
			return false;
		}
	};

	/**
	 * Copies a bundled asset to a file path.
	 */
	public static void copyFile(String assetName, String targetPath) {
		try {
			InputStream in = TheApplication.getInstance().getAssets().open(assetName);
			OutputStream out = new FileOutputStream(targetPath);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			// Failures are only logged; the caller gets no sign that the copy did not happen.
			Log.e("Tools", "copy of " + assetName + " failed", e);
		}
	}
}
