package com.evtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.evtevo.util.IabHelper;
import com.evtevo.util.IabResult;
import com.evtevo.util.Purchase;

/** The comics, the lap dance and the warp, each opened the way the game opens it. */
public class ScreensTest extends GameTestBase {

	/** Billing that pays: the purchase succeeds and is consumed a moment later. */
	static class PaidHelper extends IabHelper {
		PaidHelper() {
			super(null, null);
		}

		@Override
		public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
			listener.onIabPurchaseFinished(new IabResult(0, "paid"), new Purchase(sku));
		}

		@Override
		public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
			new Handler(Looper.getMainLooper()).post(() -> listener.onConsumeFinished(purchase, new IabResult(0, "consumed")));
		}
	}

	/** Starts the game (not a first run) with the visitor at door 0 and opens the client dialog. */
	private void visit(Game.Clients client, Game.Levels level) {
		visit(client.name(), level.ordinal());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	private void tapClient(int id) {
		tap(Game.clientDialog.findViewById(id));
	}

	/** Runs the activity the game started last, which must be of the given class. */
	private <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	/** Waits for a comic's back button and closes the comic with it. */
	private void closeComic(Activity comic) {
		idle(7000);
		assertEquals(View.VISIBLE, comic.findViewById(R.id.back).getVisibility());
		tap(comic.findViewById(R.id.back));
		assertTrue(comic.isFinishing());
	}

	/** Taps start and the nexts, each once its animations have shown it; the last one closes. */
	private void runIntro(Intent intent, boolean land) {
		ComixIntro intro = Robolectric.buildActivity(ComixIntro.class, intent).setup().get();
		// comix_intro_0_desk is in the portrait layout only.
		assertEquals(land, intro.findViewById(R.id.comix_intro_0_desk) == null);
		int[] steps = { R.id.start, R.id.next_0, R.id.next_1, R.id.next_2, R.id.next_3 };
		for (int i = 0; i < 4; i++) {
			assertEquals(View.INVISIBLE, intro.findViewById(steps[i + 1]).getVisibility());
			tap(intro.findViewById(steps[i]));
			idle(4000);
			assertEquals(View.VISIBLE, intro.findViewById(steps[i + 1]).getVisibility());
		}
		assertEquals(View.VISIBLE, intro.findViewById(R.id.hint_skip_intro).getVisibility());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.comix_intro_3).getVisibility());
		assertEquals(land, intro.findViewById(R.id.comix_intro_devider_2).getVisibility() == View.VISIBLE);
		tap(intro.findViewById(R.id.next_3));
		assertTrue(intro.isFinishing());
	}

	// Job 2: the first run starts the intro; it plays through in portrait.
	@Test
	public void introOnFirstRunPlaysThroughInPortrait() {
		startGame();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(ComixIntro.class.getName(), intent.getComponent().getClassName());
		runIntro(intent, false);
	}

	// Job 2: the options menu opens the intro; it plays through with the landscape layout.
	@Test
	@Config(qualifiers = "land")
	public void introFromOptionsMenuPlaysThroughInLandscape() {
		prefs().edit().putInt("app_runs", 1).commit();
		startGame();
		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(shadowOf(game).clickMenuItem(GameActivity.OPTION_MENU_ITEM_INTRO));
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(ComixIntro.class.getName(), intent.getComponent().getClassName());
		runIntro(intent, true);
	}

	// Job 16: refusing the gangsters: a punch, then the burglary takes the desk cash and weed.
	@Test
	public void refusedGangstersPunchAndBurgle() {
		prefs().edit().putInt("cash", 1000).putInt("desk_cash", 400).putInt("weed", 50).putInt("desk_weed", 20).commit();
		visit(Game.Clients.jesus_jhamal, Game.Levels.gangsters);
		Game.clientDialog.findViewById(R.id.btn_pissoff).performClick();
		assertEquals(View.VISIBLE, Game.clientDialog.findViewById(R.id.fist).getVisibility());
		assertNull(shadowOf(game).peekNextStartedActivity());
		idle(1000);
		assertEquals(View.GONE, Game.clientDialog.findViewById(R.id.fist).getVisibility());
		assertFalse(Game.clientDialog.isShowing());

		ComixBurglary comic = started(game, ComixBurglary.class);
		assertEquals("-400 cash", text(comic, R.id.bonus_cash));
		assertEquals("-20 weed", text(comic, R.id.bonus_weed));
		assertEquals(600, Game.getCash());
		assertEquals(30, Game.getWeed());
		assertEquals(0, Game.getDeskCash());
		assertEquals(0, Game.getDeskWeed());
		closeComic(comic);
	}

	// Job 16 (door branch): gangsters left standing at the door leave on the clock and burgle.
	@Test
	public void gangstersLeftAtTheDoorBurgleOnTheClock() {
		prefs().edit().putInt("client_comes", 10).putInt("cash", 500).putInt("desk_cash", 300).commit();
		prefs().edit().putInt("app_runs", 1).putString("client_0", "jesus_jhamal").putInt("level", Game.Levels.gangsters.ordinal()).commit();
		startGame();
		for (int i = 0; i < 100 && shadowOf(game).peekNextStartedActivity() == null; i++)
			idle(10000);
		assertNull(game.findViewById(R.id.door_photo_0).getTag());
		started(game, ComixBurglary.class);
		assertEquals(200, Game.getCash());
		assertEquals(0, Game.getDeskCash());
	}

	// Job 17: refusing the police: the police comic puts every pot back on its stool.
	@Test
	public void refusedPoliceClearThePots() {
		prefs().edit().putInt("state_2", 5).putInt("state_3", WeedItem.STATE_POT).commit();
		visit(Game.Clients.mr_malone, Game.Levels.police);
		tapClient(R.id.btn_pissoff);
		assertFalse(Game.clientDialog.isShowing());

		ComixPolice comic = started(game, ComixPolice.class);
		for (int i = 1; i <= 3; i++)
			assertEquals(WeedItem.STATE_STOOL, prefs().getInt("state_" + i, 0));
		assertEquals(WeedItem.STATE_NONE, prefs().getInt("state_4", 0));
		assertEquals(View.INVISIBLE, ((WeedItem) Game.weedScrollView.findViewWithTag("2")).findViewById(R.id.pot).getVisibility());
		closeComic(comic);
	}

	// Job 18: refusing the alien: the abduction comic takes the xp it shows.
	@Test
	public void refusedAlienAbducts() {
		prefs().edit().putInt("xp", 500).commit();
		visit(Game.Clients.alien, Game.Levels.alien);
		tapClient(R.id.btn_pissoff);
		assertFalse(Game.clientDialog.isShowing());

		ComixAbduction comic = started(game, ComixAbduction.class);
		String lost = text(comic, R.id.bonus_xp);
		assertTrue(lost, lost.matches("-\\d+ xp"));
		assertEquals(500 - Integer.parseInt(lost.replaceAll("\\D", "")), Game.getXP());
		closeComic(comic);
	}

	// Job 19: the alien's warp: unpaid it shows the error; paid it fills the level's xp.
	@Test
	public void warpUnpaidShowsErrorAndPaidFillsLevelXp() {
		prefs().edit().putInt("xp", 100).putInt("weed", 30).commit();
		visit(Game.Clients.alien, Game.Levels.alien);
		assertEquals(View.VISIBLE, Game.clientDialog.findViewById(R.id.btn_warp).getVisibility());
		tapClient(R.id.btn_warp);
		Warp warp = started(game, Warp.class);
		assertEquals(View.GONE, warp.findViewById(R.id.level).getVisibility());
		assertEquals("5000", text(warp, R.id.xp_max));

		tap(warp.findViewById(R.id.warp_button));
		assertTrue(Game.popupDialog.isShowing());
		assertTrue(text(Game.popupDialog.findViewById(R.id.error)).startsWith("Error purchasing"));
		assertEquals(100, Game.getXP());
		Game.popupDialog.dismiss();

		Game.cashDialog.helper = new PaidHelper();
		warp.findViewById(R.id.warp_button).performClick();
		assertEquals(View.VISIBLE, warp.findViewById(R.id.warp_processing).getVisibility());
		idle(7000);
		assertEquals(View.GONE, warp.findViewById(R.id.warp_processing).getVisibility());
		assertEquals(5000, Game.getXP());
		assertEquals("5000", text(warp, R.id.xp_value));
		assertFalse(Game.clientDialog.isShowing());
	}


	// Job 20: Jane's lap dance: fourteen tips through both stages for xp and the lapdance task.
	@Test
	public void lapDanceThroughBothStages() {
		prefs().edit().putInt("cash", 5000).putInt("desk_cash", 5000).putString("current_task1", "lapdance").commit();
		visit(Game.Clients.jane, Game.Levels.jane);
		tapClient(R.id.btn_lapdance);
		LapDance dance = started(game, LapDance.class);
		assertEquals(View.VISIBLE, dance.findViewById(R.id.hint_lapdance).getVisibility());
		int[] tips = { 10, 10, 10, 50, 100, 200, 300, 500, 100, 200, 300, 400, 500, 1000 };
		int cash = 5000;
		for (int i = 0; i < tips.length; i++) {
			assertEquals("tip " + i, View.VISIBLE, dance.findViewById(R.id.dollar1).getVisibility());
			tap(dance.findViewById(R.id.dollar1));
			cash -= tips[i];
			assertEquals(cash, Game.getCash());
			if (i == 7)
				assertEquals(10, Game.getXP());
			idle(2500);
		}
		assertEquals(1320, Game.getCash());
		assertEquals(1320, Game.getDeskCash());
		assertEquals(10 + 20 + 500, Game.getXP());
		assertTrue(prefs().getBoolean("task_lapdance", false));
		assertFalse(prefs().getBoolean("tutorial_lapdance", true));
		assertEquals(View.GONE, dance.findViewById(R.id.dollar1).getVisibility());
		assertEquals(View.GONE, dance.findViewById(R.id.meter_holder).getVisibility());
		tap(dance.findViewById(R.id.btn_back));
		assertTrue(dance.isFinishing());
	}

	// Job 20: the lap dance goes on where it was after a pause and after a rotation.
	@Test
	public void lapDanceGoesOnThroughAPauseAndARotation() {
		prefs().edit().putInt("cash", 5000).putInt("desk_cash", 5000).commit();
		visit(Game.Clients.jane, Game.Levels.jane);
		tapClient(R.id.btn_lapdance);
		ActivityController<LapDance> dance = Robolectric.buildActivity(LapDance.class, shadowOf(game).getNextStartedActivity()).setup();
		for (int i = 0; i < 3; i++) {
			tap(dance.get().findViewById(R.id.dollar1));
			idle(2500);
		}
		dance.pause().resume();
		assertEquals("Tip 50 cash", text(dance.get(), R.id.tip));
		tap(dance.get().findViewById(R.id.dollar1));
		assertEquals(5000 - 30 - 50, Game.getCash());
		idle(2500);

		Configuration land = new Configuration(dance.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		dance.configurationChange(land);
		assertEquals("Tip 100 cash", text(dance.get(), R.id.tip));
		tap(dance.get().findViewById(R.id.dollar1));
		assertEquals(5000 - 30 - 50 - 100, Game.getCash());
		assertEquals("-100 cash", text(dance.get(), R.id.bonus_cash));
		tap(dance.get().findViewById(R.id.btn_back));
		assertTrue(dance.get().isFinishing());
	}

	// Job 20: a tip above the cash opens the cash dialog and takes nothing.
	@Test
	public void lapDanceCashShortOpensCashDialog() {
		prefs().edit().putInt("cash", 5).putInt("desk_cash", 5).commit();
		visit(Game.Clients.jane, Game.Levels.jane);
		tapClient(R.id.btn_lapdance);
		LapDance dance = started(game, LapDance.class);
		tap(dance.findViewById(R.id.dollar1));
		assertTrue(ShadowDialog.getLatestDialog() instanceof Cash);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(5, Game.getCash());
		assertEquals(0, Game.getXP());
	}
}
