/*
 * Plays one looping background track while the service runs; start requests create and start the
 * player, destroying the service stops and releases it, and binding is refused.
 */
package com.velbelor.llk;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

public class BgMusicService extends Service {
	private MediaPlayer mediaPlayer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mediaPlayer.stop();
		mediaPlayer.release();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Log.d("cgj_test", "cgj_test bgmusic_service  onStart mediaPlayer="
				+ mediaPlayer);
		// Start requests can arrive repeatedly, and reusing the existing player keeps the track
		// from being layered.
		if (null == mediaPlayer) {
			mediaPlayer = MediaPlayer.create(this, R.raw.bg_music);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		}
	}
}
