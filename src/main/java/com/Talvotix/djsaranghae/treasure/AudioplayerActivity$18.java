package com.Talvotix.djsaranghae.treasure;

/**
 * Fallback used when no track info is available: only title and duration are filled in.
 */
final class AudioplayerActivity$18 implements Runnable {
	final /* synthetic */ AudioItem val$item;
	final /* synthetic */ AudioplayerActivity this$0;
	
	AudioplayerActivity$18(AudioplayerActivity activity,
		AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		AudioplayerActivity.resetTrackInfo(this$0);
		this$0.trackTitle 			= val$item.title;
		this$0.trackArtist		 	= "";
		this$0.trackAlbum 		= "";
		this$0.trackGenre		 	= "";
		this$0.trackComment		= "";
		this$0.trackDuration		= val$item.duration;
		AudioplayerActivity.refreshTrackInfo(this$0);
		this$0.infoReady = true;
		AudioplayerActivity.refreshPlayerState(this$0);
		this$0.showDialog(2);
	}
}
