package com.Talvotix.djsaranghae.treasure;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    @Test
    public void theLauncherOpensTheScreenAndPlaysTheTrack() {
        Uri uri = Uri.parse("file:///sdcard/Music/song.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()),
                new ShadowMediaPlayer.MediaInfo(215000, 0));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Intent intent = launcher.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name)
                .setData(uri);

        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class, intent).setup().get();

        assertEquals("song.mp3", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Playing 00:00 / 03:35", ((TextView) activity.findViewById(R.id.state)).getText().toString());
    }
}
