package com.zalvitra.cordova.plugin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The device (camera) stand-in: listens on loopback, where it points the UID's setting, and echoes. */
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

	/** Ends every connection, as a device that drops the session does. */
	public void drop() throws IOException {
		for (Socket connection : _connections)
			connection.close();
	}

	@Override
	public void close() throws IOException {
		super.close();
		drop();
	}
}
