/*
 * Robolectric tests of the plant slots. Each test seeds per-slot preferences such as state_N,
 * water_N, pot_type_N and seeds_N before startGame, then taps views inside a WeedItem and advances
 * the main looper with idle. With the package instrumented, the game's time moves with idle, so
 * stage times and water use can be checked in game seconds. Missing supplies lead to the shop
 * dialog, whose current tab and list rows are inspected through the static Game.shopDialog.
 */
package com.evtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

/** The plant strip: watering, growth, harvest, seeds, fertilizer, pots. */
// The game's own classes are instrumented so that their System.currentTimeMillis follows the game clock (idle).
@Config(instrumentedPackages = "com.evtevo")
public class PlantTest extends GameTestBase {

	/**
	 * Slots carry string tags from "1" upward, the same numbers the per-slot prefs keys such as
	 * state_1 and water_1 use.
	 */
	private WeedItem slot(int tag) {
		return (WeedItem) game.findViewById(R.id.weed_holder).findViewWithTag(String.valueOf(tag));
	}

	private static int shown(View parent, int id) {
		return parent.findViewById(id).getVisibility();
	}

	private static String shopTab() {
		return ((TabHost) Game.shopDialog.findViewById(R.id.shop_tabhost)).getCurrentTabTag();
	}

	/** Taps the buy button of a row in the open shop tab. */
	private void buy(int listId, int row) {
		// The short idle lets the list lay out its rows before getChildAt, which counts only rows
		// that exist as views.
		ListView list = (ListView) Game.shopDialog.findViewById(listId);
		idle(50);
		tap(list.getChildAt(row).findViewById(R.id.button));
	}

	@Test
	public void selectedWateringWatersThePlant() {
		// One watering_3 makes its button show; slot 1 starts dry, so the water hint shows.
		prefs().edit().putInt("watering_3", 1).commit();
		startGame();
		WeedItem plant = slot(1);
		assertEquals(View.VISIBLE, shown(plant, R.id.hint_water));

		tap(R.id.watering_0);
		// The selected watering is stored by id and marked by a left compound drawable, which
		// moves with the selection.
		assertEquals("watering_0", prefs().getString("selected_watering", ""));
		assertNotNull(((TextView) game.findViewById(R.id.watering_0)).getCompoundDrawables()[0]);
		assertNull(((TextView) game.findViewById(R.id.watering_3)).getCompoundDrawables()[0]);
		tap(plant.findViewById(R.id.pot));
		// One use of watering_0 adds 2 units and drops its count to 9; 2 of 10 units reads 20%.
		assertEquals(2, prefs().getInt("water_1", 0));
		assertEquals(9, prefs().getInt("watering_0", 0));
		assertEquals("20%", text(plant, R.id.water_value));
		assertEquals(View.VISIBLE, shown(plant, R.id.water_0));
		assertEquals(View.GONE, shown(plant, R.id.hint_water));

		tap(R.id.watering_3);
		assertNull(((TextView) game.findViewById(R.id.watering_0)).getCompoundDrawables()[0]);
		assertNotNull(((TextView) game.findViewById(R.id.watering_3)).getCompoundDrawables()[0]);
		// Tapping the plant waters it just as tapping the pot does, and watering_3 brings the
		// water to 10, or 100%.
		tap(plant.findViewById(R.id.weed));
		assertEquals(10, prefs().getInt("water_1", 0));
		assertEquals("100%", text(plant, R.id.water_value));
		assertEquals(View.VISIBLE, shown(plant, R.id.water_3));
		// The last watering_3 is used up: its button goes and watering_0 is selected again.
		assertEquals(View.GONE, shown(game.getWindow().getDecorView(), R.id.watering_3));
		assertEquals("watering_0", prefs().getString("selected_watering", ""));
		assertNotNull(((TextView) game.findViewById(R.id.watering_0)).getCompoundDrawables()[0]);
	}

	@Test
	public void plantGrowsWhileWateredAndStopsWhenDry() {
		// Ten units at stage 1, with 35 sec on the clock.
		prefs().edit().putInt("water_1", 10).putBoolean("tutorial_water", false).commit();
		startGame();
		WeedItem plant = slot(1);
		assertEquals(1, plant.getState());
		assertEquals("35 sec", text(plant, R.id.clock_value));

		// After one 5 s stage the plant is at stage 2 with two units used; 8 of 10 shows 80%, and
		// the clock reads 35 - 5 = 30 sec.
		idle(5000);
		assertEquals(2, plant.getState());
		assertEquals(8, prefs().getInt("water_1", 0));
		assertEquals("80%", text(plant, R.id.water_value));
		assertEquals("30 sec", text(plant, R.id.clock_value));

		// The 8 units left last four more stages, 2 + 4 = 6; then the water is 0, the no-water
		// notice shows and the clock hides.
		idle(60000);
		assertEquals(6, plant.getState());
		assertEquals(0, prefs().getInt("water_1", -1));
		assertEquals(View.VISIBLE, shown(plant, R.id.no_water));
		assertEquals(View.GONE, shown(plant, R.id.clock_value));

		// Watered again, the dry minute does not count as growth.
		tap(plant.findViewById(R.id.pot));
		// Watering resumes growth from stage 6 with a full 5 s to go, so the plant reaches 7.
		assertEquals(6, plant.getState());
		assertEquals(View.GONE, shown(plant, R.id.no_water));
		assertEquals(View.VISIBLE, shown(plant, R.id.clock_value));
		idle(5000);
		assertEquals(7, plant.getState());
	}

	@Test
	public void plantLeftAsleepGrowsOnlyWhileItHadWater() {
		prefs().edit().putInt("water_1", 2).putBoolean("tutorial_water", false).commit();
		startGame();
		WeedItem plant = slot(1);
		// The device sleeps a minute: the clock moves on and the update runs once after it.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		// idle(0) runs whatever is due without moving the looper clock further.
		idle(0);
		// Two units of water last one 5 s stage.
		assertEquals(2, plant.getState());
		assertEquals(0, prefs().getInt("water_1", -1));

		// Watered again, the dry span does not count as growth.
		tap(plant.findViewById(R.id.pot));
		assertEquals(2, plant.getState());
		idle(5000);
		assertEquals(3, plant.getState());
	}

	@Test
	public void aDrySelfWateringPotLeavesTheOtherPlantsToTheirOwnTimes() {
		// Slot 2 stands at stage 5 in pot type 2, the self-watering pot, with no water_2 set.
		prefs().edit().putInt("water_1", 10).putInt("state_2", 5).putInt("pot_type_2", 2)
				.putBoolean("tutorial_water", false).commit();
		startGame();
		// Past half a stage the self-watering pot is due a water drop that it has not got.
		idle(6000);
		// 5 s stages, and a unit drains every 2.5 s.
		assertEquals(2, slot(1).getState());
		// Trace for slot 1: units drain at 2.5 s and at 5 s, so 10 falls to 8, and the one stage
		// ending at 5 s moves the plant from 1 to 2; the dry pot beside it changes none of this.
		assertEquals(8, prefs().getInt("water_1", -1));
	}

	@Test
	public void harvestGivesWeedAndXpAndEmptiesThePot() {
		// Stage 8 is ready to cut, so the cut hint shows; the plant has 95 weed with the grow and
		// weed_100 tasks set.
		prefs().edit().putInt("state_1", 8).putInt("level", 2).putInt("weed", 95)
				.putString("current_task1", "grow").putString("current_task2", "weed_100").commit();
		startGame();
		WeedItem plant = slot(1);
		assertEquals(View.VISIBLE, shown(plant, R.id.hint_cut));

		tap(plant.findViewById(R.id.weed));
		assertEquals(View.VISIBLE, shown(plant, R.id.cut));
		assertEquals(View.GONE, shown(plant, R.id.hint_cut));
		// The cut takes 400 ms. The harvest gives 10 weed, 95 + 10 = 105, which passes 100 and
		// completes weed_100 along with grow.
		idle(400);
		assertEquals(WeedItem.STATE_POT, plant.getState());
		assertEquals(105, Game.getWeed());
		assertEquals(1 + 10 + 30, Game.getXP());
		assertEquals("+10 weed", text(plant, R.id.bonus_weed));
		// The weed view turns INVISIBLE rather than GONE, the info goes, and the struck task shows
		// on the blackboard.
		assertEquals(View.INVISIBLE, shown(plant, R.id.weed));
		assertEquals(View.GONE, shown(plant, R.id.info));
		assertTrue(prefs().getBoolean("task_grow", false));
		assertTrue(prefs().getBoolean("task_weed_100", false));
		assertTrue(Game.blackboardDialog.isShowing());
		TextView task = (TextView) Game.blackboardDialog.findViewById(R.id.task1);
		assertTrue((task.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
	}

	@Test
	public void seedsPlantedInAnEmptyPotStartToGrow() {
		// Slot 2 is an empty pot, and the only seeds owned are one of type 2.
		prefs().edit().putInt("state_2", WeedItem.STATE_POT).putInt("seeds_2", 1).putInt("level", 1)
				.putString("current_task1", "seed").commit();
		startGame();
		WeedItem pot = slot(2);
		tap(pot.findViewById(R.id.pot));
		// The seed picker hides types with none left, so seeds_0 is gone and seeds_2 shows its
		// count of 1.
		assertEquals(View.VISIBLE, shown(pot, R.id.seeds_holder));
		assertEquals(View.GONE, shown(pot, R.id.seeds_0));
		assertEquals("1", text(pot, R.id.seeds_2));

		tap(pot.findViewById(R.id.seeds_2));
		// Planting spends the seed and stores its index as the slot's weed type.
		assertEquals(0, prefs().getInt("seeds_2", -1));
		assertEquals(2, prefs().getInt("weed_type_2", -1));
		assertEquals(View.GONE, shown(pot, R.id.seeds_holder));
		assertEquals(View.VISIBLE, shown(pot, R.id.seed));
		assertTrue(prefs().getBoolean("task_seed", false));
		// The seed image shows for up to 1.2 s; then the plant stands at STATE_WEED_1 with its
		// info shown.
		idle(1200);
		assertEquals(WeedItem.STATE_WEED_1, pot.getState());
		assertEquals(View.GONE, shown(pot, R.id.seed));
		assertEquals(View.VISIBLE, shown(pot, R.id.weed));
		assertEquals(View.VISIBLE, shown(pot, R.id.info));
	}

	@Test
	public void fertilizerSpeedsGrowthAndTintsTheGround() {
		// Stage 3 with full water and one fertilizer of type 1; the ground has no tint yet.
		prefs().edit().putInt("state_1", 3).putInt("water_1", 10).putInt("level", 4)
				.putInt("fertilizer_1", 1).commit();
		startGame();
		WeedItem plant = slot(1);
		assertNull(((ImageView) plant.findViewById(R.id.ground)).getColorFilter());
		tap(plant.findViewById(R.id.pot));
		// With the water already at 10 the tap leaves it there and opens the fertilizer picker,
		// which hides types with none left.
		assertEquals(10, prefs().getInt("water_1", 0));
		assertEquals(View.VISIBLE, shown(plant, R.id.fertilizers_holder));
		assertEquals(View.GONE, shown(plant, R.id.fertilizer_0));
		assertEquals("1", text(plant, R.id.fertilizer_1));

		tap(plant.findViewById(R.id.fertilizer_1));
		// Applying the fertilizer stores its type for the slot, spends the bag and tints the
		// ground; the bag image goes after 1.2 s.
		assertEquals(1, prefs().getInt("fertilizer_type_1", -1));
		assertEquals(0, prefs().getInt("fertilizer_1", -1));
		assertNotNull(((ImageView) plant.findViewById(R.id.ground)).getColorFilter());
		assertEquals(View.VISIBLE, shown(plant, R.id.bag));
		idle(1200);
		assertEquals(View.GONE, shown(plant, R.id.bag));
		// Stages take 30 s unfertilized; fertilizer_1 makes them 10 s.
		idle(9000);
		// 1.2 + 9 = 10.2 s passes the 10 s fertilized stage, so stage 3 becomes 4, and the clock
		// reads 40 sec.
		assertEquals(4, plant.getState());
		assertEquals("40 sec", text(plant, R.id.clock_value));
	}

	@Test
	public void missingSuppliesShowANoticeWithABuyButtonToTheShop() {
		// Tutorials are off. Slot 1 keeps the default prefs, slot 2 is an empty pot and slot 3
		// stands at stage 4 with full water; 100 cash pays for one watering.
		prefs().edit().putBoolean("tutorial_init", false).putBoolean("tutorial_water", false)
				.putInt("state_2", WeedItem.STATE_POT).putInt("state_3", 4).putInt("water_3", 10)
				.putInt("level", 4).putInt("cash", 100).commit();
		startGame();
		WeedItem dry = slot(1), pot = slot(2), full = slot(3);

		// With no watering owned, the tap adds nothing and the notice offers a buy button.
		tap(dry.findViewById(R.id.pot));
		assertEquals(0, prefs().getInt("water_1", -1));
		assertEquals(View.VISIBLE, shown(dry, R.id.no_water));
		assertTrue(dry.findViewById(R.id.buy_water_button).isShown());
		tap(dry.findViewById(R.id.buy_water_button));
		assertTrue(Game.shopDialog.isShowing());
		assertEquals("watering", shopTab());
		// The first watering row costs 10, so 100 becomes 90; one watering_0 is now owned and the
		// buy button hides.
		buy(R.id.tab1list, 0);
		assertEquals(1, prefs().getInt("watering_0", 0));
		assertEquals(90, Game.getCash());
		assertEquals(View.GONE, shown(dry, R.id.buy_water_button));
		tap(Game.shopDialog.findViewById(R.id.btn_back));

		// With no seeds the pot shows the seeds notice instead of the picker, and leaving the shop
		// hides the notice.
		tap(pot.findViewById(R.id.pot));
		assertEquals(View.VISIBLE, shown(pot, R.id.no_seeds));
		assertEquals(View.GONE, shown(pot, R.id.seeds_holder));
		assertTrue(pot.findViewById(R.id.buy_seeds_button).isShown());
		tap(pot.findViewById(R.id.buy_seeds_button));
		assertEquals("seeds", shopTab());
		tap(Game.shopDialog.findViewById(R.id.btn_back));
		assertEquals(View.GONE, shown(pot, R.id.no_seeds));

		// The full plant has no fertilizers, so its notice opens the fertilizers tab; nothing is
		// applied, and fertilizer_type_3 stays unset at -1.
		tap(full.findViewById(R.id.pot));
		assertEquals(View.VISIBLE, shown(full, R.id.no_fertilizers));
		assertEquals(View.GONE, shown(full, R.id.fertilizers_holder));
		assertTrue(full.findViewById(R.id.buy_fertilizers_button).isShown());
		tap(full.findViewById(R.id.buy_fertilizers_button));
		assertEquals("fertilizers", shopTab());
		assertEquals(-1, prefs().getInt("fertilizer_type_3", -1));
	}

	@Test
	public void potGoesToTheStoolAndABoughtPotFillsTheFirstFreeSlot() {
		// Slot 2 is an empty pot, and the 600 cash covers one pot at 500.
		prefs().edit().putInt("state_2", WeedItem.STATE_POT).putInt("level", 1).putInt("cash", 600)
				.putString("current_task1", "pot").commit();
		startGame();
		WeedItem pot = slot(2);
		// Tapping the stool asks first; answering not sure closes the question and keeps the pot.
		tap(pot.findViewById(R.id.stool));
		assertEquals(View.VISIBLE, shown(pot, R.id.no_pot));
		tap(pot.findViewById(R.id.not_sure_button));
		assertEquals(View.GONE, shown(pot, R.id.no_pot));
		assertEquals(WeedItem.STATE_POT, pot.getState());

		tap(pot.findViewById(R.id.stool));
		tap(pot.findViewById(R.id.sure_button));
		// Confirming takes the pot away: the slot becomes STATE_STOOL and is the first free slot,
		// 2.
		assertEquals(WeedItem.STATE_STOOL, pot.getState());
		assertEquals(View.INVISIBLE, shown(pot, R.id.pot));
		assertEquals(View.VISIBLE, shown(pot, R.id.stool));
		assertEquals(2, Game.getFreeSlot());

		// Tapping the stool now opens the pots tab. Buying row 0 costs 500 and leaves 100; it puts
		// pot type 0 in slot 2, moves the first free slot to 3 and completes the pot task.
		tap(pot.findViewById(R.id.stool));
		assertEquals("pots", shopTab());
		buy(R.id.tab3list, 0);
		assertEquals(100, Game.getCash());
		assertEquals(WeedItem.STATE_POT, pot.getState());
		assertEquals(View.VISIBLE, shown(pot, R.id.pot));
		assertEquals(0, prefs().getInt("pot_type_2", -1));
		assertEquals(3, Game.getFreeSlot());
		assertTrue(prefs().getBoolean("task_pot", false));
	}
}
