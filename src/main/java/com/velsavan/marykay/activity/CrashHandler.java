package com.velsavan.marykay.activity;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	private Context context = null;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		// Installing twice would make this handler its own default and loop on an exception.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			// The earlier handler is kept so the platform's usual crash handling still runs after
			// the log line.
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// init sets context before installing this handler, so context is set whenever this runs.
		Log.e("CrashHandler", "uncaught exception in " + thread.getName() + " of " + context.getPackageName(), ex);
		// With no earlier handler, the exception is only logged.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
