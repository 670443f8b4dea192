package com.evtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** The start: the launcher opens the game; the screen is saved to target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends GameTestBase {

	@Test
	public void launcherOpensGameAndAClientKnocks() throws Exception {
		startGame();

		// First run: 10 waterings and the intro comic.
		assertEquals(10, prefs().getInt("watering_0", 0));
		Intent intro = shadowOf(game).getNextStartedActivity();
		assertEquals(ComixIntro.class.getName(), intro.getComponent().getClassName());
		assertEquals(View.VISIBLE, game.findViewById(R.id.hint_slide).getVisibility());

		// The game clock runs until somebody knocks at one of the three doors.
		View door = waitForClient();
		assertNotNull(door);
		assertEquals(View.VISIBLE, door.getVisibility());

		// The door button scrolls to the doors, so the screenshot shows the client.
		tap(R.id.btn_door);
		idle(1000);
		View root = game.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
	}
}
