package com.Talvotix.djsaranghae.treasure;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the info dialog.
 */
final class AudioplayerActivity$19 implements Runnable {
	final /* synthetic */ AudioplayerActivity this$0;
	
	AudioplayerActivity$19(AudioplayerActivity activity) {
		this.this$0 = activity;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, 
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
