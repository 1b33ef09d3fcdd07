/*
 * Stores, reads and removes string values in one private SharedPreferences file opened from the
 * application context, using a single editor held across calls.
 */
package com.lorvimex.androidplugin.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

public class SharedPref extends ContextWrapper
{ //used for cache or store app data on phone
	SharedPreferences pref = null;
	SharedPreferences.Editor editor = null;

	public SharedPref(Context base) 
	{
		super(base);

		pref = getApplicationContext().getSharedPreferences("AUP_Andriod_Sensor_Pref", Context.MODE_PRIVATE);
		editor = pref.edit();
	}

	public void saveString(String key, String value)
	{
		editor.putString(key, value);
		// commit writes synchronously before returning, so a later getSaveString sees the value.
		editor.commit();
	}

	public String getSaveString(String key)
	{
		// Returns null when the key was never saved or has been deleted.
		return pref.getString(key, null);
	}

	public void deleteSaveString(String key)
	{
		editor.remove(key);
		editor.commit();
	}

	public void deleteAll()
	{
		editor.clear();
		editor.commit();
	}
}
