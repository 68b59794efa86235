/*
 * Stores the running Application in a static field set in onCreate, so other code can reach shared
 * preferences without a Context. It also reports whether this is the app's first launch.
 */
package ro.jaldatro.series.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class SeriesApplication extends Application {
	private static final String PREFS_FIRST_LAUNCH = "first_launch";

	private static final String APP_PREFS_NAME = "series_app_prefs";

	private static SeriesApplication INSTANCE;

	@Override
	public void onCreate() {
		super.onCreate();
		INSTANCE = this;
	}

	public static SeriesApplication instance() {
		return INSTANCE;
	}

	/**
	 * Reads the flag with a default of true, then writes false before returning. Only the first
	 * call ever returns true, and every later call, even in the same run, gets false.
	 */
	public boolean isFirstLaunch() {
		SharedPreferences settings = instance().getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
		boolean firstLaunch = settings.getBoolean(PREFS_FIRST_LAUNCH, true);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFS_FIRST_LAUNCH, false);
		editor.commit();
		return firstLaunch;
	}
}
