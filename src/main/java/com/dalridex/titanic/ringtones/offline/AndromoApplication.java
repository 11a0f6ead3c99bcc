package com.dalridex.titanic.ringtones.offline;

import android.app.Application;

/**
 * The app's Application, named in the manifest, reachable from code that has no context.
 */
public class AndromoApplication extends Application {
	private static AndromoApplication instance;

	public static AndromoApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
