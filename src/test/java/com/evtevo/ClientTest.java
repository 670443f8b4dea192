/*
 * Robolectric tests drive the client dialog the way a player would. Each test seeds preferences
 * and puts a client at door 0 through visit, which starts the game and taps the door; the test
 * then taps a dialog button and advances the main looper with idle so that delayed steps run.
 * Results are read from the static dialogs Game.clientDialog, Game.popupDialog and
 * Game.blackboardDialog, from Game's weed, cash and XP getters, and from task flags in the default
 * shared preferences. The helpers here read Game.clientDialog, so they work only after visit or a
 * door tap has opened it.
 */
package com.evtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/** The client dialog opened from a door: selling, smoking, paying, trading and buying. */
public class ClientTest extends GameTestBase {

	/**
	 * Looks the id up in the dialog held in Game.clientDialog, not in the activity's own layout.
	 */
	private View view(int id) {
		return Game.clientDialog.findViewById(id);
	}

	private String text(int id) {
		return text(view(id));
	}

	/**
	 * Loads the string array named after the client and returns its entries from through to, both
	 * included, which is why the exclusive stream end is to + 1. Each entry keeps only the text
	 * before its first '|', and the bar is escaped because split takes a regex. For example,
	 * phrases("ryan", 8, 13) returns six phrases.
	 */
	private List<String> phrases(String client, int from, int to) {
		String[] items = game.getResources().getStringArray(game.getResources().getIdentifier(client, "array", game.getPackageName()));
		return Arrays.stream(items, from, to + 1).map(s -> s.split("\\|")[0]).collect(Collectors.toList());
	}

	/**
	 * Closing must clear both the dialog and the static Client.isShowing flag.
	 */
	private void assertClosed() {
		assertFalse(Game.clientDialog.isShowing());
		assertFalse(Client.isShowing);
	}

	/**
	 * Each getNextStartedActivity call removes one intent, so this loop drains the queue and fails
	 * if any intent names the given class. An intent with no component is compared as an empty
	 * name instead of throwing.
	 */
	private void assertNotStarted(Class<?> activity) {
		for (Intent i; (i = shadowOf(game).getNextStartedActivity()) != null;)
			assertNotEquals(activity.getName(), i.getComponent() == null ? "" : i.getComponent().getClassName());
	}

	@Test
	public void sellingTakesWeedAndGivesCashAndXp() {
		// At level 1 with 20 weed and 950 cash the deal offers 5 weed for 100 cash, so one sale
		// leaves 15 weed and 1050 cash and completes both the sell task and the cash task set as
		// task 2.
		visit("ryan", 1, "weed", 20, "cash", 950, "current_task1", "sell", "current_task2", "usd_1000");
		assertEquals("5 weed", text(R.id.deal_weed));
		assertEquals("100 cash", text(R.id.deal_cash));
		tap(view(R.id.btn_sell));
		assertEquals(15, Game.getWeed());
		assertEquals(1050, Game.getCash());
		assertEquals(1 + 20 + 30, Game.getXP());
		assertTrue(prefs().getBoolean("task_sell", false));
		assertTrue(prefs().getBoolean("task_usd_1000", false));
		// The dialog closes only after a delay, so the clock runs two seconds before the check.
		idle(2000);
		assertClosed();
	}

	@Test
	public void sellingWithTooLittleWeedShowsThePopup() {
		// With 4 weed the sale is refused with the not-enough-weed popup; weed, cash and the sell
		// button stay as they were, and the dialog stays open.
		visit("ryan", 0, "weed", 4, "cash", 10);
		tap(view(R.id.btn_sell));
		assertTrue(Game.popupDialog.isShowing());
		assertEquals(game.getString(R.string.not_enough_weed), text(Game.popupDialog.findViewById(R.id.ok)));
		assertEquals(4, Game.getWeed());
		assertEquals(10, Game.getCash());
		assertEquals(View.VISIBLE, view(R.id.btn_sell).getVisibility());
		assertTrue(Game.clientDialog.isShowing());
	}

	@Test
	public void aJointMakesTheClientStonedAndCheaper() {
		// Marks every client except ryan as already stoned, so ryan's joint is the one that
		// completes the joints task.
		SharedPreferences.Editor e = prefs().edit();
		for (Game.Clients c : Game.Clients.values())
			e.putBoolean(c.name(), c != Game.Clients.ryan);
		e.commit();
		visit("ryan", Game.Levels.vinyl.ordinal(), "weed", 10, "current_task1", "joints");
		// The box price is 2000 here and must drop to 1500 once the client is stoned.
		assertEquals(game.getString(R.string.buy_a_box, 2000), text(R.id.btn_buyabox));
		tap(view(R.id.btn_rollajoint));
		assertEquals(9, Game.getWeed());
		assertEquals(View.GONE, view(R.id.btn_rollajoint).getVisibility());
		assertTrue(prefs().getBoolean("ryan", false));
		assertTrue(prefs().getBoolean("task_joints", false));
		// Waits out the smoke before reading the stoned phrase, which comes from entries 8 to 13
		// of ryan's array.
		idle(1500);
		assertEquals(View.VISIBLE, view(R.id.smoke).getVisibility());
		assertEquals(game.getString(R.string.buy_a_box, 1500), text(R.id.btn_buyabox));
		assertTrue(phrases("ryan", 8, 13).contains(text(R.id.tell)));
	}

	@Test
	public void aBongGivesTheBongDealsAndCountsForTheBongTask() {
		// Same setup with bong-prefixed keys, so ryan's bong is the one that completes the
		// bong_all task.
		SharedPreferences.Editor e = prefs().edit();
		for (Game.Clients c : Game.Clients.values())
			e.putBoolean("bong" + c.name(), c != Game.Clients.ryan);
		e.commit();
		visit("ryan", Game.Levels.bong.ordinal(), "weed", 10, "bong", true, "current_task1", "bong_all");
		tap(view(R.id.btn_smokeabong));
		assertEquals(9, Game.getWeed());
		assertEquals(2 + 200, Game.getXP());
		assertTrue(prefs().getBoolean("bongryan", false));
		assertTrue(prefs().getBoolean("task_bong_all", false));
		idle(1500);
		assertEquals(game.getString(R.string.buy_a_box, 1500), text(R.id.btn_buyabox));
		// Bong phrases come from entries 14 and 15.
		assertTrue(phrases("ryan", 14, 15).contains(text(R.id.tell)));
	}

	@Test
	public void pissingOffSendsTheClientAway() {
		// Pissing off trades nothing: weed and cash stay unchanged, Game.lastClient records ryan,
		// and door 0 loses its tag.
		visit("ryan", 0, "weed", 20, "cash", 10);
		tap(view(R.id.btn_pissoff));
		assertEquals(View.GONE, view(R.id.btn_pissoff).getVisibility());
		idle(1000);
		assertClosed();
		assertEquals(Game.Clients.ryan, Game.lastClient);
		assertEquals(20, Game.getWeed());
		assertEquals(10, Game.getCash());
		assertEquals(null, game.findViewById(R.id.door_photo_0).getTag());
	}

	@Test
	public void buyingFurnitureFromAClientAndTheLevelLock() {
		// A second client at door 1 is needed for the shotgun check after the first dialog has
		// closed.
		prefs().edit().putString("client_1", "mike").commit();
		// 12000 cash less the 10000 safe leaves 2000, and the bought safe also appears in the
		// room.
		visit("lee", Game.Levels.safe.ordinal(), "cash", 12000, "current_task1", "lee");
		TextButton safe = (TextButton) view(R.id.btn_buyasafe);
		assertTrue(safe.isEnabled());
		assertEquals(game.getString(R.string.buy_a_safe, 10000), safe.getText().toString());
		tap(safe);
		assertEquals(2000, Game.getCash());
		assertTrue(prefs().getBoolean("safe", false));
		assertTrue(prefs().getBoolean("task_lee", false));
		assertEquals(View.VISIBLE, game.findViewById(R.id.safe).getVisibility());
		idle(2000);
		assertClosed();

		// Door 1 opens a fresh dialog in which the shotgun button shows but is disabled, its label
		// giving the level the shotgun requires instead of a price.
		tap(R.id.door_photo_1);
		TextButton shotgun = (TextButton) view(R.id.btn_buyashotgun);
		assertEquals(View.VISIBLE, shotgun.getVisibility());
		assertFalse(shotgun.isEnabled());
		assertEquals(game.getString(R.string.level_required, Game.Levels.shotgun.ordinal()), shotgun.getText().toString());
	}

	@Test
	public void payingTheGangsters() {
		// At this level the gangsters get no sell or shoot button; paying 900 out of 1000 leaves
		// 100.
		visit("jesus_jhamal", Game.Levels.gangsters.ordinal(), "cash", 1000, "current_task1", "gangsters");
		assertEquals(View.GONE, view(R.id.btn_sell).getVisibility());
		assertEquals(View.GONE, view(R.id.btn_shoot).getVisibility());
		assertEquals(game.getString(R.string.pay, 900), text(R.id.btn_pay));
		tap(view(R.id.btn_pay));
		assertEquals(100, Game.getCash());
		assertTrue(prefs().getBoolean("task_gangsters", false));
		idle(2000);
		assertClosed();
	}

	@Test
	public void shootingTheGangsters() {
		// With a shotgun the shoot button works, and four seconds cover the shot before the dialog
		// closes.
		visit("jesus_jhamal", Game.Levels.shotgun.ordinal(), "shotgun", true, "current_task1", "shoot");
		tap(view(R.id.btn_shoot));
		assertEquals(View.VISIBLE, view(R.id.shoot_gun).getVisibility());
		idle(4000);
		assertClosed();
		assertEquals(View.GONE, view(R.id.photo).getVisibility());
		// The bonus label is compared with the cash total after the shot, and the burglary comic
		// must not start.
		assertEquals("+" + Game.getCash() + " cash", text(R.id.bonus_cash));
		assertTrue(prefs().getBoolean("task_shoot", false));
		assertNotStarted(ComixBurglary.class);
	}

	@Test
	public void payingThePolice() {
		// The police ask 4000 here, so 5000 falls to 1000.
		visit("mr_malone", Game.Levels.police.ordinal(), "cash", 5000, "current_task1", "malone");
		assertEquals(game.getString(R.string.pay, 4000), text(R.id.btn_pay));
		tap(view(R.id.btn_pay));
		assertEquals(1000, Game.getCash());
		assertTrue(prefs().getBoolean("task_malone", false));
		idle(2000);
		assertClosed();
	}

	@Test
	public void pantiesAbsorbAPoliceRaid() {
		// Owned panties show in the room; pissing off the police uses them up, clearing both the
		// pref and the view, and the police comic does not start.
		visit("mr_malone", Game.Levels.panties.ordinal(), "panties", true, "current_task1", "use_panties");
		assertEquals(View.VISIBLE, game.findViewById(R.id.panties).getVisibility());
		tap(view(R.id.btn_pissoff));
		assertFalse(prefs().getBoolean("panties", true));
		assertEquals(View.GONE, game.findViewById(R.id.panties).getVisibility());
		assertTrue(prefs().getBoolean("task_use_panties", false));
		assertNotStarted(ComixPolice.class);
	}

	@Test
	public void tradingWeedWithTheAlien() {
		// The alien deal shows XP and no cash: all 30 weed go, and the XP total becomes 10 + 400.
		visit("alien", Game.Levels.alien.ordinal(), "weed", 30, "current_task1", "alien");
		assertEquals("10 xp", text(R.id.deal_xp));
		assertEquals(View.GONE, view(R.id.deal_cash).getVisibility());
		tap(view(R.id.btn_trade));
		assertEquals(0, Game.getWeed());
		assertEquals(10 + 400, Game.getXP());
		assertTrue(prefs().getBoolean("task_alien", false));
		idle(2000);
		assertClosed();
	}

	@Test
	public void paintingAbsorbsAnAlienVisit() {
		// An owned painting is used up the same way when the alien is sent off: the pref is
		// cleared, the view goes, and the abduction comic does not start.
		visit("alien", Game.Levels.alien.ordinal(), "painting", true);
		tap(view(R.id.btn_pissoff));
		assertFalse(prefs().getBoolean("painting", true));
		assertEquals(View.GONE, game.findViewById(R.id.painting).getVisibility());
		assertNotStarted(ComixAbduction.class);
	}

	@Test
	public void santaGivesAChristmasItem() {
		// At level 0 Santa's button turns INVISIBLE rather than GONE once tapped, and the popup
		// shows an item.
		visit("santa", 0);
		int before = stock();
		tap(view(R.id.btn_christmas));
		assertEquals(View.INVISIBLE, view(R.id.btn_christmas).getVisibility());
		assertTrue(Game.popupDialog.isShowing());
		assertEquals(game.getString(R.string.christmas_bonus), text(Game.popupDialog.findViewById(R.id.bonus)));
		assertEquals(View.VISIBLE, Game.popupDialog.findViewById(R.id.item).getVisibility());
		// The gift must raise the summed stock, whichever supply or pot it turns out to be.
		assertTrue(stock() > before);
	}

	/** Counts of watering, seeds and fertilizers plus the pots standing. */
	private int stock() {
		// Sums the SKU counts of the three shop arrays, then adds one for each slot from 1 to
		// WEED_SLOTS whose saved state is at least -1. A slot with no saved state reads the
		// default -3 and is not counted.
		int n = 0;
		for (ShopItem[] items : new ShopItem[][] { Game.WATERING, Game.SEEDS, Game.FERTILIZERS })
			for (ShopItem item : items)
				n += prefs().getInt(item.sku, 0);
		for (int i = 1; i <= Game.WEED_SLOTS; i++)
			if (prefs().getInt("state_" + i, -3) >= -1)
				n++;
		return n;
	}

	@Test
	public void theBlackboardStrikesADoneTask() {
		visit("ryan", 1, "weed", 20, "current_task1", "sell", "current_task2", "seed");
		// The sell text is saved before the sale so that the struck line on the blackboard can be
		// compared with it.
		String sell = Game.task1String;
		tap(view(R.id.btn_sell));
		TextView task1 = (TextView) Game.blackboardDialog.findViewById(R.id.task1);
		assertTrue(Game.blackboardDialog.isShowing());
		assertEquals(sell, task1.getText().toString());
		// The completed task appears struck through on the blackboard, which opens by itself.
		assertTrue((task1.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		tap(Game.blackboardDialog.findViewById(R.id.back));
		assertFalse(Game.blackboardDialog.isShowing());

		idle(2000);
		// After the delay, tapping the board on the main screen reopens the same dialog, whose
		// task 1 now holds the seed task and is no longer struck through.
		tap((View) game.findViewById(R.id.task1).getParent());
		assertTrue(Game.blackboardDialog.isShowing());
		assertTrue(task1.getText().toString().startsWith(game.getString(R.string.task_seed)));
		assertEquals(0, task1.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
	}

	@Test
	public void everyClientIsReadThroughTheDialog() {
		// At the end level every client can be tried in turn.
		prefs().edit().putInt("level", Game.Levels.end.ordinal()).putInt("weed", 100).putInt("app_runs", 1).commit();
		startGame();
		for (Game.Clients c : Game.Clients.values()) {
			String[] items = game.getResources().getStringArray(game.getResources().getIdentifier(c.name(), "array", game.getPackageName()));
			// Puts each client straight onto door 0 instead of waiting for a knock; item 1 of the
			// array is the door line and item 0 the name.
			game.setDoorClient((ImageButton) game.findViewById(R.id.door_photo_0), (TextViewScript) game.findViewById(R.id.door_text_0), c, false);
			assertEquals(items[1], text(game.findViewById(R.id.door_text_0)));
			tap(R.id.door_photo_0);
			assertEquals(items[0], text(R.id.name));
			// Clients before the alien in the enum draw their greeting from entries 2 to 7, while
			// the alien and later ones have only entry 2. Only the former are then stoned with a
			// joint and checked against entries 8 to 13, with the client's name as the failure
			// message.
			assertTrue(phrases(c.name(), 2, c.ordinal() < Game.Clients.alien.ordinal() ? 7 : 2).contains(text(R.id.tell)));
			if (c.ordinal() < Game.Clients.alien.ordinal()) {
				tap(view(R.id.btn_rollajoint));
				idle(1500);
				assertTrue(c.name(), phrases(c.name(), 8, 13).contains(text(R.id.tell)));
			}
		}
	}
}
