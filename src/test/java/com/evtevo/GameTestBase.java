package com.evtevo;

import static org.junit.Assert.assertTrue;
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
import android.widget.TextView;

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

	/** Starts with the given client at door 0, the given level and prefs, and taps the door. */
	protected Client visit(String client, int level, Object... keysAndValues) {
		SharedPreferences.Editor e = prefs().edit().putString("client_0", client)
				.putInt("level", level).putInt("app_runs", 1);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object v = keysAndValues[i + 1];
			if (v instanceof Integer)
				e.putInt((String) keysAndValues[i], (Integer) v);
			else if (v instanceof Boolean)
				e.putBoolean((String) keysAndValues[i], (Boolean) v);
			else
				e.putString((String) keysAndValues[i], (String) v);
		}
		e.commit();
		startGame();
		tap(R.id.door_photo_0);
		assertTrue(Game.clientDialog.isShowing());
		return Game.clientDialog;
	}

	/** Lets the game clock run until a client knocks; returns his door photo, or null. */
	protected View waitForClient() {
		for (int i = 0; i < 40; i++) {
			idle(10000);
			for (int id : new int[] { R.id.door_photo_0, R.id.door_photo_1, R.id.door_photo_2 })
				if (game.findViewById(id).getTag() != null)
					return game.findViewById(id);
		}
		return null;
	}

	protected static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	protected static String text(View parent, int id) {
		return text(parent.findViewById(id));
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
