// Plain stand-in for the bridge to the game's native side, which no registry serves.
// With no native side here, each message goes to the log, where a run or a test reads it.
package com.easyndk.classes;

import org.json.JSONObject;

import android.util.Log;

public class AndroidNDKHelper {
	public static final String TAG = "AndroidNDKHelper";

	public static void SendMessageWithParameters(String methodToCall, JSONObject paramList) {
		Log.i(TAG, methodToCall + " " + paramList);
	}
}
