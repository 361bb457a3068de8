/*
 * Plays the remote device for tests. It is a loopback ServerSocket on a random port, registered
 * under the iotc.<UID> property that the tunnel stub reads. It echoes each connection on its own
 * thread, and close also closes every accepted connection.
 */
package com.zalvitra.cordova.plugin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The device (camera) stand-in: listens on loopback, where it points the UID's setting, and echoes; close drops all. */
public class LoopbackDevice extends ServerSocket {
	private final List<Socket> _connections = new CopyOnWriteArrayList<>();

	public LoopbackDevice(String sUid) throws IOException {
		super(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("iotc." + sUid, "127.0.0.1:" + getLocalPort());
		new Thread(() -> {
			try {
				while (true) {
					Socket connection = accept();
					_connections.add(connection);
					// A connection accepted while close runs may miss close's loop, so it is
					// closed here.
					if (isClosed())
						connection.close();
					new Thread(() -> {
						try {
							connection.getInputStream().transferTo(connection.getOutputStream());
						} catch (IOException e) {
						}
					}).start();
				}
			} catch (IOException e) {
			}
		}).start();
	}

	@Override
	public void close() throws IOException {
		super.close();
		for (Socket connection : _connections)
			connection.close();
	}
}
