/*
 * Plays a four-panel intro comic as a chain of view animations, driven by handler methods that
 * each take a View. onStart or onStartLand opens panel 0 and reveals next_0 when its last
 * animation ends. onNext0 moves to panel 1; the Port or Land variants of steps 1 and 2 lead
 * through onNext1 and onNext2 to panels 2 and 3; onNext3 closes the activity. Each step's end
 * listener reveals the next button, so the comic advances one panel per press. screenWidth and
 * screenHeight, read once in onCreate, set every slide distance.
 */
package com.evtevo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class ComixIntro extends GameActivity {

	/**
	 * Pixel size of the default display, filled at the end of onCreate and used as the distance
	 * panels slide in or out.
	 */
	int screenWidth, screenHeight;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			initDisplay();
			setContentView(R.layout.comix_intro);
		} catch (Exception e) {
			// The activity closes when the error is confirmed, so the dialog stays up till then.
			new AlertDialog.Builder(this).setMessage(R.string.bitmap_error).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).create().show();
		}
		// Read after the try block, so these are set even when setup failed.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
		try {
			// Starts the looped theme each time the activity comes to the front, and onPause stops
			// it, so music plays only while the intro is showing. Sound errors are swallowed so
			// they never block the intro.
			soundManager.playMusicLooped(R.raw.theme_instrumental);
		} catch (Exception e) {
		}
	}

	public void onPause() {
		super.onPause();
		try {
			// Paired with the start in onResume; any failure is ignored.
			soundManager.stopMusicLooped();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens panel 0: hides v and the logo, pans the background and desk over 2000 ms, then brings
	 * in the expeled view and shows next_0 at about 3000 ms.
	 */
	public void onStart(View v) {
		try {
			Game.soundManager.play(R.raw.tap);
		} catch (Exception e) {
		}
		v.setVisibility(View.GONE);
		findViewById(R.id.logo).setVisibility(View.GONE);

		AnimationSet bgAnimation = new AnimationSet(true);
		bgAnimation.setInterpolator(new DecelerateInterpolator());
		bgAnimation.setFillAfter(true);
		// Ends the pan at screenWidth - 427 * density pixels; a 320 px wide screen at density 1
		// gives -107, so the background slides 107 px left, and setFillAfter keeps it there.
		TranslateAnimation bgA1 = new TranslateAnimation(0, screenWidth - 427 * Game.density, 0, 0);
		bgA1.setDuration(2000);
		bgAnimation.addAnimation(bgA1);
		findViewById(R.id.comix_intro_0_bg).startAnimation(bgAnimation);

		AnimationSet deskAnimation = new AnimationSet(true);
		deskAnimation.setInterpolator(new DecelerateInterpolator());
		deskAnimation.setFillAfter(true);
		// Same calculation with 768: at 320 px and density 1 it gives 320 - 768 = -448 px.
		TranslateAnimation deskA1 = new TranslateAnimation(0, screenWidth - 768 * Game.density, 0, 0);
		deskA1.setDuration(2000);
		deskAnimation.addAnimation(deskA1);
		// The disclaimer runs deskA1 itself rather than the set, so it does not use the set's
		// decelerate interpolator or its fill-after.
		findViewById(R.id.disclaimer).startAnimation(deskA1);
		findViewById(R.id.comix_intro_0_desk).startAnimation(deskAnimation);

		AnimationSet expeledAnimation = new AnimationSet(true);
		expeledAnimation.setInterpolator(new DecelerateInterpolator());
		// Shrinks from 50 times size to normal about the view's top-left pixel while the
		// translation below lifts it from one screen height down. Both wait 2000 ms, so they start
		// as the pan ends and finish at 3000 ms.
		ScaleAnimation expeledScale = new ScaleAnimation(50, 1, 50, 1, 0, 0);
		expeledScale.setStartOffset(2000);
		expeledScale.setDuration(1000);
		expeledAnimation.addAnimation(expeledScale);
		TranslateAnimation expeledTranslate = new TranslateAnimation(0, 0, screenHeight, 0);
		expeledTranslate.setStartOffset(2000);
		expeledTranslate.setDuration(1000);
		expeledAnimation.addAnimation(expeledTranslate);
		findViewById(R.id.comix_intro_0_expeled).startAnimation(expeledAnimation);
		findViewById(R.id.comix_intro_0_expeled).setVisibility(View.VISIBLE);

		// The listener is attached after startAnimation but before any frame runs, so the end
		// callback still fires. In this handler it is the only place next_0 becomes visible.
		expeledAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.next_0).setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Same opening as onStart without the background and desk pan: the expeled view comes in at
	 * once over 1000 ms, and next_0 shows when it ends. No interpolator is set on this set, so it
	 * does not decelerate the way onStart's does.
	 */
	public void onStartLand(View v) {
		try {
			Game.soundManager.play(R.raw.tap);
		} catch (Exception e) {
		}
		v.setVisibility(View.GONE);
		findViewById(R.id.logo).setVisibility(View.GONE);

		AnimationSet expeledAnimation = new AnimationSet(true);
		ScaleAnimation expeledScale = new ScaleAnimation(50, 1, 50, 1, 0, 0);
		expeledScale.setDuration(1000);
		expeledAnimation.addAnimation(expeledScale);
		TranslateAnimation expeledTranslate = new TranslateAnimation(0, 0, screenHeight, 0);
		expeledTranslate.setDuration(1000);
		expeledAnimation.addAnimation(expeledTranslate);
		findViewById(R.id.comix_intro_0_expeled).startAnimation(expeledAnimation);
		findViewById(R.id.comix_intro_0_expeled).setVisibility(View.VISIBLE);

		expeledAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.next_0).setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Moves to panel 1: panel 0 slides left by a full screen width in 1000 ms while panel 1's
	 * parts enter from the right one after another.
	 */
	public void onNext0(View v) {
		try {
			Game.soundManager.play(R.raw.tap);
		} catch (Exception e) {
		}
		findViewById(R.id.comix_intro_1).setVisibility(View.VISIBLE);
		findViewById(R.id.hint_skip_intro).setVisibility(View.VISIBLE);
		TranslateAnimation anim = new TranslateAnimation(0, -screenWidth, 0, 0);
		anim.setDuration(1000);
		anim.setInterpolator(new LinearInterpolator());
		anim.setFillAfter(true);
		findViewById(R.id.comix_intro_0).startAnimation(anim);

		// Timeline from the call: top 100 to 1100 ms, bottom 1600 to 2300 ms, man 3000 to 3500 ms.
		// Fill-after holds each part where it lands.
		TranslateAnimation animIn = new TranslateAnimation(screenWidth, 0, 0, 0);
		animIn.setStartOffset(100);
		animIn.setDuration(1000);
		animIn.setInterpolator(new LinearInterpolator());
		animIn.setFillAfter(true);
		findViewById(R.id.comix_intro_1_top).startAnimation(animIn);

		TranslateAnimation animBottom = new TranslateAnimation(screenWidth, 0, 0, 0);
		animBottom.setStartOffset(1600);
		animBottom.setDuration(700);
		animBottom.setInterpolator(new DecelerateInterpolator());
		animBottom.setFillAfter(true);
		findViewById(R.id.comix_intro_1_bottom).startAnimation(animBottom);

		TranslateAnimation animMan = new TranslateAnimation(screenWidth, 0, 0, 0);
		animMan.setStartOffset(3000);
		animMan.setDuration(500);
		animMan.setInterpolator(new DecelerateInterpolator());
		animMan.setFillAfter(true);
		findViewById(R.id.comix_intro_1_man).startAnimation(animMan);

		animMan.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The chat and next_1 appear only once the last part has landed, about 3500 ms after
			// the call.
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.comix_intro_1_chat).setVisibility(View.VISIBLE);
				findViewById(R.id.next_1).setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Leaves panel 1 on screen and shows a divider, then adds panel 2 through onNext1.
	 */
	public void onNextLand1(View v) {
		findViewById(R.id.comix_intro_devider_1).setVisibility(View.VISIBLE);
		onNext1(v);
	}

	/**
	 * Slides panel 1 off to the left while onNext1 brings panel 2 in.
	 */
	public void onNextPort1(View v) {
		TranslateAnimation anim = new TranslateAnimation(0, -screenWidth, 0, 0);
		anim.setDuration(1000);
		anim.setInterpolator(new LinearInterpolator());
		anim.setFillAfter(true);
		findViewById(R.id.comix_intro_1).startAnimation(anim);
		onNext1(v);
	}

	/**
	 * Shared panel-2 step: the top enters from 100 to 1100 ms and the bottom from 2100 to 3100 ms,
	 * then next_2 shows. The caller decides what happens to panel 1.
	 */
	public void onNext1(View v) {
		try {
			Game.soundManager.play(R.raw.tap);
		} catch (Exception e) {
		}
		findViewById(R.id.comix_intro_2).setVisibility(View.VISIBLE);

		TranslateAnimation animTop = new TranslateAnimation(screenWidth, 0, 0, 0);
		animTop.setStartOffset(100);
		animTop.setDuration(1000);
		animTop.setInterpolator(new LinearInterpolator());
		animTop.setFillAfter(true);
		findViewById(R.id.comix_intro_2_top).startAnimation(animTop);

		TranslateAnimation animBot = new TranslateAnimation(screenWidth, 0, 0, 0);
		animBot.setStartOffset(2100);
		animBot.setDuration(1000);
		animBot.setInterpolator(new DecelerateInterpolator());
		animBot.setFillAfter(true);
		findViewById(R.id.comix_intro_2_bot).startAnimation(animBot);

		animBot.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.next_2).setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Shows the second divider and leaves panel 2 in place, then onNext2 adds panel 3.
	 */
	public void onNextLand2(View v) {
		findViewById(R.id.comix_intro_devider_2).setVisibility(View.VISIBLE);
		onNext2(v);
	}

	/**
	 * Slides panel 2 off to the left while onNext2 brings panel 3 in.
	 */
	public void onNextPort2(View v) {
		TranslateAnimation anim = new TranslateAnimation(0, -screenWidth, 0, 0);
		anim.setDuration(1000);
		anim.setInterpolator(new LinearInterpolator());
		anim.setFillAfter(true);
		findViewById(R.id.comix_intro_2).startAnimation(anim);
		onNext2(v);
	}

	/**
	 * Panel-3 step: the background enters from the right at 100 to 1100 ms, the left part from the
	 * left at 1100 to 2100 ms, and the right part from the right at 2100 to 3100 ms. next_3 shows
	 * when the right part lands.
	 */
	public void onNext2(View v) {
		try {
			Game.soundManager.play(R.raw.tap);
		} catch (Exception e) {
		}
		findViewById(R.id.comix_intro_3).setVisibility(View.VISIBLE);

		TranslateAnimation animBg = new TranslateAnimation(screenWidth, 0, 0, 0);
		animBg.setStartOffset(100);
		animBg.setDuration(1000);
		animBg.setInterpolator(new LinearInterpolator());
		animBg.setFillAfter(true);
		findViewById(R.id.comix_intro_3_bg).startAnimation(animBg);

		TranslateAnimation animLeft = new TranslateAnimation(-screenWidth, 0, 0, 0);
		animLeft.setStartOffset(1100);
		animLeft.setDuration(1000);
		animLeft.setInterpolator(new DecelerateInterpolator());
		animLeft.setFillAfter(true);
		findViewById(R.id.comix_intro_3_left).startAnimation(animLeft);

		TranslateAnimation animRight = new TranslateAnimation(screenWidth, 0, 0, 0);
		animRight.setStartOffset(2100);
		animRight.setDuration(1000);
		animRight.setInterpolator(new DecelerateInterpolator());
		animRight.setFillAfter(true);
		findViewById(R.id.comix_intro_3_right).startAnimation(animRight);

		animRight.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.next_3).setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Closing the activity ends the intro; onPause then stops the music.
	 */
	public void onNext3(View v) {
		finish();
	}
}
