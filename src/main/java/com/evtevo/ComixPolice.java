/*
 * Plays the police scene. On creation it plays the police sound, resets the weed slots in
 * Game.weedScrollView and slides four comic parts in on a staggered timeline. The back button
 * appears when the last part lands, and tapping it plays a tap and closes the activity.
 */
package com.evtevo;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class ComixPolice extends GameActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			initDisplay();
			setContentView(R.layout.comix_police);
		} catch (Exception e) {
			// If display setup or inflation fails, none of the sound, slot reset or animations
			// run; the error popup is shown and the activity closes.
			Game.popupDialog.showError(R.string.bitmap_error);
			finish();
			return;
		}

		Game.soundManager.play(R.raw.police);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Game.soundManager.play(R.raw.tap);
				finish();
			}
		});

		// Tags "1" to "12" must all exist in Game.weedScrollView, as each result is cast and used
		// unchecked. Items already at STATE_STOOL or lower keep their timestamp.
		for (int i = 1; i <= Game.WEED_SLOTS; i++) {
			WeedItem item = (WeedItem) Game.weedScrollView.findViewWithTag(String.valueOf(i));
			if (item.getState() > WeedItem.STATE_STOOL)
				item.setState(WeedItem.STATE_STOOL, System.currentTimeMillis());
			item.hideBuySeeds();
			item.hideBuyWater();
		}

		// Screen width in pixels, used as the slide distance for every part.
		int width = getResources().getDisplayMetrics().widthPixels;

		// Timeline: parts 0 and 1 bounce in from the right at 1000 and 1500 ms, the car enters
		// from the left at 2000 ms and part 2 at 3000 ms, each from a full screen width away.
		TranslateAnimation anim_0 = new TranslateAnimation(width, 0, 0, 0);
		anim_0.setDuration(1000);
		anim_0.setInterpolator(new BounceInterpolator());
		anim_0.setStartOffset(1000);
		findViewById(R.id.comix_police_0).startAnimation(anim_0);

		TranslateAnimation anim_1 = new TranslateAnimation(width, 0, 0, 0);
		anim_1.setDuration(1000);
		anim_1.setInterpolator(new BounceInterpolator());
		anim_1.setStartOffset(1500);
		findViewById(R.id.comix_police_1).startAnimation(anim_1);

		TranslateAnimation anim_car = new TranslateAnimation(-width, 0, 0, 0);
		anim_car.setDuration(500);
		anim_car.setInterpolator(new DecelerateInterpolator());
		anim_car.setStartOffset(2000);
		// The car's background must be an AnimationDrawable for the cast below; its frame
		// animation starts at once, before the car slides in.
		findViewById(R.id.comix_police_car).startAnimation(anim_car);
		((AnimationDrawable) findViewById(R.id.comix_police_car).getBackground()).start();

		TranslateAnimation anim_2 = new TranslateAnimation(width, 0, 0, 0);
		anim_2.setDuration(500);
		anim_2.setInterpolator(new DecelerateInterpolator());
		anim_2.setStartOffset(3000);
		findViewById(R.id.comix_police_2).startAnimation(anim_2);

		anim_2.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// back becomes visible only after part 2 lands, about 3500 ms after creation.
				findViewById(R.id.back).setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});

	}
}
