/*
 * Plays the game's audio. Short effects go through a SoundPool keyed by raw resource id. One
 * MediaPlayer plays a single track whose id and position are written to preferences by release()
 * and restored by load(). A second MediaPlayer loops its own track. Every volume comes from the
 * music stream level unless the "mute" preference is set. load() must run before play().
 */
package com.evtevo;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public class SoundManager {

	/**
	 * Up to five pool streams at once, on the music stream.
	 */
	SoundPool soundPool;
	/**
	 * Maps R.raw ids to pool sound ids; play() looks ids up here, so only sounds loaded in load()
	 * can play.
	 */
	HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();
	
	Context context;
	/**
	 * Raw id of the current track, or 0 when none; isPlaying() and release() read it.
	 */
	int vinylPlaying;
	MediaPlayer player;
	MediaPlayer playerLooped;
	
	public SoundManager(Context theContext) {
		context = theContext;
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	}
	
	public void load() {
		// SoundPool loads asynchronously, so a sound played right after load() may not be ready.
		soundIds.put(R.raw.abduction, soundPool.load(context, R.raw.abduction, 0));
		soundIds.put(R.raw.alien, soundPool.load(context, R.raw.alien, 0));
		soundIds.put(R.raw.bell, soundPool.load(context, R.raw.bell, 0));
		soundIds.put(R.raw.bong, soundPool.load(context, R.raw.bong, 0));
		soundIds.put(R.raw.bonus, soundPool.load(context, R.raw.bonus, 0));
		soundIds.put(R.raw.burglary, soundPool.load(context, R.raw.burglary, 0));
		soundIds.put(R.raw.chalk, soundPool.load(context, R.raw.chalk, 0));
		soundIds.put(R.raw.charcoal, soundPool.load(context, R.raw.charcoal, 0));
		soundIds.put(R.raw.cut, soundPool.load(context, R.raw.cut, 0));
		soundIds.put(R.raw.door_close, soundPool.load(context, R.raw.door_close, 0));
		soundIds.put(R.raw.door_open, soundPool.load(context, R.raw.door_open, 0));
		soundIds.put(R.raw.earn, soundPool.load(context, R.raw.earn, 0));
		soundIds.put(R.raw.fail, soundPool.load(context, R.raw.fail, 0));
		soundIds.put(R.raw.fertilize, soundPool.load(context, R.raw.fertilize, 0));
		soundIds.put(R.raw.knock_alien, soundPool.load(context, R.raw.knock_alien, 0));
		soundIds.put(R.raw.knock_hard_1, soundPool.load(context, R.raw.knock_hard_1, 0));
		soundIds.put(R.raw.knock_hard_2, soundPool.load(context, R.raw.knock_hard_2, 0));
		soundIds.put(R.raw.knock_medium, soundPool.load(context, R.raw.knock_medium, 0));
		soundIds.put(R.raw.knock_soft, soundPool.load(context, R.raw.knock_soft, 0));
		soundIds.put(R.raw.level_complete, soundPool.load(context, R.raw.level_complete, 0));
		soundIds.put(R.raw.lighter, soundPool.load(context, R.raw.lighter, 0));
		soundIds.put(R.raw.magic, soundPool.load(context, R.raw.magic, 0));
		soundIds.put(R.raw.ohyes, soundPool.load(context, R.raw.ohyes, 0));
		soundIds.put(R.raw.oooh, soundPool.load(context, R.raw.oooh, 0));
		soundIds.put(R.raw.pay, soundPool.load(context, R.raw.pay, 0));
		soundIds.put(R.raw.police, soundPool.load(context, R.raw.police, 0));
		soundIds.put(R.raw.popup, soundPool.load(context, R.raw.popup, 0));
		soundIds.put(R.raw.punch, soundPool.load(context, R.raw.punch, 0));
		soundIds.put(R.raw.safe_close, soundPool.load(context, R.raw.safe_close, 0));
		soundIds.put(R.raw.safe_open, soundPool.load(context, R.raw.safe_open, 0));
		soundIds.put(R.raw.scroll, soundPool.load(context, R.raw.scroll, 0));
		soundIds.put(R.raw.seeds, soundPool.load(context, R.raw.seeds, 0));
		soundIds.put(R.raw.shotgun, soundPool.load(context, R.raw.shotgun, 0));
		soundIds.put(R.raw.smoke, soundPool.load(context, R.raw.smoke, 0));
		soundIds.put(R.raw.tap, soundPool.load(context, R.raw.tap, 0));
		soundIds.put(R.raw.take, soundPool.load(context, R.raw.take, 0));
		soundIds.put(R.raw.vinyl, soundPool.load(context, R.raw.vinyl, 0));
		soundIds.put(R.raw.warp, soundPool.load(context, R.raw.warp, 0));
		soundIds.put(R.raw.watering, soundPool.load(context, R.raw.watering, 0));
		
		// A nonzero saved track restarts that track and seeks to the saved position in
		// milliseconds.
		if (Game.preferences.getInt("vinyl_playing", 0) != 0) {
			playMusic(Game.preferences.getInt("vinyl_playing", 0));
			if (player != null) {
				player.seekTo(Game.preferences.getInt("vinyl_time", 0));
			}
			Game.roomScrollView.showPlayingVinyl();
		}
	}

	public void pause() {
		try {
			// autoPause pauses every active pool stream; autoResume restarts them.
			soundPool.autoPause();

			if (player != null)
				player.pause();
		} catch(Exception e) {
			Log.e("EvteVo", e.toString());
		}
	}

	public void resume() {
		try {
			soundPool.autoResume();

			if (player != null) {
				// Volume is reapplied because the system volume or mute may have changed while
				// paused.
				player.setVolume(getVolume(), getVolume());
				player.start();
			}
		} catch(Exception e) {
			Log.e("EvteVo", e.toString());
		}
	}

	public void release() {
		if (soundPool != null) soundPool.release();
		soundPool = null;
		// The track id is stored even when 0, so the next load() skips restoring; the position is
		// saved only while a player exists.
		Game.preferences.edit().putInt("vinyl_playing", vinylPlaying).commit();
		if (player != null) {
			Game.preferences.edit().putInt("vinyl_time", player.getCurrentPosition()).commit();
			player.release();
			player = null;
		}
	}

	public void play(int soundId) {
		try {
			// Both channels at the computed volume, priority 0, no loop, normal rate.
			soundPool.play(soundIds.get(soundId), getVolume(), getVolume(), 0, 0, 1);
		} catch(Exception e) {
			Log.e("EvteVo", e.toString());
		}
	}

	/**
	 * Releases any previous track first, so only one plays; on completion the id resets to 0 and
	 * the playing indicator is hidden.
	 */
	public void playMusic(int soundId) {
		try {
			if (player != null) {
				player.release();
			}

			player = MediaPlayer.create(context, soundId);
			player.setVolume(getVolume(), getVolume());
			player.start();

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					vinylPlaying = 0;
					Game.roomScrollView.hidePlayingVinyl();
					player.release();
					player = null;
				}
			});
			vinylPlaying = soundId;
			Game.roomScrollView.showPlayingVinyl();
		} catch(Exception e) {
			Log.e("EvteVo", e.toString());
		}
	}

	/**
	 * Independent of vinylPlaying and not saved by release(), so a looped track does not survive
	 * release and load.
	 */
	public void playMusicLooped(int soundId) {
		try {
			if (playerLooped != null) {
				playerLooped.release();
			}

			playerLooped = MediaPlayer.create(context, soundId);
			playerLooped.setVolume(getVolume(), getVolume());
			playerLooped.setLooping(true);
			playerLooped.start();

		} catch(Exception e) {
			Log.e("EvteVo", e.toString());
		}
	}

	public void stopMusicLooped() {
		if (playerLooped != null) {
			playerLooped.stop();
			playerLooped.release();
			playerLooped = null;
		}
	}

	public boolean isPlaying() {
		return vinylPlaying != 0;
	}

	public void updateVolume() {
		if (player != null) {
			player.setVolume(getVolume(), getVolume());
		}
		if (playerLooped != null) {
			playerLooped.setVolume(getVolume(), getVolume());
		}
	}

	float getVolume() {
		final AudioManager audioManager =
			(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		final float maxVolume =
			audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		final float currentVolume =
			audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Fraction of the music stream's maximum, e.g. level 5 of 15 gives 0.33; "mute" forces 0.
		return Game.preferences.getBoolean("mute", false) ? 0 : currentVolume / maxVolume;
	}
}
