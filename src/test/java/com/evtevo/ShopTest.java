/*
 * Robolectric tests of the shop dialog, opened with the room's shop button and reached through the
 * static Game.shopDialog. Each test seeds cash, level or stock in shared preferences before
 * startGame, acts on a list row found through row, and checks cash, stored counts and flags, and
 * which popup or cash dialog appears. Purchases that go to billing end here in an "Error
 * purchasing" popup with nothing stored.
 */
package com.evtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

/** The shop dialog: tabs, buying, locked items and the rules of customize and vinyl items. */
public class ShopTest extends GameTestBase {

	private Shop openShop() {
		tap(R.id.btn_shop);
		assertTrue(Game.shopDialog.isShowing());
		return Game.shopDialog;
	}

	/**
	 * The tab is tapped first so its list is the one shown; ListView keeps only visible rows as
	 * children, so the child index is the position minus the first visible one, e.g. position 4
	 * with row 2 first visible is child 2.
	 */
	private View row(int tab, int list, int position) {
		tap(Game.shopDialog.findViewById(tab));
		ListView listView = (ListView) Game.shopDialog.findViewById(list);
		return listView.getChildAt(position - listView.getFirstVisiblePosition());
	}

	@Test
	public void tabsSwitchTheTabHostAndTheSelection() {
		startGame();
		Shop shop = openShop();
		TabHost host = (TabHost) shop.findViewById(R.id.shop_tabhost);
		// Each tab's tag matches the TabHost's current tag, only the tapped tab is selected, and
		// google_music shows only on the sixth tab.
		int[] tabs = { R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4, R.id.tab_5, R.id.tab_6 };
		for (int i = 0; i < tabs.length; i++) {
			View tab = shop.findViewById(tabs[i]);
			tap(tab);
			assertEquals(tab.getTag(), host.getCurrentTabTag());
			assertEquals(i, host.getCurrentTab());
			for (int other : tabs)
				assertEquals(other == tabs[i], shop.findViewById(other).isSelected());
			assertEquals(i == 5, shop.findViewById(R.id.google_music).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void buyingTakesCashAndAddsTheItemOrOpensTheCashDialog() {
		// With 60 cash and 2 seeds_0, the first buy costs 50, leaving 10 cash and 3 seeds; the
		// second can't be paid and opens the cash dialog with nothing changed.
		prefs().edit().putInt("cash", 60).putInt("seeds_0", 2).commit();
		startGame();
		openShop();
		tap(row(R.id.tab_2, R.id.tab2list, 0).findViewById(R.id.button));
		assertEquals(10, Game.getCash());
		assertEquals(3, prefs().getInt("seeds_0", 0));
		assertEquals("10", text(Game.shopDialog.findViewById(R.id.cash_value), R.id.cash_value));

		tap(row(R.id.tab_2, R.id.tab2list, 0).findViewById(R.id.button));
		assertTrue(Game.cashDialog.isShowing());
		assertEquals(10, Game.getCash());
		assertEquals(3, prefs().getInt("seeds_0", 0));
	}

	@Test
	public void lockedItemShowsItsLevelAndUnlockEndsUnpaid() {
		startGame();
		openShop();
		// Seed row 1 is locked at the starting level; Unlock goes to billing, which ends in an
		// error popup and stores neither the unlock nor a seed.
		View seeds1 = row(R.id.tab_2, R.id.tab2list, 1);
		assertEquals(View.VISIBLE, seeds1.findViewById(R.id.disabled).getVisibility());
		assertEquals("Level 2 required", text(seeds1, R.id.level_required));
		assertEquals("Unlock", text(seeds1, R.id.button));
		tap(seeds1.findViewById(R.id.button));
		assertTrue(Game.popupDialog.isShowing());
		assertTrue(text(Game.popupDialog.getWindow().getDecorView(), R.id.error).startsWith("Error purchasing"));
		assertFalse(prefs().getBoolean("unlocked_seeds_1", false));
		assertEquals(0, prefs().getInt("seeds_1", 0));
	}

	@Test
	public void newFloorNeedsTheFirstFloorAndInstalledItemsAreMarked() {
		// With 30000 cash at the bong level, floor row 2 is refused until row 0 is installed; row
		// 0 costs 5000 and then shows installed instead of its button, and row 2 then costs 20000.
		prefs().edit().putInt("level", Game.Levels.bong.ordinal()).putInt("cash", 30000).commit();
		startGame();
		openShop();
		tap(row(R.id.tab_5, R.id.tab5list, 2).findViewById(R.id.button));
		assertTrue(Game.popupDialog.isShowing());
		assertEquals(game.getString(R.string.install_floor_first), text(Game.popupDialog.getWindow().getDecorView(), R.id.ok));
		assertEquals(30000, Game.getCash());
		assertFalse(prefs().getBoolean("customize_2", false));

		tap(row(R.id.tab_5, R.id.tab5list, 0).findViewById(R.id.button));
		assertEquals(25000, Game.getCash());
		assertTrue(prefs().getBoolean("customize_0", false));
		View floor = row(R.id.tab_5, R.id.tab5list, 0);
		assertEquals(View.VISIBLE, floor.findViewById(R.id.installed).getVisibility());
		assertEquals(View.GONE, floor.findViewById(R.id.button).getVisibility());

		tap(row(R.id.tab_5, R.id.tab5list, 2).findViewById(R.id.button));
		assertEquals(5000, Game.getCash());
		assertTrue(prefs().getBoolean("customize_2", false));
	}

	@Test
	public void tranceRecordComesFromUltimator() {
		// At the trance level the fifth vinyl row is locked with a hint to buy it from ultimator,
		// who stands at door 0; his trance sale costs 10000, gives one vinyl_4 and sets trance,
		// after which the shop row opens at 1000 cash.
		prefs().edit().putInt("level", Game.Levels.trance.ordinal()).putInt("cash", 20000)
				.putString("client_0", "ultimator").putBoolean("box", true).commit();
		startGame();
		openShop();
		View vinyl4 = row(R.id.tab_6, R.id.tab6list, 4);
		assertEquals(View.VISIBLE, vinyl4.findViewById(R.id.disabled).getVisibility());
		assertEquals(game.getString(R.string.buy_from_ultimator), text(vinyl4, R.id.level_required));
		assertEquals(View.GONE, vinyl4.findViewById(R.id.button).getVisibility());
		tap(Game.shopDialog.findViewById(R.id.btn_back));

		tap(R.id.door_photo_0);
		tap(Game.clientDialog.findViewById(R.id.btn_buyatrance));
		assertEquals(10000, Game.getCash());
		assertEquals(1, prefs().getInt("vinyl_4", 0));
		assertTrue(prefs().getBoolean("trance", false));

		idle(5000);
		openShop();
		vinyl4 = row(R.id.tab_6, R.id.tab6list, 4);
		assertEquals(View.GONE, vinyl4.findViewById(R.id.disabled).getVisibility());
		assertEquals("1000\nCASH", text(vinyl4, R.id.button));
	}

	@Test
	public void cashPackFromTheDashboardEndsUnpaid() {
		// The 10k cash pack goes to billing, which ends in an error popup and leaves cash at 50.
		prefs().edit().putInt("cash", 50).commit();
		startGame();
		tap(R.id.cash_value);
		assertTrue(Game.cashDialog.isShowing());
		tap(Game.cashDialog.findViewById(R.id.btn_cash10k));
		assertTrue(Game.popupDialog.isShowing());
		assertTrue(text(Game.popupDialog.getWindow().getDecorView(), R.id.error).startsWith("Error purchasing"));
		assertEquals(50, Game.getCash());
	}

	@Test
	public void sharingPays100UntilTheDailyLimit() {
		// Nine shares are already stored for today: the tenth opens a send chooser, pays 100 and
		// counts to 10, and the eleventh pays nothing and shows the share limit.
		prefs().edit().putInt("share_num", 9).putLong("share_time", System.currentTimeMillis()).commit();
		startGame();
		openShop();
		tap(Game.shopDialog.findViewById(R.id.btn_share));
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals(100, Game.getCash());
		assertEquals(10, prefs().getInt("share_num", 0));
		assertEquals("100", text(Game.shopDialog.findViewById(R.id.cash_value), R.id.cash_value));
		assertEquals(game.getString(R.string.got_cash, 100), text(Game.popupDialog.getWindow().getDecorView(), R.id.ok));

		tap(Game.shopDialog.findViewById(R.id.btn_share));
		assertEquals(100, Game.getCash());
		assertEquals(game.getString(R.string.share_limit), text(Game.popupDialog.getWindow().getDecorView(), R.id.ok));
	}
}
