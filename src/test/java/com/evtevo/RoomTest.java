/*
 * Robolectric tests of the game's main room: each test seeds shared preferences before startGame,
 * then drives the activity with taps, with touch events sent through the window, and with clock
 * steps through idle. Results are read back from static Game state (cash, weed, xp, level, open
 * dialogs), from view visibility and tags, and from the stored preferences. A door view carries
 * its client as its tag, so the tests read a null tag as an empty door. Several checks hold only
 * in sequence, such as a drag that must start on a desk holder or record and end over the safe or
 * player.
 */
package com.evtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

/** The room: doors, desk and safe, records, blackboard, level-up, bonus, scrolling, dashboard. */
public class RoomTest extends GameTestBase {

	private View view(int id) {
		return game.findViewById(id);
	}

	/**
	 * Advances time in 15 ms steps instead of one jump, so work that runs once per step gets many
	 * turns; frames(1000) calls idle(15) for t = 0, 15, ..., 990, which is 67 steps and 1005 ms.
	 */
	private void frames(int millis) {
		for (int t = 0; t < millis; t += 15)
			idle(15);
	}

	/** A finger at the middle of a view, sent through the window as the screen would. */
	private void touch(int action, View at, int dx) {
		// Screen coordinates are needed because the event goes to the decor view at the root of
		// the window; for a view at screen x 100 and width 200 with dx 20, the finger lands at x
		// 220, always at the view's vertical middle.
		int[] l = new int[2];
		at.getLocationOnScreen(l);
		// Down time and meta state are always 0; only action and position vary, so a gesture is
		// built from separate DOWN, MOVE and UP calls.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
				l[0] + at.getWidth() / 2 + dx, l[1] + at.getHeight() / 2, 0);
		game.getWindow().getDecorView().dispatchTouchEvent(e);
		// The event goes back to the pool after dispatch, and the 20 ms idle then lets work posted
		// by the handlers run before the next event.
		e.recycle();
		idle(20);
	}

	@Test
	public void clientKnocksAndTappingTheDoorOpensHim() {
		startGame();
		View door = waitForClient();
		assertNotNull(door);
		// The knocking client is read from the door's tag before the tap, because opening the door
		// clears the tag.
		Game.Clients client = (Game.Clients) door.getTag();
		tap(door);

		assertTrue(Game.clientDialog.isShowing());
		assertTrue(Client.isShowing);
		assertSame(client, Game.clientDialog.mClient);
		// The shown name is the first entry of the string array whose resource name equals the
		// client's enum name.
		assertEquals(game.getResources().getStringArray(game.getResources().getIdentifier(client.name(), "array", "com.evtevo"))[0],
				text(Game.clientDialog.findViewById(R.id.name)));
		assertNull(door.getTag());
		assertEquals(View.GONE, door.getVisibility());

		// While he talks, nobody else knocks.
		idle(60000);
		for (int id : new int[] { R.id.door_photo_0, R.id.door_photo_1, R.id.door_photo_2 })
			if (view(id) != door)
				assertNull(view(id).getTag());
	}

	@Test
	public void deskCashAndWeedGoIntoTheSafe() {
		// Level 5 with a safe, all 500 cash and 40 weed lying on the desk, and the safe as the
		// current task so its hint shows.
		prefs().edit().putInt("level", 5).putBoolean("safe", true).putInt("cash", 500).putInt("desk_cash", 500)
				.putInt("weed", 40).putInt("desk_weed", 40).putString("current_task1", "safe").commit();
		startGame();
		View cash = view(R.id.desk_cash_holder), weed = view(R.id.desk_weed_holder), safe = view(R.id.safe);
		assertEquals(View.VISIBLE, view(R.id.hint_safe).getVisibility());

		// Dropped beside the safe, the cash stays on the desk.
		touch(MotionEvent.ACTION_DOWN, cash, 0);
		touch(MotionEvent.ACTION_MOVE, cash, 20);
		touch(MotionEvent.ACTION_UP, cash, 20);
		assertEquals(500, Game.getDeskCash());

		touch(MotionEvent.ACTION_DOWN, cash, 0);
		// The drag must start on the cash holder; moving over the safe opens it before release,
		// and releasing over it closes it again.
		touch(MotionEvent.ACTION_MOVE, safe, 0);
		assertTrue(RoomScrollView.SAFE_OPENED);
		touch(MotionEvent.ACTION_UP, safe, 0);
		assertFalse(RoomScrollView.SAFE_OPENED);
		assertEquals(0, Game.getDeskCash());
		assertEquals(0, ((ViewGroup) cash).getChildCount());
		// Total cash stays 500: the drop moves money from the desk into the safe rather than
		// adding to it.
		assertEquals(500, Game.getCash());
		assertTrue(prefs().getBoolean("task_safe", false));
		// Finishing the safe task takes xp from unset to 50 and hides its hint.
		assertEquals(50, Game.getXP());
		assertEquals(View.GONE, view(R.id.hint_safe).getVisibility());

		// Weed takes the same drag, leaving the desk at 0 and total weed at the stored 40.
		touch(MotionEvent.ACTION_DOWN, weed, 0);
		touch(MotionEvent.ACTION_MOVE, safe, 0);
		touch(MotionEvent.ACTION_UP, safe, 0);
		assertEquals(0, Game.getDeskWeed());
		assertEquals(40, Game.getWeed());
	}

	@Test
	public void recordFromTheBoxPlaysOnThePlayer() {
		// Every data source reports a length of 600000 ms, so the shadow media player can prepare
		// and start the record.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Two copies of record 0, a box and a player at level 6, record 0 as the current task, and
		// a client at door 0 with weed for the joint at the end.
		prefs().edit().putInt("level", 6).putBoolean("box", true).putBoolean("player", true).putInt("vinyl_0", 2)
				.putString("current_task1", "vinyl_0").putString("client_0", "ryan").putInt("weed", 10).commit();
		startGame();
		assertEquals(View.VISIBLE, view(R.id.hint_box).getVisibility());
		tap(R.id.box);
		assertEquals(View.VISIBLE, view(R.id.vinyl_holder).getVisibility());
		// The record's slot shows how many copies are owned; slot 1 has none and stays hidden.
		assertEquals("2", text(view(R.id.vinyl_0)));
		assertEquals(View.GONE, view(R.id.vinyl_1).getVisibility());
		assertEquals(View.GONE, view(R.id.hint_box).getVisibility());

		// The plant strip scrolled a little moves the room; the record is still picked up.
		Game.weedScrollView.scrollTo(60, 0);
		idle(50);
		View record = view(R.id.vinyl_0), player = view(R.id.player);
		touch(MotionEvent.ACTION_DOWN, record, 0);
		touch(MotionEvent.ACTION_MOVE, record, 30);
		// While the finger moves, the vinyl_ view is visible.
		assertEquals(View.VISIBLE, view(R.id.vinyl_).getVisibility());
		touch(MotionEvent.ACTION_MOVE, player, 0);
		touch(MotionEvent.ACTION_UP, player, 0);

		// Dropping on the player starts the theme track, uses up one copy (2 to 1), completes the
		// vinyl task and leaves xp at 90.
		assertEquals(R.raw.theme_original, Game.soundManager.vinylPlaying);
		assertTrue(Game.soundManager.player.isPlaying());
		assertEquals(View.VISIBLE, view(R.id.vinyl).getVisibility());
		assertEquals(View.GONE, view(R.id.vinyl_holder).getVisibility());
		assertEquals(1, prefs().getInt("vinyl_0", 0));
		assertTrue(prefs().getBoolean("task_vinyl_0", false));
		assertEquals(90, Game.getXP());

		// The record doubles the xp of a joint.
		tap(R.id.door_photo_0);
		tap(Game.clientDialog.findViewById(R.id.btn_rollajoint));
		// From 90, one joint while the record plays lands on 92.
		assertEquals(92, Game.getXP());
	}

	@Test
	public void noRecordsLeadToTheShopsVinylTab() {
		// No vinyl counts are stored, so the box opens on the no-records notice instead of the
		// holder.
		prefs().edit().putInt("level", 6).putBoolean("box", true).putBoolean("player", true).commit();
		startGame();
		tap(R.id.box);
		assertEquals(View.VISIBLE, view(R.id.no_vinyl).getVisibility());
		assertEquals(View.GONE, view(R.id.vinyl_holder).getVisibility());
		tap(R.id.no_vinyl);
		assertTrue(Shop.isShowing);
		// The shop opens on the tab tagged vinyl, and the notice closes.
		assertEquals("vinyl", ((TabHost) Game.shopDialog.findViewById(R.id.shop_tabhost)).getCurrentTabTag());
		assertEquals(View.GONE, view(R.id.no_vinyl).getVisibility());
	}

	@Test
	public void sellingStrikesTheTaskAndOffersTheNext() {
		// Level 1, a client at door 0 and 100 weed, so the sell task can be done at once.
		prefs().edit().putInt("level", 1).putString("client_0", "ryan").putInt("weed", 100).commit();
		startGame();
		String grow = game.getString(R.string.task_grow), sell = game.getString(R.string.task_sell);
		TextView room1 = (TextView) view(R.id.task1), room2 = (TextView) view(R.id.task2);
		assertTrue(text(room1).startsWith(grow));
		assertTrue(text(room2).startsWith(sell));
		// The parent of the task text is what opens the blackboard, and the board shows the same
		// second task as the room.
		tap((View) room1.getParent());
		assertTrue(Game.blackboardDialog.isShowing());
		assertEquals(text(room2), text(Game.blackboardDialog.findViewById(R.id.task2)));
		tap(Game.blackboardDialog.findViewById(R.id.back));

		tap(R.id.door_photo_0);
		tap(Game.clientDialog.findViewById(R.id.btn_sell));
		// A sale reopens the board with the sell task struck through, sets task_sell and makes xp
		// 21, while the room's second slot moves on to the seed task and the first stays on
		// growing.
		assertTrue(Game.blackboardDialog.isShowing());
		TextView board2 = (TextView) Game.blackboardDialog.findViewById(R.id.task2);
		assertTrue(text(board2).startsWith(sell));
		assertTrue((board2.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertTrue(prefs().getBoolean("task_sell", false));
		assertEquals(1 + 20, Game.getXP());
		assertTrue(text(room1).startsWith(grow));
		assertTrue(text(room2).startsWith(game.getString(R.string.task_seed)));
	}

	@Test
	public void levelUpShowsTheMagicJointAndGoesOnAfterTheTap() {
		// The charcoal restarts its animation for ever: one frame a clock step, not as many as it asks.
		ShadowChoreographer.setPaused(true);
		startGame();
		tap((View) view(R.id.task1).getParent());
		// Without a stored level the first dashboard button gives 30 xp; the level-up waits while
		// the board is open, so 3 s later no joint is shown.
		tap(R.id.tmp_button_1);
		assertEquals(30, Game.getXP());
		idle(3000);
		assertEquals(View.GONE, view(R.id.mj_joint).getVisibility());
		tap(Game.blackboardDialog.findViewById(R.id.back));

		// Closing the board lets the level-up run: level 1, xp back to 0, the joint and smoke
		// shown, and frames gives the animation the steps it needs before tap-here appears.
		idle(1000);
		assertEquals(1, Game.getLevel());
		assertEquals(0, Game.getXP());
		assertEquals(View.VISIBLE, view(R.id.mj_joint).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.mj_smoke).getVisibility());
		frames(1000);
		assertEquals(View.VISIBLE, view(R.id.mj_tap_here).getVisibility());
		assertEquals("level 1", text(view(R.id.level)));
		// While the joint waits for its tap, 30 s bring no client to door 0; the tap hides all
		// three views and clients come again.
		idle(30000);
		assertNull(view(R.id.door_photo_0).getTag());

		tap(R.id.mj_joint);
		frames(1000);
		assertEquals(View.GONE, view(R.id.mj_joint).getVisibility());
		assertEquals(View.GONE, view(R.id.mj_smoke).getVisibility());
		assertEquals(View.GONE, view(R.id.mj_tap_here).getVisibility());
		assertNotNull(waitForClient());
	}

	@Test
	public void dailyBonusComesOnceADay() {
		// A last bonus time of 1 lies far in the past, so the start shows the daily bonus popup.
		prefs().edit().putLong("last_bonus", 1).putBoolean("tutorial_init", false).putInt("state_1", 2).commit();
		startGame();
		assertTrue(Game.popupDialog.isShowing());
		assertEquals(View.VISIBLE, Game.popupDialog.findViewById(R.id.item).getVisibility());
		assertEquals(game.getString(R.string.daily_bonus), text(Game.popupDialog.findViewById(R.id.bonus)));
		String title = text(Game.popupDialog.findViewById(R.id.title));
		ShopItem item = null;
		// The bonus item is found by matching the popup title against the titles of the watering,
		// seed, pot and fertilizer items.
		for (ShopItem[] group : new ShopItem[][] { Game.WATERING, Game.SEEDS, Game.POTS, Game.FERTILIZERS })
			for (ShopItem i : group)
				if (game.getString(i.titleId).equals(title))
					item = i;
		assertNotNull(item);
		// A pot bonus is checked as state_2 set to -1; any other item as a positive stored count,
		// with watering_2 counted under the watering_1 key.
		if (item.sku.startsWith("pots"))
			assertEquals(-1, prefs().getInt("state_2", 0));
		else
			assertTrue(prefs().getInt(item.sku.equals("watering_2") ? "watering_1" : item.sku, 0) > 0);
		// The bonus time moves forward, so a pause and resume shortly after show no popup.
		assertTrue(prefs().getLong("last_bonus", 0) > 1);

		tap(Game.popupDialog.findViewById(R.id.back));
		controller.pause().resume();
		idle(100);
		assertFalse(Game.popupDialog.isShowing());
	}

	@Test
	public void doorsOpenClientAndScrollSurviveARestart() {
		// Clients are stored at doors 0 and 2; door 1 stays empty.
		prefs().edit().putString("client_0", "ryan").putString("client_2", "mary").commit();
		startGame();
		tap(R.id.btn_door);
		idle(1000);
		int scroll = Game.weedScrollView.getScrollX();
		assertTrue(scroll > 0);
		tap(R.id.door_photo_0);
		// Destroying the activity with ryan's dialog open stores him as current_client; the
		// restart reopens his dialog, keeps mary at door 2 with her name as the door text's tag,
		// restores both scroll positions and leaves the slide hint hidden.
		controller.pause().stop().destroy();
		assertEquals("ryan", prefs().getString("current_client", null));

		startGame();
		assertTrue(Game.clientDialog.isShowing());
		assertSame(Game.Clients.ryan, Game.clientDialog.mClient);
		assertNull(view(R.id.door_photo_0).getTag());
		assertSame(Game.Clients.mary, view(R.id.door_photo_2).getTag());
		assertEquals(View.VISIBLE, view(R.id.door_photo_2).getVisibility());
		assertEquals("mary", view(R.id.door_text_2).getTag());
		assertEquals(scroll, Game.weedScrollView.getScrollX());
		assertTrue(Game.roomScrollView.getScrollX() > 0);
		assertEquals(View.GONE, view(R.id.hint_slide).getVisibility());
	}

	@Test
	public void aRotationKeepsTheDoorsAndTheClientsComing() {
		startGame();
		View door = waitForClient();
		Object client = door.getTag();
		Configuration land = new Configuration(game.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Only the orientation changes; the same activity instance must remain, and the door keeps
		// its client and visibility.
		controller.configurationChange(land, game.getResources().getDisplayMetrics(), ActivityInfo.CONFIG_ORIENTATION);
		idle(100);
		assertSame(game, controller.get());
		View rotated = view(door.getId());
		assertSame(client, rotated.getTag());
		assertEquals(View.VISIBLE, rotated.getVisibility());

		tap(rotated);
		assertSame(client, Game.clientDialog.mClient);
		// Sending the client away closes the dialog, and knocking resumes.
		tap(Game.clientDialog.findViewById(R.id.btn_pissoff));
		idle(1000);
		assertNotNull(waitForClient());
	}

	@Test
	public void scrollingThePlantsMovesTheRoomAndTheButtonsScroll() {
		startGame();
		View strip = Game.weedScrollView;
		// The finger moves 100 px left, from +150 to +50 of the strip's middle, scrolling less
		// than half the strip, which leaves the slide hint shown.
		touch(MotionEvent.ACTION_DOWN, strip, 150);
		touch(MotionEvent.ACTION_MOVE, strip, 100);
		touch(MotionEvent.ACTION_MOVE, strip, 50);
		touch(MotionEvent.ACTION_UP, strip, 50);
		idle(2000);
		int x = strip.getScrollX();
		assertTrue(x > 0 && x < strip.getWidth() / 2);
		assertEquals(View.VISIBLE, view(R.id.hint_slide).getVisibility());
		int maxRoom = view(R.id.room_holder).getWidth() - Game.roomScrollView.getWidth();
		int maxWeed = view(R.id.weed_holder).getWidth() - strip.getWidth();
		// The room follows the strip in proportion with integer division: x 100, maxRoom 300 and
		// maxWeed 600 give 50.
		assertEquals(x * maxRoom / maxWeed, Game.roomScrollView.getScrollX());

		// A 300 px drag passes half the strip, which hides the slide hint and stores
		// tutorial_slide as false.
		touch(MotionEvent.ACTION_DOWN, strip, 150);
		touch(MotionEvent.ACTION_MOVE, strip, 0);
		touch(MotionEvent.ACTION_MOVE, strip, -150);
		touch(MotionEvent.ACTION_UP, strip, -150);
		idle(2000);
		assertTrue(strip.getScrollX() > strip.getWidth() / 2);
		assertEquals(View.GONE, view(R.id.hint_slide).getVisibility());
		assertFalse(prefs().getBoolean("tutorial_slide", true));

		// The desk button scrolls both views to 0, and the door button scrolls both to their ends.
		tap(R.id.btn_desk);
		idle(1000);
		assertEquals(0, strip.getScrollX());
		assertEquals(0, Game.roomScrollView.getScrollX());
		tap(R.id.btn_door);
		idle(1000);
		assertEquals(maxWeed, strip.getScrollX());
		assertEquals(maxRoom, Game.roomScrollView.getScrollX());
	}

	@Test
	public void dashboardTestButtonsGiveXpCashAndWeed() {
		// At level 7 the first button brings xp to 100, the second brings cash and desk cash to
		// 50000, and the third brings weed and desk weed to 200, each shown on the dashboard.
		prefs().edit().putInt("level", 7).commit();
		startGame();
		tap(R.id.tmp_button_1);
		assertEquals(100, Game.getXP());
		assertEquals("100", text(view(R.id.xp_value)));
		tap(R.id.tmp_button_2);
		assertEquals(50000, Game.getCash());
		assertEquals(50000, Game.getDeskCash());
		assertEquals("50000", text(view(R.id.cash_value)));
		tap(R.id.tmp_button_3);
		assertEquals(200, Game.getWeed());
		assertEquals(200, Game.getDeskWeed());
		assertEquals("200", text(view(R.id.weed_value)));
	}
}
