/*
 * Walks one app session and prints each answer instead of asserting it. It loads both plugins from
 * plugin.xml and tunnels a free local port to an echoing LoopbackDevice. It then plays an RTSP URL
 * on that local port and builds the player screen from the intent the plugin started. The device
 * closes when the try block ends.
 */
package com.zalvitra.cordova.plugin;

import android.app.ProgressDialog;

import com.zalvitra.cordova.plugin.ijkplayer.ijkplayerActivity;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The start (mvn -B test -Dtest=Example): an app's calls to both plugins, the camera a LoopbackDevice. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private final CordovaHost _host = new CordovaHost();

	private void _call(CordovaPlugin plugin, String sAction, Object... args) throws Exception {
		System.out.println(plugin.getServiceName() + "." + sAction + " -> " + _host.call(plugin, sAction, args));
	}

	@Test
	public void run() throws Exception {
		CordovaPlugin tunnel = _host.load("p2pTunnel"), player = _host.load("ijkplayer");
		// The port was only free when probed; the tunnel's start binds it later.
		int iLocalPort = CordovaHost.freePort();
		try (LoopbackDevice device = new LoopbackDevice("EXAMPLE-UID")) {
			_call(tunnel, "testPlugin", "hello");
			_call(tunnel, "getApiVersion");
			// exec, not _call: onDisconnect keeps its callback and sends nothing now, so _call
			// would wait ten seconds and print null.
			System.out.println("p2pTunnel.onDisconnect -> kept: " + _host.exec(tunnel, "onDisconnect"));
			_call(tunnel, "start", "EXAMPLE-UID", iLocalPort, device.getLocalPort());
			_call(tunnel, "isConnect");
			// The URL targets the tunnel's local port, so the stub player's connect passes through
			// the tunnel to the device.
			_call(player, "play", "rtsp://127.0.0.1:" + iLocalPort + "/live", "Loading", "Stream error", "OK");
			ActivityController<ijkplayerActivity> screen = Robolectric.buildActivity(ijkplayerActivity.class,
					shadowOf(_host.activity).getNextStartedActivity()).setup();
			ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
			System.out.println("screen shows \"" + shadowOf(loading).getMessage() + "\", closed once rendering starts: "
					+ CordovaHost.runUntil(() -> !loading.isShowing()));
			// pause then stop is what leaving the screen drives; isFinishing then shows whether
			// the screen ended itself.
			screen.pause().stop();
			System.out.println("screen left, finishing: " + screen.get().isFinishing());

			_call(tunnel, "stop");
			_call(tunnel, "isConnect");
		}
	}
}
