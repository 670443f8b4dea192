/*
 * Robolectric tests of the options menu. Each test starts the game with preset preferences, picks
 * a menu item by its GameActivity id through the shadow activity, and then checks the dialog,
 * started intent, audio stream or preference that resulted. Dialogs are found as the latest ones
 * the shadows recorded, and started intents are read from the shadow's queue.
 */
package com.evtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MenuItem;
import android.widget.SeekBar;

/** The options menu: new game, intro, donate, volume, mute and feedback. */
public class MenuTest extends GameTestBase {

	/**
	 * The 500 cash is what donateEndsUnpaid expects to survive, and its absence after a new game
	 * shows that the prefs were cleared.
	 */
	private Game start() {
		prefs().edit().putInt("app_runs", 1).putInt("cash", 500).commit();
		return startGame();
	}

	/**
	 * Clicks through the shadow, then idles briefly so that posted work runs.
	 */
	private void menu(int id) {
		shadowOf(game).clickMenuItem(id);
		idle(50);
	}

	@Test
	public void newGameClearsAndRelaunches() {
		// Seeded water gives slot 1 a plant that keeps growing; the end of this test watches that
		// plant's timer.
		prefs().edit().putInt("water_1", 10).commit();
		start();
		menu(GameActivity.OPTION_MENU_ITEM_NEW_GAME);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming clears the prefs and relaunches Game with FLAG_ACTIVITY_CLEAR_TOP.
		tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(prefs().contains("cash"));
		Intent relaunch = shadowOf(game).getNextStartedActivity();
		assertEquals(Game.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The old game goes, and its growing plant no longer writes into the new game.
		controller.pause().stop().destroy();
		// Five seconds give any timer of the destroyed game time to fire; state_1 must stay
		// absent.
		idle(5000);
		assertFalse(prefs().contains("state_1"));
	}

	@Test
	public void introStartsTheComic() {
		start();
		menu(GameActivity.OPTION_MENU_ITEM_INTRO);
		assertEquals(ComixIntro.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void donateEndsUnpaid() {
		start();
		menu(GameActivity.OPTION_MENU_ITEM_DONATE);
		AlertDialog donate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// There are three donation choices; the first ends in an error popup here, and cash stays
		// at 500.
		assertEquals(3, donate.getListView().getAdapter().getCount());
		shadowOf(donate).clickOnItem(0);
		idle(50);
		assertTrue(Game.popupDialog.isShowing());
		assertTrue(text(Game.popupDialog.findViewById(R.id.error)).startsWith("Error purchasing"));
		assertEquals(500, Game.getCash());
	}

	@Test
	public void volumePopupSetsTheMusicVolume() {
		start();
		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		// The stream volume is set before the popup opens so that the bar's starting progress can
		// be checked against it; moving the bar to 5 writes straight through to the stream.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		menu(GameActivity.OPTION_MENU_ITEM_VOLUME);
		Dialog popup = ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) popup.findViewById(R.id.sound_volume);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		assertEquals(2, bar.getProgress());
		bar.setProgress(5);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void muteFlipsTheTitleAndTheSound() {
		start();
		((AudioManager) game.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// The menu is built on a RoboMenu and handled directly, so the same MenuItem can be held
		// and its title read after each toggle.
		RoboMenu options = new RoboMenu(game);
		game.onCreateOptionsMenu(options);
		MenuItem mute = options.findItem(GameActivity.OPTION_MENU_ITEM_MUTE);
		assertEquals(game.getString(R.string.mute_off), mute.getTitle().toString());
		assertTrue(Game.soundManager.getVolume() > 0);

		// Muting stores mute, sets the sound manager's volume to 0 and flips the title; a second
		// toggle reverses both the title and the volume.
		game.onOptionsItemSelected(mute);
		assertEquals(game.getString(R.string.mute_on), mute.getTitle().toString());
		assertTrue(prefs().getBoolean("mute", false));
		assertEquals(0f, Game.soundManager.getVolume(), 0f);

		game.onOptionsItemSelected(mute);
		assertEquals(game.getString(R.string.mute_off), mute.getTitle().toString());
		assertTrue(Game.soundManager.getVolume() > 0);
	}

	@Test
	public void feedbackOpensAMail() {
		start();
		menu(GameActivity.OPTION_MENU_ITEM_FEEDBACK);
		// Feedback starts a chooser that wraps a mail intent of type message/rfc822 with one
		// recipient and a subject ending in the feedback string.
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(game.getString(R.string.feedback)));
	}
}
