/*
 * Keeps one IjkMediaPlayer per video path behind a SurfaceView. It also handles a start that
 * arrives before preparation ends. setVideoPath drops any earlier player, builds a new one wired
 * to the stored listeners and this view's holder, and prepares it asynchronously. start and the
 * prepared callback share the two flags, so whichever of them comes second begins playback.
 * Listeners sit in fields, so ones set before any path still reach players created later.
 */
package com.zalvitra.cordova.plugin.ijkplayer.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

// --------------------------------------------------------------------------------------------------------------------
/** The video surface, with an IjkMediaPlayer for the path; it starts once prepared, if start was called. */
public class IjkVideoView extends SurfaceView {
	private IjkMediaPlayer _player = null;
	private boolean _bPrepared = false;
	private boolean _bStartWanted = false;
	private IMediaPlayer.OnErrorListener _onErrorListener = null;
	private IMediaPlayer.OnInfoListener _onInfoListener = null;

	public IjkVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void
	setVideoPath(String sPath) {
		// Passing false keeps _bStartWanted, so a start requested before a new path still plays
		// the new stream once it is prepared.
		release(false);
		_player = new IjkMediaPlayer();
		_player.setOnErrorListener(_onErrorListener);
		_player.setOnInfoListener(_onInfoListener);
		_player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
				_bPrepared = true;
				if (_bStartWanted)
					mp.start();
			}
		});
		_player.setDisplay(getHolder());
		_player.setDataSource(sPath);
		_player.prepareAsync();
	}

	public void
	setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
		_onErrorListener = listener;
		if (_player != null)
			_player.setOnErrorListener(listener);
	}

	public void
	setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
		_onInfoListener = listener;
		if (_player != null)
			_player.setOnInfoListener(listener);
	}

	public void
	start() {
		_bStartWanted = true;
		// release resets _bPrepared whenever it drops the player, so this flag does not stay true
		// for a player that is gone.
		if (_bPrepared)
			_player.start();
	}

	public void
	stopPlayback() {
		release(true);
	}

	public void
	release(boolean bClearTargetState) {
		if (_player != null) {
			_player.release();
			_player = null;
		}
		_bPrepared = false;
		// Only stopPlayback clears the start wish; setVideoPath's release keeps it, which is the
		// sole difference between the two modes.
		if (bClearTargetState)
			_bStartWanted = false;
	}
}
