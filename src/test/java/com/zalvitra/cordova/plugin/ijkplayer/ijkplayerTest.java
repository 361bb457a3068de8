/*
 * Checks the ijkplayer plugin under Robolectric. play answers through CordovaHost, and the started
 * intent carries the URL and three texts. The screen built from that intent shows loading, shows
 * an error or finishes. The stream side is a loopback ServerSocket or an unused port, reached by
 * the IjkMediaPlayer stub over plain TCP.
 */
package com.zalvitra.cordova.plugin.ijkplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.zalvitra.cordova.plugin.CordovaHost;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ijkplayerTest {
	private final CordovaHost _host = new CordovaHost();
	private final CordovaPlugin _player = _host.load("ijkplayer");

	/**
	 * Needed only because the field initializer's load throws a checked exception, which every
	 * constructor must then declare.
	 */
	public ijkplayerTest() throws Exception {
	}

	private String _play(String sUrl) throws Exception {
		return _host.call(_player, "play", sUrl, "Loading", "Failed", "Close");
	}

	private ActivityController<ijkplayerActivity> _screen(int iPort) throws Exception {
		_play("rtsp://127.0.0.1:" + iPort + "/live");
		// Builds the screen from the very intent play started, so it gets the same extras an app
		// would.
		return Robolectric.buildActivity(ijkplayerActivity.class, shadowOf(_host.activity).getNextStartedActivity()).setup();
	}

	@Test
	public void playStartsThePlayerScreenWithUrlAndTexts() throws Exception {
		assertEquals("OK \"Start ijkplayer\"", _play("rtsp://cam/live"));
		Intent intent = shadowOf(_host.activity).getNextStartedActivity();
		assertEquals(ijkplayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("rtsp://cam/live Loading Failed Close", intent.getStringExtra("S_URL") + " " + intent.getStringExtra("S_LOADING")
				+ " " + intent.getStringExtra("S_ERROR") + " " + intent.getStringExtra("S_OK"));
	}

	@Test
	public void screenShowsLoadingUntilRenderingStarts() throws Exception {
		// A listening socket suffices: connect completes through the backlog without accept, and
		// nothing is ever sent.
		try (ServerSocket stream = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			_screen(stream.getLocalPort());
			ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
			assertEquals("Loading", shadowOf(loading).getMessage());
			// Hiding needs the posted prepared, start and rendering-start steps, which runUntil
			// drives by idling the main looper.
			assertTrue(CordovaHost.runUntil(() -> !loading.isShowing()));
		}
	}

	@Test
	public void playRefusesEmptyUrlAndWrongArgumentCount() throws Exception {
		assertEquals("ERROR \"RTSP URL Unavailable\"", _play(""));
		// Three texts instead of four make execute return false. Neither this call nor the empty
		// URL starts a screen.
		assertFalse(_host.exec(_player, "play", "rtsp://cam/live", "Loading", "Failed"));
		assertNull(shadowOf(_host.activity).getNextStartedActivity());
	}

	@Test
	public void unreachableStreamShowsErrorWhoseButtonFinishes() throws Exception {
		// freePort has no listener, so the stub's connect fails and the error listener gets (1,
		// -1004).
		ijkplayerActivity screen = _screen(CordovaHost.freePort()).get();
		assertTrue(CordovaHost.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		// The message is the error text followed by both codes, e.g. "Failed (1, -1004)".
		assertEquals("Failed (1, -1004)", shadowOf(error).getMessage());
		assertEquals("Close", error.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(CordovaHost.runUntil(screen::isFinishing));
	}

	@Test
	public void leavingTheScreenFinishesIt() throws Exception {
		ActivityController<ijkplayerActivity> screen = _screen(1);
		// The assertion follows directly with no looper run, so finishing must happen inside these
		// lifecycle calls.
		screen.pause().stop();
		assertTrue(screen.get().isFinishing());
	}
}
