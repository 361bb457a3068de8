/*
 * Tests the p2pTunnel plugin against the TUTK stub and a LoopbackDevice registered as UID-TEST.
 * Field initializers give each test a fresh host, plugin, device and free local port. tearDown
 * stops the tunnel and closes the device, so the port and threads don't leak into the next test.
 * Answers are CordovaHost strings, with plugin error codes as bare numeric messages.
 */
package com.zalvitra.cordova.plugin.p2ptunnel;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.zalvitra.cordova.plugin.CordovaHost;
import com.zalvitra.cordova.plugin.LoopbackDevice;

import org.apache.cordova.CordovaPlugin;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class p2pTunnelTest {
	private final CordovaHost _host = new CordovaHost();
	private final CordovaPlugin _tunnel = _host.load("p2pTunnel");
	private final LoopbackDevice _device = new LoopbackDevice("UID-TEST");
	private final int _iLocalPort = CordovaHost.freePort();

	public p2pTunnelTest() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
		// Stop answers ERROR 2 when no tunnel is up; its answer is ignored so tearDown works after
		// any test.
		_host.call(_tunnel, "stop");
		_device.close();
	}

	private String _start(String sUid, int iLocalPort) throws Exception {
		return _host.call(_tunnel, "start", sUid, iLocalPort, _device.getLocalPort());
	}

	@Test
	public void testPluginEchoesTextOrAnswersItsLack() throws Exception {
		assertEquals("OK \"Test: hi\"", _host.call(_tunnel, "testPlugin", "hi"));
		assertEquals("ERROR \"No testing text\"", _host.call(_tunnel, "testPlugin"));
	}

	@Test
	public void getApiVersionAnswersTheSdkVersion() throws Exception {
		assertEquals("OK " + P2PTunnelAPIs.P2PTunnel_Version(), _host.call(_tunnel, "getApiVersion"));
	}

	@Test
	public void startMapsTheLocalPortToTheDeviceOnce() throws Exception {
		assertEquals("OK false", _host.call(_tunnel, "isConnect"));
		assertEquals("OK \"OK\"", _start("UID-TEST", _iLocalPort));
		assertEquals("OK true", _host.call(_tunnel, "isConnect"));
		// Bytes come back unchanged only if the mapping really reaches the echoing device.
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), _iLocalPort)) {
			client.getOutputStream().write("ping".getBytes());
			assertEquals("ping", new String(client.getInputStream().readNBytes(4)));
		}
		// A second start while up answers ERROR 1 instead of mapping the port again.
		assertEquals("ERROR 1", _start("UID-TEST", _iLocalPort));
	}

	@Test
	public void stopClosesTheLocalPortAndAnswersTwoWhenDown() throws Exception {
		_start("UID-TEST", _iLocalPort);
		assertEquals("OK \"OK\"", _host.call(_tunnel, "stop"));
		assertEquals("OK false", _host.call(_tunnel, "isConnect"));
		assertEquals("ERROR 2", _host.call(_tunnel, "stop"));
		// ConnectException proves stop released the listening socket on the local port.
		assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), _iLocalPort));
	}

	@Test
	public void onDisconnectIsCalledWhenTheDeviceDropsTheSession() throws Exception {
		// exec, not call: the kept callback answers nothing yet; next later reads its result with
		// the keep flag.
		assertTrue(_host.exec(_tunnel, "onDisconnect"));
		_start("UID-TEST", _iLocalPort);
		// Closing the device ends the session socket, which the stub's watcher reports to the
		// callback.
		_device.close();
		assertEquals("OK \"OK\" keep", _host.next());
	}

	@Test
	public void unknownActionIsNotHandled() throws Exception {
		assertFalse(_host.exec(_tunnel, "reboot"));
	}

	@Test
	public void failedStartAnswersNegativeCodeAndLaterStartBeginsAfresh() throws Exception {
		// UID-NOWHERE has no iotc property, so the stub answers ERROR_NO_SETTING.
		assertEquals("ERROR " + P2PTunnelAPIs.ERROR_NO_SETTING, _start("UID-NOWHERE", _iLocalPort));
		assertEquals("OK false", _host.call(_tunnel, "isConnect"));
		// Holding the port makes mapping fail even though the device answers.
		try (ServerSocket taken = new ServerSocket(_iLocalPort, 50, InetAddress.getLoopbackAddress())) {
			assertEquals("ERROR " + P2PTunnelAPIs.ERROR_LOCAL_PORT, _start("UID-TEST", _iLocalPort));
		}
		// Succeeding after two failures shows a failed start leaves nothing that blocks the next.
		assertEquals("OK \"OK\"", _start("UID-TEST", _iLocalPort));
	}
}
