/*
 * Plays a stream in a full-screen activity built on IjkVideoView. onCreate reads the URL and
 * dialog texts from the intent, shows a spinning progress dialog and starts the player. The info
 * listener closes the dialog when the first video frame renders. The error listener closes it and
 * shows an alert whose button finishes the activity. onStop releases the player and finishes, so
 * leaving the screen ends playback rather than pausing it.
 */
package com.zalvitra.cordova.plugin.ijkplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.zalvitra.cordova.plugin.ijkplayer.widget.media.IjkVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

// --------------------------------------------------------------------------------------------------------------------
public class ijkplayerActivity extends Activity {
	private static final String TAG_LOG = "[ijkplayerActivity][_LOG_]";

	// ----------------------------------------------------------------------------------------------------------------
	private String _sLoadingText = "Streaming Loading";
	/**
	 * These defaults hold only when the intent has no extras, and in that case onCreate finishes
	 * at once; otherwise all three are replaced, with null for any missing key.
	 */
	private String _sErrorText = "Streaming Error";
	private String _sOkText = "Ok";

	/**
	 * Set in _startPlayer and reset to null in _terminatePlayer; it also stays null if the layout
	 * has no video_view.
	 */
	private IjkVideoView _ijkVideoView = null;
	private ProgressDialog _loadingDialog = null;

	// ----------------------------------------------------------------------------------------------------------------
	private IMediaPlayer.OnErrorListener _playerErrorListener = new IMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(IMediaPlayer mp, int iFwError, int iImplError) {
			Log.v(TAG_LOG, "video onError: " + iFwError + ", " + iImplError);

			AlertDialog.Builder dialog = new AlertDialog.Builder(ijkplayerActivity.this);
			// The message appends both codes, e.g. codes 1 and -110 give "Streaming Error (1,
			// -110)".
			dialog.setMessage(_sErrorText + " (" + iFwError + ", " + iImplError + ")");
			dialog.setPositiveButton(_sOkText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ijkplayerActivity.this.finish();
				}
			});

			// The spinner is dismissed first so the alert is not left under it.
			_closeLoading();
			dialog.show();

			// Returning true tells the player the error has been handled.
			return true;
		}
	};

	// ----------------------------------------------------------------------------------------------------------------
	private IMediaPlayer.OnInfoListener _playerInfoListener = new IMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(IMediaPlayer mp, int iWhat, int iExtra) {
			Log.v(TAG_LOG, "video onInfo: " + iWhat + ", " + iExtra);

			// Only the rendering-start event closes the dialog; every other info code is just
			// logged.
			if (iWhat == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
				_closeLoading();
			return true;
		}
	};

	// ----------------------------------------------------------------------------------------------------------------
	private void
	_startPlayer(String sUrl) {
		Log.v(TAG_LOG, "_startPlayer: " + sUrl);
		// The layout and view ids are looked up by name in the app's package at runtime, so no
		// generated R class is referenced.
		setContentView(getResources().getIdentifier("activity_ijkplayer", "layout", getPackageName()));

		IjkMediaPlayer.loadLibrariesOnce(null);
		// Paired with native_profileEnd in _terminatePlayer.
		IjkMediaPlayer.native_profileBegin("libijkplayer.so");

		_ijkVideoView = findViewById(getResources().getIdentifier("video_view", "id", getPackageName()));
		// Without the view nothing plays, and the loading dialog stays up until onStop.
		if (_ijkVideoView != null) {
			_ijkVideoView.setVideoPath(sUrl);
			_ijkVideoView.setOnErrorListener(_playerErrorListener);
			_ijkVideoView.setOnInfoListener(_playerInfoListener);
			_ijkVideoView.start();
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	private void
	_terminatePlayer() {
		Log.v(TAG_LOG, "_terminatePlayer");
		// The guard makes a repeated call skip the view teardown.
		if (_ijkVideoView != null) {
			_ijkVideoView.stopPlayback();
			_ijkVideoView.release(true);
			_ijkVideoView = null;
		}
		IjkMediaPlayer.native_profileEnd();
	}

	// ----------------------------------------------------------------------------------------------------------------
	private void
	_openLoading() {
		// Shows an indeterminate dialog with an empty title; the reference is kept so
		// _closeLoading can dismiss it.
		_loadingDialog = ProgressDialog.show(this, "", _sLoadingText, true);
	}

	// ----------------------------------------------------------------------------------------------------------------
	private void
	_closeLoading() {
		// The listeners and onStop call this, so it can run more than once.
		if (_loadingDialog != null)
			_loadingDialog.dismiss();
	}

	// ----------------------------------------------------------------------------------------------------------------
	@Override
	protected void
	onCreate(Bundle savedInstanceState) {
		Log.v(TAG_LOG, "onCreate");
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			_sLoadingText = extras.getString("S_LOADING");
			_sErrorText = extras.getString("S_ERROR");
			_sOkText = extras.getString("S_OK");
			// The dialog is opened before the player starts, so it covers the connection time.
			_openLoading();
			_startPlayer(extras.getString("S_URL"));
		} else
			finish();
	}

	// ----------------------------------------------------------------------------------------------------------------
	@Override
	protected void
	onStop() {
		Log.v(TAG_LOG, "onStop");
		super.onStop();
		// The player is released first, then the dialog, then the activity finishes.
		_terminatePlayer();
		_closeLoading();
		finish();
	}

} // end_ijkplayerActivity
