/*
 * Wraps the native P2PTunnelAPIs agent so that at most one tunnel exists. start initializes the
 * agent, connects to a device by UID and maps a local port to a remote port, storing the session
 * id and mapping index. stop undoes those steps in reverse order. Both methods are synchronized,
 * so calls from the thread pool cannot interleave over this state. The object is also the native
 * library's callback receiver and forwards one status code to the registered disconnect callback.
 */
package com.zalvitra.cordova.plugin.p2ptunnel;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

// --------------------------------------------------------------------------------------------------------------------
public class p2pTunnelHdlr implements P2PTunnelAPIs.IP2PTunnelCallback {
	/**
	 * Status codes returned by start and stop; start can also return the native init result or a
	 * negative session or mapping code unchanged.
	 */
	public static final int P2PTUNNEL_HDLR_OK = 0;
	public static final int P2PTUNNEL_HDLR_IS_CONNECT = 1;
	public static final int P2PTUNNEL_HDLR_IS_NOT_CONNECT = 2;
	public static final int P2PTUNNEL_HDLR_INIT_FAIL = 3;
	public static final int P2PTUNNEL_HDLR_CONNECT_FAIL = 4;
	public static final int P2PTUNNEL_HDLR_MAPPING_FAIL = 5;

	private P2PTunnelAPIs _Api;
	private boolean _bIsConnect;
	/**
	 * Both ids stay at -1 while no tunnel is up.
	 */
	private int _iCurrentSid;
	private int _iCurrentMindex;
	private CallbackContext _cbOnDisconnect;

	public p2pTunnelHdlr() {
		_Api = null;
		_bIsConnect = false;
		_iCurrentSid = -1;
		_iCurrentMindex = -1;
		_cbOnDisconnect = null;
		// Passing this registers the handler for the native status callbacks.
		_Api = new P2PTunnelAPIs(this);
	}

	public int getApiVersion() {
		return P2PTunnelAPIs.P2PTunnel_Version();
	}

	public synchronized int start(String sIotcUid, int iLocalPort, int iRemotePort) {
		int iResult;

		// A second start while connected returns 1 without touching the agent.
		if (_bIsConnect) {
			iResult = P2PTUNNEL_HDLR_IS_CONNECT;
		} else {
			// A nonzero init result is returned as is, with nothing to undo.
			iResult = _Api.P2PTunnelAgentInitialize(1);
			if (iResult == 0) {
				int[] viError = new int[1];
				int iSessionID = _Api.P2PTunnelAgent_Connect(sIotcUid, null, 0, viError);
				// A negative session id is the native error code, returned after the agent is
				// deinitialized.
				if (iSessionID >= 0) {
					// a non-negative result is the mapping index, a negative one the error code
					iResult = _Api.P2PTunnelAgent_PortMapping(iSessionID, iLocalPort, iRemotePort);
					if (iResult >= 0) {
						_bIsConnect = true;
						_iCurrentSid = iSessionID;
						_iCurrentMindex = iResult;
						iResult = P2PTUNNEL_HDLR_OK;
					} else {
						// On mapping failure the session is closed and the agent deinitialized, so
						// the next start begins from scratch.
						_Api.P2PTunnelAgent_Disconnect(iSessionID);
						_Api.P2PTunnelAgentDeInitialize();
					}
				} else {
					_Api.P2PTunnelAgentDeInitialize();
					iResult = iSessionID;
				}
			}
		}

		return iResult;
	}

	public synchronized int stop() {
		int iResult;

		if (!_bIsConnect) {
			iResult = P2PTUNNEL_HDLR_IS_NOT_CONNECT;
		} else {
			// Teardown runs in reverse order of setup: the mapping, then the session, then the
			// agent.
			_Api.P2PTunnelAgent_StopPortMapping(_iCurrentMindex);
			_Api.P2PTunnelAgent_Disconnect(_iCurrentSid);
			_Api.P2PTunnelAgentDeInitialize();
			_bIsConnect = false;
			_iCurrentSid = -1;
			_iCurrentMindex = -1;
			iResult = P2PTUNNEL_HDLR_OK;
		}

		return iResult;
	}

	public boolean isConnect() {
		return _bIsConnect;
	}

	/**
	 * Replaces any earlier callback, so only the latest one receives notices.
	 */
	public void onDisconnect(CallbackContext cbOnDisconnect) {
		_cbOnDisconnect = cbOnDisconnect;
	}

	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public void onTunnelStatusChanged(int iError, int iSid) {
		// Only error code -30006 triggers a notice, and only once a callback is registered. The
		// session id is ignored and _bIsConnect is left set, so stop is still needed to clear the
		// state.
		if (_cbOnDisconnect != null && iError == -30006) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
			// Keeping the callback lets the same JavaScript callback fire again on later events.
			pluginResult.setKeepCallback(true);
			_cbOnDisconnect.sendPluginResult(pluginResult);
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object) {
		// Session info changes are ignored; the method always returns 0.
		return 0;
	}
}
