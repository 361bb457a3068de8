/*
 * Exposes a peer-to-peer port-mapping tunnel to JavaScript. execute dispatches six action names to
 * one p2pTunnelHdlr held in a static field, so every plugin instance shares the same tunnel state.
 * start and stop run on Cordova's thread pool and report the handler's integer status as the error
 * value. isConnect answers at once, and onDisconnect registers a callback kept open for repeated
 * notices.
 */
package com.zalvitra.cordova.plugin.p2ptunnel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

// --------------------------------------------------------------------------------------------------------------------
public class p2pTunnel extends CordovaPlugin {
	private static final String ACTION_TestPlugin = "testPlugin";
	private static final String ACTION_GetApiVersion = "getApiVersion";
	private static final String ACTION_Start = "start";
	private static final String ACTION_Stop = "stop";
	private static final String ACTION_IsConnect = "isConnect";
	private static final String ACTION_OnDisconnect = "onDisconnect";

	// ----------------------------------------------------------------------------------------------------------------
	private static p2pTunnelHdlr _hdlr = null;

	private void _init() {
		if (_hdlr == null) {
			_hdlr = new p2pTunnelHdlr();
		}
	}

	@Override
	public boolean execute(String sAction, JSONArray jsonInput, CallbackContext callbackContext) throws JSONException {
		_init();

		if (ACTION_TestPlugin.equals(sAction)) {
			try {
				// A missing first argument leads to an error callback instead of an exception out
				// of execute.
				String sText = jsonInput.getString(0);
				callbackContext.success(String.format("Test: %s", sText));
			} catch (JSONException e) {
				callbackContext.error("No testing text");
			}
			return true;
		} else if (ACTION_GetApiVersion.equals(sAction)) {
			callbackContext.success(_hdlr.getApiVersion());
			return true;
		} else if (ACTION_Start.equals(sAction)) {
			try {
				// Arguments are UID, local port and remote port; a missing or non-numeric value
				// ends in an error callback before any work is queued.
				final String sIotcUid = jsonInput.getString(0);
				final int iLocalPort = jsonInput.getInt(1);
				final int iRemotePort = jsonInput.getInt(2);

				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						int iResult = _hdlr.start(sIotcUid, iLocalPort, iRemotePort);
						// Any other code is passed to JavaScript as is, e.g. starting while
						// connected gives error(1).
						if (iResult == p2pTunnelHdlr.P2PTUNNEL_HDLR_OK)
							callbackContext.success();
						else
							callbackContext.error(iResult);
					}
				});
			} catch (JSONException e) {
				callbackContext.error(e.getMessage());
			}
			return true;
		} else if (ACTION_Stop.equals(sAction)) {
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					int iResult = _hdlr.stop();
					if (iResult == p2pTunnelHdlr.P2PTUNNEL_HDLR_OK)
						callbackContext.success();
					else
						callbackContext.error(iResult);
				}
			});
			return true;
		} else if (ACTION_IsConnect.equals(sAction)) {
			// The boolean is sent as the result payload.
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, _hdlr.isConnect());
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (ACTION_OnDisconnect.equals(sAction)) {
			// No result is sent now; the handler keeps this callback and fires it later.
			_hdlr.onDisconnect(callbackContext);
			return true;
		}

		// An unknown action returns false, which Cordova reports as an invalid action.
		return false;
	}

}
