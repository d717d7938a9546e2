/*
 * Provides two device identifiers: the system ANDROID_ID and a random UUID kept in a static field
 * and saved in the default SharedPreferences under "PREF_UNIQUE_ID". getUniqueId loads the saved
 * UUID or creates one when there is none, while generateUniqueId always replaces it. Both methods
 * lock on the class and share the same field and key.
 */
package com.dormedex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

public class DeviceIds {

	private static String uniqueId;

	// Always creates and stores a fresh id, replacing any previous one.
	public static synchronized String generateUniqueId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		uniqueId = UUID.randomUUID().toString();
		prefs.edit().putString("PREF_UNIQUE_ID", uniqueId).commit();
		return uniqueId;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public synchronized static String getUniqueId(Context context) {
		// The preferences are read only while the field is empty, so later calls in the process
		// return the cached value.
		if (uniqueId == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			uniqueId = prefs.getString("PREF_UNIQUE_ID", null);
			if (uniqueId == null) {
				uniqueId = UUID.randomUUID().toString();
				// commit writes synchronously, so the id is saved before it is returned.
				prefs.edit().putString("PREF_UNIQUE_ID", uniqueId).commit();
			}
		}
		return uniqueId;
	}
}
