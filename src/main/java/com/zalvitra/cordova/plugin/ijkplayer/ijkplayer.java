/*
 * Acts as the Cordova entry point for a video player: the "play" action takes four string
 * arguments (stream URL, loading text, error text, button text) and hands them as intent extras to
 * ijkplayerActivity, which does the actual playback. The JavaScript success callback fires as soon
 * as the launch is requested, so it never reports how playback went.
 */
package com.zalvitra.cordova.plugin.ijkplayer;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

// --------------------------------------------------------------------------------------------------------------------
public class ijkplayer extends CordovaPlugin {
	public static final String TAG_LOG = "[ijkplayer][_LOG_]";

	// ----------------------------------------------------------------------------------------------------------------
	private void
	_play(String sRtspUrl, String sLoading, String sError, String sOk, CallbackContext callbackContext) {
		// A null or empty URL is rejected without starting any activity.
		if (sRtspUrl == null || sRtspUrl.length() <= 0) {
			callbackContext.error("RTSP URL Unavailable");
		} else {
			callbackContext.success("Start ijkplayer");

			// These extra keys must match the ones read in ijkplayerActivity.onCreate.
			Intent intent = new Intent(cordova.getActivity().getApplicationContext(), ijkplayerActivity.class);
			intent.putExtra("S_URL", sRtspUrl);
			intent.putExtra("S_LOADING", sLoading);
			intent.putExtra("S_ERROR", sError);
			intent.putExtra("S_OK", sOk);
			cordova.startActivityForResult(this, intent, 0);
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public boolean
	execute(String sAction, JSONArray jsonArgs, CallbackContext callbackContext) throws JSONException {
		boolean bResult = false;

		Log.v(TAG_LOG, "execute: " + sAction);
		// Any other action, or any argument count other than exactly four, returns false, which
		// Cordova reports to JavaScript as an invalid action.
		if (sAction.equals("play") && jsonArgs.length() == 4) {
			_play(jsonArgs.getString(0), jsonArgs.getString(1), jsonArgs.getString(2), jsonArgs.getString(3), callbackContext);
			bResult = true;
		}
		return bResult;
	}

} // end_public_class
