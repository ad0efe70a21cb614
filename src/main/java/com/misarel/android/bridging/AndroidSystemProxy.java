package com.misarel.android.bridging;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * System services for the game: language, the app's preferences, the launch source and restart.
 */
public class AndroidSystemProxy {
	private static final AndroidSystemProxy instance = new AndroidSystemProxy();

	private Activity activity;
	private String appSrc;

	public static AndroidSystemProxy getInstance() {
		return instance;
	}

	private AndroidSystemProxy() {
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public SharedPreferences getSharedPreferences() {
		return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Where this launch came from: "home", or the query of the link that opened the app.
	 */
	public void setAppSrc(String appSrc) {
		this.appSrc = appSrc;
	}

	/**
	 * Schedules the launcher activity and ends the process, so the app starts over with a fresh
	 * MainApplication.
	 */
	public void restart() {
		Context context = activity.getApplicationContext();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
