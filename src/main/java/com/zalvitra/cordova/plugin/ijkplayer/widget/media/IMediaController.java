/*
 * Declares a playback-control overlay contract, like android.widget.MediaController's show, hide
 * and anchor methods, plus showOnce and timed show.
 */
package com.zalvitra.cordova.plugin.ijkplayer.widget.media;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {
	public void
	hide();

	public boolean
	isShowing();

	public void
	setAnchorView(View view);

	public void
	setEnabled(boolean enabled);

	public void
	setMediaPlayer(MediaController.MediaPlayerControl player);

	public void
	show();

	public void
	show(int iTimeout);

	public void
	showOnce(View view);
}
