/*
 * Plays a short alien-abduction comic that costs the player a random 0 to 99 XP. After the layout
 * loads, three alien panels fade in with a bounce at 0.8 s, 2.8 s and 5.8 s. When the last one
 * finishes, the back button appears and the XP-loss badge animates and then hides.
 */
package com.evtevo;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;

import java.util.Random;

public class ComixAbduction extends GameActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. If display setup or inflation
		// throws, a bitmap error is shown and the activity closes.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			initDisplay();
			setContentView(R.layout.comix_abduction);
		} catch (Exception e) {
			Game.popupDialog.showError(R.string.bitmap_error);
			finish();
			return;
		}
		Game.soundManager.play(R.raw.abduction);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Game.soundManager.play(R.raw.tap);
				finish();
			}
		});
		Random random = new Random();
		// nextInt(100) yields 0 to 99, so the loss can be zero.
		final int xp = random.nextInt(100);
		((TextViewNormal) findViewById(R.id.bonus_xp)).setText("-" + xp
				+ " xp");
		final Animation bonusAnimation = AnimationUtils.loadAnimation(this,
				R.anim.bonus);
		bonusAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.bonus_holder).setVisibility(View.GONE);
			}
		});
		// The XP loss is applied immediately, not when the animation ends, so leaving early still
		// costs the XP.
		Game.setXP(Game.getXP() - xp);
		AlphaAnimation anim0 = new AlphaAnimation(0, 1);
		anim0.setDuration(1000);
		anim0.setInterpolator(new BounceInterpolator());
		anim0.setStartOffset(800);
		findViewById(R.id.comix_alien_0).startAnimation(anim0);
		AlphaAnimation anim1 = new AlphaAnimation(0, 1);
		anim1.setDuration(1000);
		anim1.setInterpolator(new BounceInterpolator());
		anim1.setStartOffset(2800);
		findViewById(R.id.comix_alien_1).startAnimation(anim1);
		AlphaAnimation anim2 = new AlphaAnimation(0, 1);
		anim2.setDuration(500);
		anim2.setInterpolator(new BounceInterpolator());
		anim2.setStartOffset(5800);
		findViewById(R.id.comix_alien_2).startAnimation(anim2);
		// Runs when the last panel ends, at 5.8 s plus 0.5 s, about 6.3 s after start. It reveals
		// the back button and starts the badge, whose own listener hides it again.
		anim2.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.back).setVisibility(View.VISIBLE);
				findViewById(R.id.bonus_holder).startAnimation(bonusAnimation);
				findViewById(R.id.bonus_holder).setVisibility(View.VISIBLE);
				Game.soundManager.play(R.raw.alien);
			}
		});
	}
}
