/*
 * Stand-in for ijkplayer's IjkMediaPlayer, a native FFmpeg player that no registry serves. It decodes and renders
 * nothing. prepareAsync connects to the URL's host and port (554 when none) off the main thread: connected, the
 * player is prepared and start reports info 3 (rendering started); else the error listener gets (1, -1004).
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

// --------------------------------------------------------------------------------------------------------------------
public class IjkMediaPlayer implements IMediaPlayer {
	public static final int ERROR_CONNECT = 1;
	public static final int ERROR_CONNECT_EXTRA = -1004;

	private final Handler _mainHandler = new Handler(Looper.getMainLooper());
	private final Socket _stream = new Socket();
	private String _sPath = null;
	private volatile boolean _bReleased = false;
	private OnPreparedListener _onPreparedListener = null;
	private OnInfoListener _onInfoListener = null;
	private OnErrorListener _onErrorListener = null;

	/**
	 * Empty here; the real method loads ijkplayer's native libraries.
	 */
	public static void loadLibrariesOnce(Object libLoader) {
	}

	public static void native_profileBegin(String sLibName) {
	}

	public static void native_profileEnd() {
	}

	public void setDataSource(String sPath) {
		_sPath = sPath;
	}

	/**
	 * Ignores the holder; the real player renders video onto it.
	 */
	public void setDisplay(SurfaceHolder holder) {
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		_onPreparedListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		_onInfoListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		_onErrorListener = listener;
	}

	public void prepareAsync() {
		new Thread(() -> {
			try {
				URI uri = URI.create(_sPath);
				_stream.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), 5000);
				_post(() -> _onPreparedListener.onPrepared(this));
			} catch (IOException | IllegalArgumentException e) {
				_post(() -> {
					if (_onErrorListener != null)
						_onErrorListener.onError(this, ERROR_CONNECT, ERROR_CONNECT_EXTRA);
				});
			}
		}).start();
	}

	@Override
	public void start() {
		_post(() -> {
			if (_onInfoListener != null)
				_onInfoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
		});
	}

	public void release() {
		_bReleased = true;
		try {
			_stream.close();
		} catch (IOException e) {
		}
	}

	private void _post(Runnable listenerCall) {
		_mainHandler.post(() -> {
			if (!_bReleased)
				listenerCall.run();
		});
	}
}
