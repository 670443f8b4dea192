/*
 * Runs a tipping minigame. Each tap on the dollar bill pays the current tip from the player's cash
 * and slides the bill and tip label away. After fixed delays the dancer text, meter and picture
 * move on, and a new bill slides in. Progress is held in stage and level, which index the tips
 * table and the dance string arrays: level runs through one stage's tips, then stage rises and
 * level restarts at 0. The timed runnables in the click listener read those fields when they run,
 * so the order click, 1000 ms update, 2400 ms refill keeps them in step. Reaching stage 2 ends the
 * game, hides the controls and reports the task done.
 */
package com.evtevo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.Random;

/**
 * Lap dance minigame
 *
 */
public class LapDance extends GameActivity {

    /**
     * Static, so every instance of this activity shares it; onCreate resets it, and stage 2 is the
     * end state whose tips row holds a single tip of 0.
     */
    static int stage = 0; // progress from 0-2

    // tip paid at each level of each stage
    int[][] tips = { {10, 10, 10, 50, 100, 200, 300, 500}, {100, 200, 300, 400, 500, 1000}, {0} };

    // current tip index within the stage
    int level = 0;

    Random random;

    // screen size
    int screenWidth;
    int screenHeight;
    /**
     * Last vertical scale given to the meter, from 0 to 1; setMeterLevel animates from it to the
     * new value, so it must match what the meter shows.
     */
    float meterLevel;

    private TextViewNormal bonusXP;
    private TextViewNormal bonusCash;
    /**
     * One fade shared by all payments; its end listener hides both labels through the fields, so
     * labels found again after a configuration change are hidden too.
     */
    private Animation bonusAnimation;

    /**
     * Kept in a field so onConfigurationChanged can attach the same listener to the new back
     * button.
     */
    View.OnClickListener backOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            GameActivity.soundManager.play(R.raw.tap);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lapdance);

        findViewById(R.id.btn_back).setOnClickListener(backOnClickListener);

        // Read once here and used as the distance the tip label slides off and back on screen.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        random = new Random();

        // Every visit starts from the first tip of stage 0; a pause and resume goes on where it
        // was left.
        level = 0;
        stage = 0;
        meterLevel = 0;

        // setup dollar bills
        findViewById(R.id.dollar1).setOnClickListener(dollarOnClickListener);

        // With meterLevel already 0 this animates from 0 to 0, which only fixes the meter at empty
        // through fill-after.
        setMeterLevel(0.0f);  // Initial Level of the Meter
        setTellingText();

        bonusXP = (TextViewNormal) findViewById(R.id.bonus_xp);
        bonusCash = (TextViewNormal) findViewById(R.id.bonus_cash);
        // Loaded once and reused for every payment; the label text is set before each start.
        bonusAnimation = AnimationUtils.loadAnimation(this, R.anim.bonus);
        bonusAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                bonusXP.setVisibility(View.GONE);
                bonusCash.setVisibility(View.GONE);
            }
        });

        // The hint stays until a stage is finished; the delayed update in the dollar listener then
        // stores false under this key.
        if (Game.preferences.getBoolean("tutorial_lapdance", true)) {
            findViewById(R.id.hint_lapdance).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        soundManager.playMusicLooped(R.raw.theme_disco);
    }

    public void onPause() {
        super.onPause();
        soundManager.stopMusicLooped();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initDisplay();
        // Inflating the layout again discards the old views, along with their listeners, running
        // animations and fill-after state.
        setContentView(R.layout.lapdance);
        // The new views get the listeners and bonus labels that onCreate gave the old ones, and
        // show the current meter and tip.
        findViewById(R.id.btn_back).setOnClickListener(backOnClickListener);
        // From stage 2 on the bill is out of play, so it gets no click listener.
        if (stage < 2)
            findViewById(R.id.dollar1).setOnClickListener(dollarOnClickListener);
        bonusXP = (TextViewNormal) findViewById(R.id.bonus_xp);
        bonusCash = (TextViewNormal) findViewById(R.id.bonus_cash);
        // Animating from meterLevel to itself puts the saved scale back on the new meter without
        // any visible change of size.
        setMeterLevel(meterLevel);
        setTellingText();
    }

    void setMeterLevel(float level) {
        // Scales only vertically, from the previous level to the new one, with the pivot 200 dp
        // down the view; going from 0.25 to 0.375 stretches the bar by half again.
        ScaleAnimation meterAnimation = new ScaleAnimation(1.0f, 1.0f, meterLevel, level, 0, 200 * Game.density);
        meterAnimation.setDuration(400);
        meterAnimation.setInterpolator(new BounceInterpolator());
        meterAnimation.setFillAfter(true);

        findViewById(R.id.meter).startAnimation(meterAnimation);

        // Stored after the animation starts so the next call animates from here.
        meterLevel = level;
    }

    // set text and tip based on current level
    void setTellingText() {

        // set tip
        TextViewNormal tipView = (TextViewNormal) findViewById(R.id.tip);
        // Requires level to be a valid index into tips[stage]; the click listener resets level to
        // 0 when it passes the end of the row, before this runs.
        tipView.setText(getResources().getString(R.string.tip, tips[stage][level]));

        // set dance text
        TextViewScript tellView = (TextViewScript) findViewById(R.id.tell);
        // Each dance array must hold at least as many lines as its tips row has entries (8, 6 and
        // 1), since level indexes both.
        switch(stage) {
            case 0:
                tellView.setText(getResources().getStringArray(R.array.jane_dance_0)[level]);
                break;

            case 1:
                tellView.setText(getResources().getStringArray(R.array.jane_dance_1)[level]);
                break;

            case 2:
                tellView.setText(getResources().getStringArray(R.array.jane_dance_2)[level]);
                break;
        }

        Animation textInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.lapdance_text_in);
        tellView.startAnimation(textInAnimation);

        // play sound
        switch(level%2) {
            // Even levels play one voice clip and odd levels the other, so consecutive tips
            // alternate.
            case 0:
                soundManager.play(R.raw.ohyes);
                break;

            case 1:
                soundManager.play(R.raw.oooh);
                break;
        }



    }

    // flash the screen when a new stage begins
    void animateFlash() {
        // Fades the flash overlay from opaque to clear over one second; the listener shows the
        // overlay only while the fade runs.
        AlphaAnimation alpha = new AlphaAnimation(1f,  0f);
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(1000);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                findViewById(R.id.flash).setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.flash).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.flash).startAnimation(alpha);

    }

    // when they click the dollar, then remove the bill, etc.
    View.OnClickListener dollarOnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            // Read before level changes, so this is the tip on the label for the bill just tapped.
            // If cash is short, the Cash dialog opens and nothing else changes, so the bill stays
            // tappable.
            final int tip = tips[stage][level];

            // take money
            if (tip > Game.getCash())
                new Cash(LapDance.this).show();
            else {
                // The tip comes off both cash and desk cash.
                Game.setCash(Game.getCash() - tip);
                Game.setDeskCash(Game.getDeskCash() - tip);

                soundManager.play(R.raw.pay);

                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.lapdance_dollar_out);

                animation.setFillAfter(true);
                v.startAnimation(animation);

                // set up an empty click, in case they press multiple times while it's animating
                v.setOnClickListener(null);

                // tip money animates at same time
                final TextViewNormal tipView = (TextViewNormal) findViewById(R.id.tip);
                // Slides the tip label one screen width to the right and holds it there until the
                // refill slides it back.
                TranslateAnimation tipAnimation = new TranslateAnimation(0, screenWidth, 0, 0);
                tipAnimation.setDuration(1000);
                tipAnimation.setFillAfter(true);
                tipView.startAnimation(tipAnimation);

                // Stage and level change only here; the runnables below read the new values.
                level++;

                // Paying the eighth stage 0 tip (500) makes level 8, the row length, so stage
                // becomes 1, level 0 and the player gets 10 XP; finishing stage 1 gives 20.
                if (level >= tips[stage].length) {

                    stage++;
                    level = 0;

                    // Earn XP
                    int xp = stage * 10;
                    Game.setXP(Game.getXP() + xp);

                    bonusXP.setText("+" + xp + " xp");
                    // Shows the tip just paid, not a running total.
                    bonusCash.setText("-" + tip + " cash");

                    bonusXP.setVisibility(View.VISIBLE);
                    bonusCash.setVisibility(View.VISIBLE);

                    findViewById(R.id.bonus_holder).startAnimation(bonusAnimation);

                } else {

                    bonusCash.setText("-" + tip + " cash");
                    bonusCash.setVisibility(View.VISIBLE);
                    findViewById(R.id.bonus_holder).startAnimation(bonusAnimation);

                }

                // reset system after 1 sec
                v.postDelayed(new Runnable() {
                    public void run() {
                        // After the increment, level is 0 only when a stage has just finished, so
                        // this branch marks a stage change.
                        if (level == 0) {
                            animateFlash();

                            ImageView janeView = (ImageView) findViewById(R.id.jane);

                            switch (stage) {

                                case 0:
                                    janeView.setImageResource(R.drawable.jane_0);
                                    break;

                                case 1:
                                    janeView.setImageResource(R.drawable.jane_1);
                                    break;

                                case 2:
                                    janeView.setImageResource(R.drawable.jane_2);
                                    break;
                            }

                            // end of minigame
                            if (stage >= 2) {
                                findViewById(R.id.meter_holder).setVisibility(View.GONE);
                                findViewById(R.id.meter_text).setVisibility(View.GONE);
                                findViewById(R.id.dollar1).setVisibility(View.GONE);
                                findViewById(R.id.dollar2).setVisibility(View.GONE);
                                findViewById(R.id.tip).setVisibility(View.GONE);
                                // Runs once, when the last stage 1 tip moves stage to 2, because
                                // the bill is not re-enabled after that.
                                Game.taskCompleteStatic(Game.Tasks.lapdance);
                            }

                        }

                        // The meter shows the fraction of the stage paid: stage 0 after three tips
                        // gives 3/8 = 0.375, and a new stage drops it back to 0.
                        setMeterLevel((float)level / tips[stage].length);

                        // At stage 2 this shows the single closing line with a tip of 0.
                        setTellingText();

                        if (stage > 0) {
                            // Once any stage is finished the flag is stored as false, so later
                            // visits start without the hint.
                            Game.preferences.edit().putBoolean("tutorial_lapdance", false).commit();
                            findViewById(R.id.hint_lapdance).setVisibility(View.GONE);
                        }


                    }
                }, 1000);



                // bring a new dollar in once the previous one is gone
                if (stage < 2) {
                    // Fires 1400 ms after the 1000 ms update, once the bill has left and the tip
                    // label has slid out; it is not scheduled at stage 2, so the bill stays gone
                    // and cannot be clicked.
                    v.postDelayed(new Runnable() {
                        public void run() {
                            // animate new dollar in
                            TranslateAnimation dollarAnimation = new TranslateAnimation(-30 * Game.density, 0, 40 * Game.density, 0);
                            dollarAnimation.setDuration(500);
                            dollarAnimation.setInterpolator(new OvershootInterpolator());

                            v.startAnimation(dollarAnimation);

                            // re-initialize click after refresh
                            v.setOnClickListener(dollarOnClickListener);

                            // animate new tip view in
                            TranslateAnimation tipAnimation = new TranslateAnimation(screenWidth, 0, 0, 0);
                            tipAnimation.setDuration(300);
                            tipView.startAnimation(tipAnimation);

                        }
                    }, 1400 + 1000);
                }
            }

        }
    };


}
