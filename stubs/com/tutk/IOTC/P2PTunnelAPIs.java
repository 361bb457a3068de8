/*
 * Replacement for TUTK's native P2PTunnel SDK (no registry serves it), over plain TCP on this machine. The property
 * "iotc.<UID>" says where that device listens (host:port); a session is a TCP connection there. A port mapping
 * joins each client of 127.0.0.1:localPort to a new connection to the device's host at remotePort.
 * Own codes: -1 no setting for the UID, -2 no answer, -3 no such session, -4 can't listen on the local port.
 */
package com.tutk.IOTC;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// --------------------------------------------------------------------------------------------------------------------
public class P2PTunnelAPIs {
	public static final int ERROR_NO_SETTING = -1;
	public static final int ERROR_NO_ANSWER = -2;
	public static final int ERROR_NO_SESSION = -3;
	public static final int ERROR_LOCAL_PORT = -4;
	public static final int ERROR_REMOTE_CLOSED = -30006;

	public interface IP2PTunnelCallback {
		void onTunnelStatusChanged(int iError, int iSid);

		int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object);
	}

	private final IP2PTunnelCallback _callback;
	// Indexed by session id and by mapping index; a closed one is null.
	private final List<Socket> _sessions = new ArrayList<>();
	private final List<List<Closeable>> _mappings = new ArrayList<>();

	public P2PTunnelAPIs(IP2PTunnelCallback callback) {
		_callback = callback;
	}

	/**
	 * Fixed at 1 here, whereas the native SDK reports its own version number.
	 */
	public static int P2PTunnel_Version() {
		return 1;
	}

	/**
	 * Ignores the connection limit and reports success without setting up any native agent.
	 */
	public int P2PTunnelAgentInitialize(int iMaxConnections) {
		return 0;
	}

	public synchronized void P2PTunnelAgentDeInitialize() {
		for (int i = 0; i < _mappings.size(); i++)
			P2PTunnelAgent_StopPortMapping(i);
		for (int i = 0; i < _sessions.size(); i++)
			P2PTunnelAgent_Disconnect(i);
	}

	/**
	 * authData, its length and viError go unused here; the native SDK sends the auth data to the
	 * device and returns the device's answer through viError.
	 */
	public int P2PTunnelAgent_Connect(String sUid, byte[] authData, int iAuthDataLength, int[] viError) {
		String[] vsAddress = System.getProperty("iotc." + sUid, "").split(":");
		int iResult = ERROR_NO_SETTING;
		if (vsAddress.length == 2) {
			Socket session = new Socket();
			try {
				session.connect(new InetSocketAddress(vsAddress[0], Integer.parseInt(vsAddress[1])), 5000);
				synchronized (this) {
					iResult = _sessions.size();
					_sessions.add(session);
				}
				_watch(session, iResult);
			} catch (IOException | IllegalArgumentException e) {
				_close(session);
				iResult = ERROR_NO_ANSWER;
			}
		}
		return iResult;
	}

	public synchronized void P2PTunnelAgent_Disconnect(int iSid) {
		if (iSid < _sessions.size())
			_close(_sessions.set(iSid, null));
	}

	public int P2PTunnelAgent_PortMapping(int iSid, int iLocalPort, int iRemotePort) {
		InetAddress deviceHost;
		synchronized (this) {
			if (iSid >= _sessions.size() || _sessions.get(iSid) == null)
				return ERROR_NO_SESSION;
			deviceHost = _sessions.get(iSid).getInetAddress();
		}
		ServerSocket server;
		try {
			server = new ServerSocket(iLocalPort, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			return ERROR_LOCAL_PORT;
		}
		List<Closeable> vConnections = new CopyOnWriteArrayList<>(List.of(server));
		Thread accepter = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept(), device = new Socket();
					vConnections.add(client);
					vConnections.add(device);
					try {
						device.connect(new InetSocketAddress(deviceHost, iRemotePort), 5000);
						_pump(client, device);
						_pump(device, client);
					} catch (IOException e) {
						_close(client);
						_close(device);
					}
				}
			} catch (IOException e) {
			}
		});
		accepter.start();
		// Closing wakes accept; the port is free once its thread ends.
		vConnections.add(() -> {
			try {
				accepter.join();
			} catch (InterruptedException e) {
			}
		});
		synchronized (this) {
			_mappings.add(vConnections);
			return _mappings.size() - 1;
		}
	}

	public synchronized void P2PTunnelAgent_StopPortMapping(int iIndex) {
		List<Closeable> vConnections = iIndex < _mappings.size() ? _mappings.set(iIndex, null) : null;
		if (vConnections != null)
			vConnections.forEach(P2PTunnelAPIs::_close);
	}

	private void _watch(Socket session, int iSid) {
		new Thread(() -> {
			try {
				while (session.getInputStream().read() >= 0);
			} catch (IOException e) {
			}
			boolean bEndedByDevice;
			synchronized (this) {
				bEndedByDevice = iSid < _sessions.size() && _sessions.get(iSid) == session;
				if (bEndedByDevice)
					_sessions.set(iSid, null);
			}
			_close(session);
			if (bEndedByDevice)
				_callback.onTunnelStatusChanged(ERROR_REMOTE_CLOSED, iSid);
		}).start();
	}

	private static void _pump(Socket from, Socket to) {
		new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
			}
			_close(from);
			_close(to);
		}).start();
	}

	private static void _close(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
		}
	}
}
