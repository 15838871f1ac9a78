package com.Talvotix.djsaranghae.treasure;

/**
 * Fills the activity's track fields from the looked-up info and then shows dialog 2.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioItem val$item;
	final /* synthetic */ AudioplayerActivity this$0;
	
	AudioplayerActivity$17(AudioplayerActivity activity,
		AudioItem item)
	{
	 this.this$0 = activity;
	 this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		AudioplayerActivity.resetTrackInfo(this$0);
		this$0.trackTitle = val$item.title;
		// A null trackInfo still shows the dialog, with empty artist, album and genre. The comment
		// is always cleared.
		if (trackInfo != null) {
			this$0.trackArtist	 	= trackInfo.artist;
			this$0.trackAlbum 	= trackInfo.album;
			this$0.trackGenre 	= trackInfo.genre;
		} else {
			this$0.trackArtist	 	= "";
			this$0.trackAlbum 	= "";
			this$0.trackGenre 	= "";
		}
		this$0.trackComment	 	= "";
		this$0.trackDuration	= val$item.duration;
		AudioplayerActivity.refreshTrackInfo(this$0);
		// infoReady is set before refreshPlayerState so the refresh sees the info as ready.
		this$0.infoReady = true;
		AudioplayerActivity.refreshPlayerState(this$0);
		this$0.showDialog(2);
	}
}
