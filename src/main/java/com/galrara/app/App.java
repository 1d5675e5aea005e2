/*
 * Holds the application context in a static field from onCreate on, so that code with no context
 * of its own, such as PasswordGenerator and the contacts sync, can reach preferences and
 * resources.
 */
package com.galrara.app;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps the application context for the classes that have no other.
 */
public class App extends Application {

	private static Context appContext = null;

	@Override
	public void onCreate () {
		super.onCreate ();
		appContext = getApplicationContext ();
	}

	/**
	 * Returns null until onCreate has run, so callers must not run before the application is
	 * created.
	 */
	public static Context getAppContext () {
		return appContext;
	}
}
