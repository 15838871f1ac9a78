package com.Talvotix.djsaranghae.treasure;

/**
 * Track-load listener tied to a single AudioItem. Successful loads are forwarded to the activity
 * together with that item.
 */
final class AudioplayerActivity$16 implements TrackLoader.TrackLoadListener {
	final /* synthetic */ AudioItem val$item;
	final /* synthetic */ AudioplayerActivity this$0;
	
	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackLoadResult result) {
		AudioplayerActivity.handleTrackLoaded(this$0, val$item, result);
	}
	
	@Override
	public final void onError(String errorMessage, int errorType) {
		// Only error types -1 and -3 record the message. Any other type is dropped.
		switch (errorType) {
		case -1: {
			this$0.lastError = errorMessage;
			break;
		}
		case -3: {
			this$0.lastError = errorMessage;
			break;
		}
		}
	}
}
