/*
 * Builds the app-wide singletons when the process starts. It also keeps static references to the
 * application context, the foreground activity and the display, so code without a context of its
 * own can reach them. The getters only return what onCreate or the setters stored, so they yield
 * null until then.
 */
package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.cyvevex.digipass.mobile.android.views.activities.DigipassActivity;

import unnamed.AndroidGeolocationManager;
import unnamed.StorageKeyManager;
import unnamed.AssetProperties;
import unnamed.CriticalDataStore;
import unnamed.HttpRequestExecutor;
import unnamed.NotificationRegistrar;
import unnamed.OsVersionProvider;
import unnamed.ProfileLoader;
import unnamed.SecretKeyProvider;
import unnamed.SecureStorage;
import unnamed.AndroidFlowManager;

/**
 * The application: creates the managers before any activity starts and holds the context, the
 * current activity and the display for the static callers.
 */
public class DPMobileApplication extends Application {

	/**
	 * Assigned once in onCreate; the application context lives as long as the process.
	 */
	private static Context context;
	/**
	 * Changes only through setActivity, so it keeps pointing at the last activity passed in.
	 */
	private static Activity activity;
	private static Display display;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before the createInstance calls because the last four of them are handed this
		// context.
		context = getApplicationContext();
		AssetProperties.createInstance();
		AndroidFlowManager.createInstance();
		ProfileLoader.createInstance();
		StorageKeyManager.createInstance();
		OsVersionProvider.createInstance();
		SecretKeyProvider.createInstance();
		HttpRequestExecutor.createInstance();
		SecureStorage.createInstance(context);
		CriticalDataStore.createInstance(context);
		AndroidGeolocationManager.createInstance(context);
		NotificationRegistrar.createInstance(context);
	}

	public static Context getContext() {
		return context;
	}

	public static AssetManager getAssetManager() {
		// Throws NullPointerException if called before onCreate has stored the context.
		return context.getAssets();
	}

	public static void setActivity(final DigipassActivity current) {
		activity = current;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static void setDisplay(final Display current) {
		display = current;
	}

	/**
	 * The density of the display, in dots per inch.
	 */
	public static int getDensityDpi() {
		// getMetrics fills this object in place; densityDpi is read from it afterwards.
		DisplayMetrics metrics = new DisplayMetrics();
		// Needs setDisplay to have run first, or display is null and this throws.
		display.getMetrics(metrics);
		return metrics.densityDpi;
	}

	/**
	 * The two halves of the key of the legacy storage.
	 */
	public static String getKeyPrefix() {
		return "5A656E697468";
	}

	public static String getKeySuffix() {
		return "65546F6B656E";
	}
}
