/* Stand-in for ijkplayer's player interface (a native player that no registry serves): the listeners used here. */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
	int MEDIA_INFO_VIDEO_RENDERING_START = 3;

	void start();

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int iWhat, int iExtra);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int iWhat, int iExtra);
	}
}
