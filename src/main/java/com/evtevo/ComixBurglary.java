/*
 * Plays a burglary comic in which the player loses all cash and weed on the desk. The losses are
 * displayed, subtracted from the totals, and both desk amounts are then zeroed. Three panels slide
 * in from alternating sides with a bounce. When the last one lands, the back button and the loss
 * badge appear with a payment sound.
 */
package com.evtevo;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;

public class ComixBurglary extends GameActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			initDisplay();
			setContentView(R.layout.comix_burglary);
		} catch (Exception e) {
			Game.popupDialog.showError(R.string.bitmap_error);
			finish();
			return;
		}
		Game.soundManager.play(R.raw.burglary);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Game.soundManager.play(R.raw.tap);
				finish();
			}
		});
		((TextViewNormal) findViewById(R.id.bonus_cash)).setText("-"
				+ Game.getDeskCash() + " cash");
		((TextViewNormal) findViewById(R.id.bonus_weed)).setText("-"
				+ Game.getDeskWeed() + " weed");
		// The badge texts above were read before the desk amounts are cleared below, so they show
		// what was taken. Moving the reset above them would display 0.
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
		// Totals drop by the desk amounts; for example, 500 cash with 120 on the desk leaves 380.
		// The desk is then emptied.
		Game.setCash(Game.getCash() - Game.getDeskCash());
		Game.setWeed(Game.getWeed() - Game.getDeskWeed());
		Game.setDeskCash(0);
		Game.setDeskWeed(0);
		// Converts a 10 dp margin to pixels. panel1Top is that margin plus 60% of the first
		// drawable's minimum height. panel2Top adds another margin plus 64% of the second
		// drawable's height to panel1Top. For example, density 2 with heights 300 and 250 gives
		// 20+180=200 and 20+160+200=380.
		int margin = (int) (10 * getResources().getDisplayMetrics().density);
		int width = getResources().getDisplayMetrics().widthPixels;
		int panel1Top = (int) (margin
				+ (getResources().getDrawable(R.drawable.c_burglary_0)
						.getMinimumHeight() * 0.6F));
		int panel2Top = (int) (margin
				+ (getResources().getDrawable(R.drawable.c_burglary_1)
						.getMinimumHeight() * 0.64F) + panel1Top);
		TranslateAnimation anim0 = new TranslateAnimation(-width, 0, 0, 0);
		anim0.setDuration(1000);
		anim0.setInterpolator(new BounceInterpolator());
		anim0.setStartOffset(1000);
		anim0.setFillAfter(true);
		findViewById(R.id.comix_burglary_0).startAnimation(anim0);
		// setFillAfter keeps panels 1 and 2 shifted down by these offsets. They slide in from the
		// right at 1.5 s and from the left at 2 s, after panel 0 enters from the left at 1 s.
		TranslateAnimation anim1 = new TranslateAnimation(width, 0, panel1Top, panel1Top);
		anim1.setDuration(1000);
		anim1.setInterpolator(new BounceInterpolator());
		anim1.setStartOffset(1500);
		anim1.setFillAfter(true);
		findViewById(R.id.comix_burglary_1).startAnimation(anim1);
		TranslateAnimation anim2 = new TranslateAnimation(-width, 0, panel2Top, panel2Top);
		anim2.setDuration(500);
		anim2.setInterpolator(new BounceInterpolator());
		anim2.setStartOffset(2000);
		anim2.setFillAfter(true);
		findViewById(R.id.comix_burglary_2).startAnimation(anim2);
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
				Game.soundManager.play(R.raw.pay);
			}
		});
	}
}
