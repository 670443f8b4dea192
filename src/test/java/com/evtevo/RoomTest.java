package com.evtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

/** The room: doors, desk and safe, records, blackboard, level-up, bonus, scrolling, dashboard. */
public class RoomTest extends GameTestBase {

	@Before
	public void freshProcess() {
		Client.isShowing = false;
		Shop.isShowing = false;
		Game.lastClient = null;
		RoomScrollView.SAFE_OPENED = false;
	}

	private View view(int id) {
		return game.findViewById(id);
	}

	private String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private View waitForClient() {
		for (int i = 0; i < 40; i++) {
			idle(10000);
			for (int id : new int[] { R.id.door_photo_0, R.id.door_photo_1, R.id.door_photo_2 })
				if (view(id).getTag() != null)
					return view(id);
		}
		return null;
	}

	/** A finger at the middle of a view, sent through the window as the screen would. */
	private void touch(int action, View at, int dx) {
		int[] l = new int[2];
		at.getLocationOnScreen(l);
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
				l[0] + at.getWidth() / 2 + dx, l[1] + at.getHeight() / 2, 0);
		game.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
		idle(20);
	}

	@Test
	public void clientKnocksAndTappingTheDoorOpensHim() {
		startGame();
		View door = waitForClient();
		assertNotNull(door);
		Game.Clients client = (Game.Clients) door.getTag();
		tap(door);

		assertTrue(Game.clientDialog.isShowing());
		assertTrue(Client.isShowing);
		assertSame(client, Game.clientDialog.mClient);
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
}
