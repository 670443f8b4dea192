package com.evtevo;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

/** Starts the game the way the launcher does and drives it as a player would. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

	protected ActivityController<Game> controller;
	protected Game game;

	/** Each test starts like a new process: the game's static state as a fresh start leaves it. */
	@Before
	public void freshProcess() {
		Client.isShowing = false;
		Shop.isShowing = false;
		Game.lastClient = null;
		RoomScrollView.SAFE_OPENED = false;
	}

	/** Opens the activity the manifest names as MAIN/LAUNCHER, as Android does. */
	@SuppressWarnings("unchecked")
	protected Game startGame() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evtevo");
		try {
			controller = Robolectric.buildActivity((Class<Game>) Class.forName(launch.getComponent().getClassName()), launch).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		game = controller.get();
		idle(100);
		return game;
	}

	/** Lets the game clock run. */
	protected void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected void tap(View view) {
		view.performClick();
		idle(50);
	}

	protected void tap(int id) {
		tap(game.findViewById(id));
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
