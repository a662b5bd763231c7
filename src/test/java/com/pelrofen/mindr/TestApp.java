package com.pelrofen.mindr;

import android.provider.Settings;

/**
 * The app as Robolectric hosts it: a device always has an Android id, which Robolectric leaves
 * unset.
 */
public class TestApp extends App {
	@Override
	public void onCreate() {
		super.onCreate();
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
	}
}
