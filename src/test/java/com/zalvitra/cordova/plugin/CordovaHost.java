package com.zalvitra.cordova.plugin;

import android.app.Activity;
import android.os.Looper;
import android.util.Xml;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Cordova's part: loads the class that plugin.xml registers for a service, initializes it with Cordova's
 * CordovaInterfaceImpl, calls execute as cordova.exec does and collects each callback's "STATUS message[ keep]".
 */
public class CordovaHost {
	public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final CordovaInterfaceImpl _cordova = new CordovaInterfaceImpl(activity);
	private final BlockingQueue<String> _results = new LinkedBlockingQueue<>();

	public CordovaPlugin load(String sService) throws Exception {
		ConfigXmlParser config = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(new FileReader("plugin.xml"));
		config.parse(xml);
		for (PluginEntry entry : config.getPluginEntries()) {
			if (entry.service.equals(sService)) {
				CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getConstructor().newInstance();
				plugin.privateInitialize(sService, _cordova, null, null);
				return plugin;
			}
		}
		return null;
	}

	public boolean exec(CordovaPlugin plugin, String sAction, Object... args) throws Exception {
		return plugin.execute(sAction, new JSONArray(args), new CallbackContext(sAction, null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				_results.add(PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage() + (result.getKeepCallback() ? " keep" : ""));
			}
		});
	}

	public String next() throws InterruptedException {
		return _results.poll(10, TimeUnit.SECONDS);
	}

	/** INVALID_ACTION when execute returns false, as Cordova answers then. */
	public String call(CordovaPlugin plugin, String sAction, Object... args) throws Exception {
		return exec(plugin, sAction, args) ? next() : "INVALID_ACTION";
	}

	/** Runs the main looper, as Android does, until the condition holds (ten seconds at most). */
	public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	/** A local port that nothing listens on. */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
