/*
 * Shows one visiting client in a game dialog and turns the player's button choices into resource
 * changes, task completions and animations. showClient fills the dialog for a client: it loads
 * that client's string array, builds a Deal, sets the price, and calls setButtons to decide which
 * action buttons appear and what they say. Each paying listener calls Game.transaction first, and
 * only when that returns true does it update the bonus labels, play an animation and complete
 * tasks. Most paths end in hide(), called from an animation-end callback or a delayed runnable,
 * and show and hide pause and resume the game's clients while keeping the static isShowing flag in
 * step. Rolling a joint or smoking a bong swaps in a second deal and photo once the smoke-in
 * animation ends.
 */
package com.evtevo;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evtevo.Game.Clients;

import java.util.ArrayList;
import java.util.Random;

/**
 * A Dialog bound to the Game activity passed as its context. The constructor casts that context to
 * Game, so it can only be built from a Game.
 */
public class Client extends Dialog {
    /**
     * Static, so code without a reference to the dialog can check it. show sets it to true and
     * hide sets it to false, in the same calls that pause and resume the clients.
     */
    public static boolean isShowing = false;

    /**
     * The owning activity, used for resources, animations, sounds and every resource or task
     * change.
     */
    private Game mGame;
    /**
     * The client now on screen. showClient sets it, and every listener and animation callback
     * branches on it, so it must be set before any button can be clicked.
     */
    Game.Clients mClient;
    /**
     * The client's string array, looked up by the client's name. Index 0 is the display name, 2 to
     * 7 are normal deals, 8 to 13 are stoned deals, and 14 and 15 are bong deals.
     */
    private String[] mCatchphrases;
    /**
     * The offer now shown. The sell and trade listeners read its weed and cash, and for the pay
     * clients setButtons copies its cash into price.
     */
    private Deal mDeal;
    /**
     * Amount charged by the pay and buy buttons. showClient sets it for shop clients, setButtons
     * overwrites it for the two pay clients, and the smoke callbacks replace it with their own
     * figures. For any other client it keeps the value from the previous visit, but those clients
     * never show a button that reads it.
     */
    private int price = 0;

    /**
     * Sends the client away. The outcome depends on who the client is: one client gets a punch
     * followed by a burglary, one calls the police, the alien abducts, and everyone else leaves
     * through the door animation.
     */
    View.OnClickListener pissoffOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Every button hides the back-press hint that onBackPressed shows, so the hint only
            // stays up until the next action.
            findViewById(R.id.hint_back).setVisibility(View.GONE);
            v.setVisibility(View.GONE);
            hideTellingText();

            // With the punch, hide() only runs when the fist animation ends, so the dialog stays
            // up while the fist plays. The police and abduction branches call hide() at once.
            if (mClient == Game.Clients.jesus_jhamal) {
                animateFist(true);
            } else if (mClient == Game.Clients.mr_malone) {
                mGame.police();
                hide();
            } else if (mClient == Game.Clients.alien) {
                mGame.abduction();
                hide();
            } else {
                animatePissoff();
            }
        }
    };

    /**
     * Trades one weed for one multiplied unit of XP, and then swaps the client into the stoned
     * deal. The button stays visible if the transaction is refused.
     */
    View.OnClickListener rollajointOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            findViewById(R.id.hint_back).setVisibility(View.GONE);
            // The base of 1 XP goes through Game.getMultipliedXP. The label shows the multiplied
            // value, so it matches what transaction was given.
            int xp = Game.getMultipliedXP(1);
            if (mGame.transaction(xp, 0, -1)) {
                v.setVisibility(View.GONE);
                animateSmoke();

                bonusXP.setText("+" + xp + " xp");
                bonusWeed.setText("-" + 1 + " weed");
                bonusXP.setVisibility(View.VISIBLE);
                bonusCash.setVisibility(View.GONE);
                bonusWeed.setVisibility(View.VISIBLE);
                // bonusAnimation's end callback, set in onCreate, hides the three bonus labels
                // again, so each label only has to be made visible here.
                findViewById(R.id.bonus_holder).startAnimation(bonusAnimation);
                
                // Only while a joints task is one of the two active tasks, this client is recorded
                // under a preference key equal to its enum name. Each client therefore counts
                // once, however many joints it smokes.
                if (Game.task1 == Game.Tasks.joints || Game.task2 == Game.Tasks.joints) {
                    Game.preferences.edit().putBoolean(mClient.name(), true).commit();
                    mGame.updateTasks();
                    // The task completes at three fewer than the number of clients, 13 of 16. That
                    // matches the three clients (jesus_jhamal, mr_malone, alien) for whom setButtons
                    // hides the joint button.
                    if (mGame.jointsCompleted() >= Game.Clients.values().length - 3) {
                        mGame.taskComplete(Game.Tasks.joints);
                    }
                }
            }
        }
    };
    
    /**
     * Same flow as the joint listener, but the base is 2 XP and it runs the faster bong animation.
     * setButtons and showClient only show this button once the "bong" preference is set.
     */
    View.OnClickListener smokeabongOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            findViewById(R.id.hint_back).setVisibility(View.GONE);
            int xp = Game.getMultipliedXP(2);
            if (mGame.transaction(xp, 0, -1)) {
                v.setVisibility(View.GONE);
                animateBong();

                bonusXP.setText("+" + xp + " xp");
                bonusWeed.setText("-" + 1 + " weed");
                bonusXP.setVisibility(View.VISIBLE);
                bonusCash.setVisibility(View.GONE);
                bonusWeed.setVisibility(View.VISIBLE);
                findViewById(R.id.bonus_holder).startAnimation(bonusAnimation);
                
                if (Game.task1 == Game.Tasks.bong_all || Game.task2 == Game.Tasks.bong_all) {
                    // The key is "bong" plus the client name, so it cannot collide with the plain
                    // "bong" purchase flag or with the joint keys, which are the bare client
                    // names.
                    Game.preferences.edit().putBoolean("bong" + mClient.name(), true).commit();
                    mGame.updateTasks();
                    // Uses the same threshold as the joint task: the client count minus three.
                    if (mGame.bongsCompleted() >= Game.Clients.values().length - 3) {
                        mGame.taskComplete(Game.Tasks.bong_all);
                    }
                }
            }
        }
    };

    /**
     * Sells the deal's weed for its cash. The XP base is 2 when the "sofa" preference is set and 1
     * otherwise, then multiplied.
     */
    View.OnClickListener sellOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int xp = Game.getMultipliedXP(Game.preferences.getBoolean("sofa", false) ? 2 : 1);
            findViewById(R.id.hint_back).setVisibility(View.GONE);
            // The argument order is XP, cash, then weed change, which is why the weed is negated:
            // a deal of 3 weed for 45 cash gives transaction(xp, 45, -3).
            if (mGame.transaction(xp, mDeal.cash, -mDeal.weed)) {
                // INVISIBLE keeps the button's space in the layout, so the other buttons do not
                // shift while the sell animation plays. The joint and bong listeners use GONE.
                v.setVisibility(View.INVISIBLE);
                hideTellingText();

                bonusXP.setText("+" + xp + " xp");
                bonusCash.setText("+" + mDeal.cash + " cash");
                bonusWeed.setText("-" + mDeal.weed + " weed");
                bonusXP.setVisibility(View.VISIBLE);
                bonusCash.setVisibility(View.VISIBLE);
                bonusWeed.setVisibility(View.VISIBLE);
                findViewById(R.id.bonus_holder).startAnimation(bonusAnimation);

                animateSell();
                
                // Each cash threshold is tested on its own, so one sale can complete several at
                // once. For example, a balance of 5200 after the sale completes sell, usd_1000 and
                // usd_5000.
                mGame.taskComplete(Game.Tasks.sell);
                if (Game.getCash() >= 1000) {
                    mGame.taskComplete(Game.Tasks.usd_1000);
                }
                if (Game.getCash() >= 5000) {
                    mGame.taskComplete(Game.Tasks.usd_5000);
                }
                if (Game.getCash() >= 10000) {
                    mGame.taskComplete(Game.Tasks.usd_10000);
                }
                if (Game.getCash() >= 50000) {
                    mGame.taskComplete(Game.Tasks.usd_50000);
                }
                if (Game.getCash() >= 100000) {
                    mGame.taskComplete(Game.Tasks.usd_100000);
                }
                if (Game.getCash() >= 500000) {
                    mGame.taskComplete(Game.Tasks.usd_500000);
                }
                if (Game.getCash() >= 1000000) {
                    mGame.taskComplete(Game.Tasks.usd_1000000);
                }
            }
        }
    };

    /**
     * Pays the jesus_jhamal or mr_malone client, the only clients setButtons shows this button
     * for. price holds their deal's cash, for example 4 × 300 = 1200 at level 4 for jesus_jhamal.
     */
    View.OnClickListener payOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            findViewById(R.id.hint_back).setVisibility(View.GONE);
            // A negative cash change with zero XP and weed. If transaction refuses, nothing on
            // screen changes and the dialog stays open.
            if (mGame.transaction(0, -price, 0)) {
                v.setVisibility(View.INVISIBLE);
                hideTellingText();

                bonusCash.setText("-" + price + " cash");
                bonusXP.setVisibility(View.GONE);
                bonusCash.setVisibility(View.VISIBLE);
                bonusWeed.setVisibility(View.GONE);
                findViewById(R.id.bonus_holder).startAnimation(bonusAnimation);

                animatePay();

                if (mClient == Game.Clients.jesus_jhamal) {
                    mGame.taskComplete(Game.Tasks.gangsters);
                }
                if (mClient == Game.Clients.mr_malone) {
                    mGame.taskComplete(Game.Tasks.malone);
                }
            }
        }
    };

    /**
     * The alien's trade: the deal's cash field is paid out as XP, not cash, in exchange for all
     * the player's weed. Example: 30 weed gives 30 / 3 = 10 XP.
     */
    View.OnClickListener tradeOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            findViewById(R.id.hint_back).setVisibility(View.GONE);
            if (mGame.transaction(mDeal.cash, 0, -mDeal.weed)) {
                v.setVisibility(View.INVISIBLE);
                hideTellingText();
                // The sound plays here, not in animateTrade, and only after the transaction
                // succeeds.
                Game.soundManager.play(R.raw.alien);

                bonusXP.setText("+" + mDeal.cash + " xp");
                bonusWeed.setText("-" + mDeal.weed + " weed");
                bonusXP.setVisibility(View.VISIBLE);
                bonusCash.setVisibility(View.GONE);
                bonusWeed.setVisibility(View.VISIBLE);
                findViewById(R.id.bonus_holder).startAnimation(bonusAnimation);

                animateTrade();
                
                mGame.taskComplete(Game.Tasks.alien);
            }
        }
    };

    /**
     * Shared by all nine shop buttons. The clicked view's id picks which ownership flag is stored
     * and which task completes.
     */
    View.OnClickListener buyOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            findViewById(R.id.hint_back).setVisibility(View.GONE);
            if (mGame.transaction(0, -price, 0)) {
                v.setVisibility(View.INVISIBLE);
                hideTellingText();
                
                bonusCash.setText("-" + price + " cash");
                bonusXP.setVisibility(View.GONE);
                bonusCash.setVisibility(View.VISIBLE);
                bonusWeed.setVisibility(View.GONE);
                findViewById(R.id.bonus_holder).startAnimation(bonusAnimation);

                animatePay();

                // Each stored flag is the same preference that setButtons checks before showing
                // the buy button, so a bought item is never offered again. The box purchase
                // completes no task.
                switch (v.getId()) {
                case R.id.btn_buyaplayer:
                    Game.preferences.edit().putBoolean("player", true).commit();
                    mGame.taskComplete(Game.Tasks.player);
                    break;
                case R.id.btn_buyabox:
                    Game.preferences.edit().putBoolean("box", true).commit();
                    break;
                case R.id.btn_buyasafe:
                    Game.preferences.edit().putBoolean("safe", true).commit();
                    mGame.taskComplete(Game.Tasks.lee);
                    break;
                case R.id.btn_buyabong:
                    Game.preferences.edit().putBoolean("bong", true).commit();
                    mGame.taskComplete(Game.Tasks.bong);
                    break;
                case R.id.btn_buyasofa:
                    Game.preferences.edit().putBoolean("sofa", true).commit();
                    mGame.taskComplete(Game.Tasks.sofa);
                    break;
                case R.id.btn_buyapanties:
                    Game.preferences.edit().putBoolean("panties", true).commit();
                    mGame.taskComplete(Game.Tasks.get_panties);
                    break;
                case R.id.btn_buyatrance:
                    Game.preferences.edit().putBoolean("trance", true).commit();
                    // The trance purchase also consumes the fifth VINYL entry. That is the same
                    // item whose "unlocked_" sku preference lets setButtons enable this button
                    // below the trance level.
                    mGame.consumeItem(Game.VINYL[4]);
                    mGame.taskComplete(Game.Tasks.get_trance);
                    break;
                case R.id.btn_buyashotgun:
                    Game.preferences.edit().putBoolean("shotgun", true).commit();
                    mGame.taskComplete(Game.Tasks.shotgun);
                    break;
                case R.id.btn_buyapainting:
                    Game.preferences.edit().putBoolean("painting", true).commit();
                    mGame.taskComplete(Game.Tasks.painting);
                    break;
                }

                // Refreshes the desk and room after the new flag is stored, so they can show the
                // item just bought.
                mGame.updateDesk();
                mGame.updateRoom();
            }
        }
    };

    /**
     * Hands control to the Game lapdance flow. This dialog does not hide itself here.
     */
    View.OnClickListener lapdanceOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            findViewById(R.id.hint_back).setVisibility(View.GONE);

            v.setVisibility(View.INVISIBLE);
            mGame.lapdance();
        }
    };

    /**
     * Runs the shotgun scene. The gun, muzzle fire and photo animations start together, a random
     * cash reward is paid when the photo animation ends, and the dialog closes after a fixed
     * delay.
     */
    View.OnClickListener shootOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            findViewById(R.id.hint_back).setVisibility(View.GONE);
            v.setVisibility(View.INVISIBLE);
            Game.soundManager.play(R.raw.shotgun);

            final ImageView shootGun = (ImageView) findViewById(R.id.shoot_gun);
            final ImageView shootFire = (ImageView) findViewById(R.id.shoot_fire);
            Animation shotgunAnimation = AnimationUtils.loadAnimation(mGame, R.anim.shoot_gun);
            Animation shotgunFireAnimation = AnimationUtils.loadAnimation(mGame, R.anim.shoot_fire);
            Animation photoAnimation = AnimationUtils.loadAnimation(mGame, R.anim.shoot_photo);

            // Each animation starts before its view is made visible, so the first frame is already
            // drawn under the animation's transform.
            shootGun.startAnimation(shotgunAnimation);
            shootFire.startAnimation(shotgunFireAnimation);
            findViewById(R.id.photo).startAnimation(photoAnimation);

            shootGun.setVisibility(View.VISIBLE);
            shootFire.setVisibility(View.VISIBLE);

            shotgunFireAnimation.setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    shootFire.setVisibility(View.GONE);
                }
            });

            photoAnimation.setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // nextInt(100) gives 0 to 99 cash. A zero roll still passes through
                    // transaction and shows "+0 cash".
                    int cash = (new Random()).nextInt(100);
                    // The return value is ignored here, unlike in the other listeners: the label
                    // shows the amount whether or not the transaction succeeds.
                    mGame.transaction(0, cash, 0);
                    
                    bonusCash.setText("+" + cash + " cash");
                    bonusXP.setVisibility(View.GONE);
                    bonusCash.setVisibility(View.VISIBLE);
                    bonusWeed.setVisibility(View.GONE);
                    findViewById(R.id.bonus_holder).startAnimation(bonusAnimation);
                    
                    findViewById(R.id.photo).setVisibility(View.GONE);
                }
            });

            // The Handler is created on the UI thread inside a click, so the runnable runs there
            // too. After 4000 ms it closes the dialog and completes the shoot task, whatever state
            // the photo animation is in.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    hide();
                    mGame.taskComplete(Game.Tasks.shoot);
                }
            }, 4000);
        }
    };

    /**
     * Only shown for the alien, and not at the end level. The Game warp flow takes over from here.
     */
    View.OnClickListener warpOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            findViewById(R.id.hint_back).setVisibility(View.GONE);

            v.setVisibility(View.INVISIBLE);
            mGame.warp();
        }
    };

    /**
     * Only shown for santa. It passes a bonus from generateBonus to the shared popup dialog
     * without any transaction of its own.
     */
    View.OnClickListener christmasOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            findViewById(R.id.hint_back).setVisibility(View.GONE);
            v.setVisibility(View.INVISIBLE);
            Game.popupDialog.showChristmasItem(mGame.generateBonus());
        }
    };

    /**
     * The context must be the Game activity because of the cast. The no-title window feature is
     * requested here because it has to be set before content is added, and onCreate adds content.
     */
    protected Client(Context context) {
        super(context);
        mGame = (Game) context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the view tree on first show and wires every button. showClient calls show()
        // before it touches any view, which guarantees that this has run first.
        super.onCreate(savedInstanceState);
        
        DisplayMetrics metrics = mGame.getResources().getDisplayMetrics();
        // Short portrait screens, 480 pixels high or less, get a compact layout. Both layouts must
        // define every id used in this class, since the lookups below do not check for null.
        if (metrics.heightPixels <= 480 && mGame.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.client_h480dp);
        } else {
            setContentView(R.layout.client);
        }
        
        findViewById(R.id.btn_pissoff).setOnClickListener(pissoffOnClickListener);
        findViewById(R.id.btn_rollajoint).setOnClickListener(rollajointOnClickListener);
        findViewById(R.id.btn_smokeabong).setOnClickListener(smokeabongOnClickListener);
        findViewById(R.id.btn_sell).setOnClickListener(sellOnClickListener);
        findViewById(R.id.btn_pay).setOnClickListener(payOnClickListener);
        findViewById(R.id.btn_trade).setOnClickListener(tradeOnClickListener);
        // The nine shop buttons share one listener, which tells them apart by view id.
        findViewById(R.id.btn_buyaplayer).setOnClickListener(buyOnClickListener);
        findViewById(R.id.btn_buyabox).setOnClickListener(buyOnClickListener);
        findViewById(R.id.btn_buyasafe).setOnClickListener(buyOnClickListener);
        findViewById(R.id.btn_buyabong).setOnClickListener(buyOnClickListener);
        findViewById(R.id.btn_buyasofa).setOnClickListener(buyOnClickListener);
        findViewById(R.id.btn_buyapanties).setOnClickListener(buyOnClickListener);
        findViewById(R.id.btn_buyatrance).setOnClickListener(buyOnClickListener);
        findViewById(R.id.btn_buyashotgun).setOnClickListener(buyOnClickListener);
        findViewById(R.id.btn_buyapainting).setOnClickListener(buyOnClickListener);
        findViewById(R.id.btn_lapdance).setOnClickListener(lapdanceOnClickListener);
        findViewById(R.id.btn_shoot).setOnClickListener(shootOnClickListener);
        findViewById(R.id.btn_warp).setOnClickListener(warpOnClickListener);
        findViewById(R.id.btn_christmas).setOnClickListener(christmasOnClickListener);

        // These fields are only assigned here, so the listeners that use them depend on onCreate
        // having run. It has, because buttons can only be clicked once the dialog is shown.
        bonusXP = (TextViewNormal) findViewById(R.id.bonus_xp);
        bonusCash = (TextViewNormal) findViewById(R.id.bonus_cash);
        bonusWeed = (TextViewNormal) findViewById(R.id.bonus_weed);
        bonusAnimation = AnimationUtils.loadAnimation(mGame, R.anim.bonus);
        // Set once and reused by every listener. When the bonus float ends, all three labels are
        // hidden whichever ones were shown.
        bonusAnimation.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.bonus_xp).setVisibility(View.GONE);
                findViewById(R.id.bonus_cash).setVisibility(View.GONE);
                findViewById(R.id.bonus_weed).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Calling super.show first creates the dialog, and with it runs onCreate, on first use. The
     * client pause and door sound come after that.
     */
    @Override
    public void show() {
        super.show();
        isShowing = true;
        mGame.pauseClients();
        Game.soundManager.play(R.raw.door_open);
    }

    /**
     * Every exit path goes through this method, so the clients resume however the visit ends.
     */
    @Override
    public void hide() {
        super.hide();
        isShowing = false;
        mGame.resumeClients();
    }

    /**
     * Overridden without calling super, so the back key never closes the dialog. It only shows a
     * hint, which the next button click hides again.
     */
    @Override
    public void onBackPressed() {
        findViewById(R.id.hint_back).setVisibility(View.VISIBLE);
    }

    /*
     * SHOW CLIENT
     */
    public void showClient(Clients client) {
        // show() runs first so that onCreate has built the views before the lookups below use
        // them.
        show();
        
        mClient = client;
        // Stored on Game as well as here, so the most recent client can be read without a
        // reference to this dialog.
        Game.lastClient = client;
        // The string array resource is named exactly after the enum constant. getIdentifier
        // returns 0 when no such array exists.
        mCatchphrases = mGame.getResources().getStringArray(mGame.getResources().getIdentifier(mClient.name(), "array", mGame.getPackageName()));
        
        // DEAL
        if (mClient == Clients.jesus_jhamal) {
            mDeal = new Deal(mCatchphrases[2], 0, Game.getLevel() * 300);
        } else if (mClient == Clients.mr_malone) {
            mDeal = new Deal(mCatchphrases[2], 0, Game.getLevel() * 500);
        } else if (mClient == Clients.alien) {
            // The alien asks for all the player's weed and offers a third of it, rounded down,
            // which the trade pays as XP. With 2 weed that is 0, and setTellingText then hides the
            // button holder.
            mDeal = new Deal(mCatchphrases[2], Game.getWeed(), Game.getWeed() / 3);
        } else {
            mDeal = getDeal(mClient);
        }

        // NAME
        ((TextViewNormal) findViewById(R.id.name)).setText(mCatchphrases[0]);

        // PHOTO
        ((ImageView) findViewById(R.id.photo)).setImageResource(mGame.getResources().getIdentifier("photo_" + mClient + "_0", "drawable", mGame.getPackageName()));

        // REST
        setTellingText(mDeal);

        // Resets every view a previous visit may have left changed, because the dialog instance
        // and its views are reused between clients.
        findViewById(R.id.photo).setVisibility(View.VISIBLE);
        findViewById(R.id.shoot_gun).setVisibility(View.GONE);
        findViewById(R.id.shoot_fire).setVisibility(View.GONE);
        findViewById(R.id.smoke).setVisibility(View.GONE);
        findViewById(R.id.bonus_xp).setVisibility(View.GONE);
        findViewById(R.id.bonus_cash).setVisibility(View.GONE);
        findViewById(R.id.bonus_weed).setVisibility(View.GONE);
        findViewById(R.id.btn_pay).setVisibility(View.GONE);
        findViewById(R.id.btn_trade).setVisibility(View.GONE);
        findViewById(R.id.btn_buyaplayer).setVisibility(View.GONE);
        findViewById(R.id.btn_buyabox).setVisibility(View.GONE);
        findViewById(R.id.btn_buyasafe).setVisibility(View.GONE);
        findViewById(R.id.btn_buyabong).setVisibility(View.GONE);
        findViewById(R.id.btn_buyasofa).setVisibility(View.GONE);
        findViewById(R.id.btn_buyapanties).setVisibility(View.GONE);
        findViewById(R.id.btn_buyatrance).setVisibility(View.GONE);
        findViewById(R.id.btn_buyashotgun).setVisibility(View.GONE);
        findViewById(R.id.btn_buyapainting).setVisibility(View.GONE);
        findViewById(R.id.btn_lapdance).setVisibility(View.GONE);
        findViewById(R.id.btn_shoot).setVisibility(View.GONE);
        findViewById(R.id.btn_warp).setVisibility(View.GONE);
        findViewById(R.id.btn_christmas).setVisibility(View.GONE);
        // Every client starts with piss off, roll a joint and sell visible. setButtons then hides
        // or adds buttons for special clients.
        findViewById(R.id.btn_pissoff).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_rollajoint).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_sell).setVisibility(View.VISIBLE);
        
        // The bong option only appears once the bong has been bought, whichever client is
        // visiting.
        if (Game.preferences.getBoolean("bong", false)) {
            findViewById(R.id.btn_smokeabong).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_smokeabong).setVisibility(View.GONE);
        }

        
        // PRICES
        if (mClient == Clients.ian)
            price = Game.PRICE_PLAYER;
        if (mClient == Clients.ryan)
            price = Game.PRICE_BOX;
        if (mClient == Clients.lee)
            price = Game.PRICE_SAFE;
        if (mClient == Clients.bob)
            price = Game.PRICE_BONG;
        if (mClient == Clients.nancy)
            price = Game.PRICE_SOFA;
        if (mClient == Clients.sandy)
            price = Game.PRICE_PANTIES;
        if (mClient == Clients.ultimator)
            price = Game.PRICE_TRANCE;
        if (mClient == Clients.mike)
            price = Game.PRICE_SHOTGUN;
        if (mClient == Clients.mary)
            price = Game.PRICE_PAINTING;

        // setButtons runs last because it reads price and mDeal, which are both set above.
        setButtons();
    }
    
    /**
     * Only ever adds to or removes from the default button set that showClient built. It does not
     * reset other buttons, so it is safe to call again after a smoke animation.
     */
    void setButtons() {
        if (mClient == Clients.santa) {
            TextButton btn = (TextButton) findViewById(R.id.btn_christmas);
            btn.setVisibility(View.VISIBLE);
        }
        if (mClient == Clients.jane) {
            TextButton btn = (TextButton) findViewById(R.id.btn_lapdance);
            btn.setVisibility(View.VISIBLE);
        }
        // The pay clients have no joint, bong or sell options. Their price is taken from the
        // deal's cash, which overrides anything set earlier.
        if (mClient == Clients.jesus_jhamal || mClient == Clients.mr_malone) {
            price = mDeal.cash;

            findViewById(R.id.btn_rollajoint).setVisibility(View.GONE);
            findViewById(R.id.btn_smokeabong).setVisibility(View.GONE);
            findViewById(R.id.btn_sell).setVisibility(View.GONE);

            TextButton btn = (TextButton) findViewById(R.id.btn_pay);
            btn.setVisibility(View.VISIBLE);
            btn.setText(mGame.getResources().getString(R.string.pay, price));
        }
        // The shoot option is added next to pay, and only for jesus_jhamal once the shotgun is
        // owned.
        if (mClient == Clients.jesus_jhamal && Game.preferences.getBoolean("shotgun", false)) {
            findViewById(R.id.btn_shoot).setVisibility(View.VISIBLE);
        }
        if (mClient == Clients.alien) {
            findViewById(R.id.btn_rollajoint).setVisibility(View.GONE);
            findViewById(R.id.btn_smokeabong).setVisibility(View.GONE);
            findViewById(R.id.btn_sell).setVisibility(View.GONE);
            findViewById(R.id.btn_trade).setVisibility(View.VISIBLE);
            // Warp is hidden only when the level equals the end level's ordinal. Levels are
            // compared to Levels ordinals throughout.
            if (Game.getLevel() == Game.Levels.end.ordinal()) {
                findViewById(R.id.btn_warp).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btn_warp).setVisibility(View.VISIBLE);
            }
        }
        // The same pattern repeats for every shop client: show the button only while the item is
        // not owned. Below the required level the button is disabled and shows that level;
        // otherwise it shows the price.
        if (mClient == Clients.ian && !Game.preferences.getBoolean("player", false)) {
            TextButton btn = (TextButton) findViewById(R.id.btn_buyaplayer);
            btn.setVisibility(View.VISIBLE);
            if (Game.getLevel() < Game.Levels.vinyl.ordinal()) {
                btn.setText(mGame.getResources().getString(R.string.level_required, Game.Levels.vinyl.ordinal()));
                btn.setEnabled(false);
            } else {
                btn.setText(mGame.getResources().getString(R.string.buy_a_player, price));
                btn.setEnabled(true);
            }
        }
        if (mClient == Clients.ryan && !Game.preferences.getBoolean("box", false)) {
            TextButton btn = (TextButton) findViewById(R.id.btn_buyabox);
            btn.setVisibility(View.VISIBLE);
            if (Game.getLevel() < Game.Levels.vinyl.ordinal()) {
                btn.setText(mGame.getResources().getString(R.string.level_required, Game.Levels.vinyl.ordinal()));
                btn.setEnabled(false);
            } else {
                btn.setText(mGame.getResources().getString(R.string.buy_a_box, price));
                btn.setEnabled(true);
            }
        }
        if (mClient == Clients.lee && !Game.preferences.getBoolean("safe", false)) {
            TextButton btn = (TextButton) findViewById(R.id.btn_buyasafe);
            btn.setVisibility(View.VISIBLE);
            if (Game.getLevel() < Game.Levels.safe.ordinal()) {
                btn.setText(mGame.getResources().getString(R.string.level_required, Game.Levels.safe.ordinal()));
                btn.setEnabled(false);
            } else {
                btn.setText(mGame.getResources().getString(R.string.buy_a_safe, price));
                btn.setEnabled(true);
            }
        }
        if (mClient == Clients.bob && !Game.preferences.getBoolean("bong", false)) {
            TextButton btn = (TextButton) findViewById(R.id.btn_buyabong);
            btn.setVisibility(View.VISIBLE);
            if (Game.getLevel() < Game.Levels.bong.ordinal()) {
                btn.setText(mGame.getResources().getString(R.string.level_required, Game.Levels.bong.ordinal()));
                btn.setEnabled(false);
            } else {
                btn.setText(mGame.getResources().getString(R.string.buy_a_bong, price));
                btn.setEnabled(true);
            }
        }
        if (mClient == Clients.nancy && !Game.preferences.getBoolean("sofa", false)) {
            TextButton btn = (TextButton) findViewById(R.id.btn_buyasofa);
            btn.setVisibility(View.VISIBLE);
            if (Game.getLevel() < Game.Levels.sofa.ordinal()) {
                btn.setText(mGame.getResources().getString(R.string.level_required, Game.Levels.sofa.ordinal()));
                btn.setEnabled(false);
            } else {
                btn.setText(mGame.getResources().getString(R.string.buy_a_sofa, price));
                btn.setEnabled(true);
            }
        }
        if (mClient == Clients.sandy && !Game.preferences.getBoolean("panties", false)) {
            TextButton btn = (TextButton) findViewById(R.id.btn_buyapanties);
            btn.setVisibility(View.VISIBLE);
            if (Game.getLevel() < Game.Levels.panties.ordinal()) {
                btn.setText(mGame.getResources().getString(R.string.level_required, Game.Levels.panties.ordinal()));
                btn.setEnabled(false);
            } else {
                btn.setText(mGame.getResources().getString(R.string.buy_a_panties, price));
                btn.setEnabled(true);
            }
        }
        if (mClient == Clients.ultimator && !Game.preferences.getBoolean("trance", false)) {
            TextButton btn = (TextButton) findViewById(R.id.btn_buyatrance);
            btn.setVisibility(View.VISIBLE);
            // Trance is the one item with a second way in. Owning the fifth VINYL entry's unlock
            // enables the button even below the trance level.
            if (Game.getLevel() < Game.Levels.trance.ordinal() && !Game.preferences.getBoolean("unlocked_" + Game.VINYL[4].sku, false)) {
                btn.setText(mGame.getResources().getString(R.string.level_required, Game.Levels.trance.ordinal()));
                btn.setEnabled(false);
            } else {
                btn.setText(mGame.getResources().getString(R.string.buy_a_trance, price));
                btn.setEnabled(true);
            }
        }
        if (mClient == Clients.mike && !Game.preferences.getBoolean("shotgun", false)) {
            TextButton btn = (TextButton) findViewById(R.id.btn_buyashotgun);
            btn.setVisibility(View.VISIBLE);
            if (Game.getLevel() < Game.Levels.shotgun.ordinal()) {
                btn.setText(mGame.getResources().getString(R.string.level_required, Game.Levels.shotgun.ordinal()));
                btn.setEnabled(false);
            } else {
                btn.setText(mGame.getResources().getString(R.string.buy_a_shotgun, price));
                btn.setEnabled(true);
            }
        }
        if (mClient == Clients.mary && !Game.preferences.getBoolean("painting", false)) {
            TextButton btn = (TextButton) findViewById(R.id.btn_buyapainting);
            btn.setVisibility(View.VISIBLE);
            // The painting is gated on the alien level.
            if (Game.getLevel() < Game.Levels.alien.ordinal()) {
                btn.setText(mGame.getResources().getString(R.string.level_required, Game.Levels.alien.ordinal()));
                btn.setEnabled(false);
            } else {
                btn.setText(mGame.getResources().getString(R.string.buy_a_painting, price));
                btn.setEnabled(true);
            }
        }
    }

    /**
     * Shows a deal's phrase with an entry animation and fills the weed and cash labels. It then
     * decides which panels are visible from the deal's numbers alone.
     */
    private void setTellingText(Deal deal) {
        ((TextViewScript) findViewById(R.id.tell)).setText(deal.phrase);
        Animation textInAnimation = AnimationUtils.loadAnimation(mGame, R.anim.client_text_in);
        findViewById(R.id.tell).startAnimation(textInAnimation);
        
        ((TextViewNormal) findViewById(R.id.deal_weed)).setText(String.valueOf(deal.weed) + " weed");
        ((TextViewNormal) findViewById(R.id.deal_cash)).setText(String.valueOf(deal.cash) + " cash");

        // For the alien, the same cash number is labelled as XP and the cash label is hidden,
        // matching what the trade listener pays.
        if (mClient == Clients.alien) {
            findViewById(R.id.deal_xp).setVisibility(View.VISIBLE);
            findViewById(R.id.deal_cash).setVisibility(View.GONE);
            ((TextViewNormal) findViewById(R.id.deal_xp)).setText(String.valueOf(deal.cash) + " xp");
        } else {
            findViewById(R.id.deal_xp).setVisibility(View.GONE);
            findViewById(R.id.deal_cash).setVisibility(View.VISIBLE);
        }

        // A zero weed amount hides the whole deal panel. INVISIBLE keeps its space, so the layout
        // does not jump.
        if (deal.weed == 0) {
            findViewById(R.id.deal).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.deal).setVisibility(View.VISIBLE);
        }

        // A zero cash amount hides the holder of the action buttons.
        if (deal.cash == 0) {
            findViewById(R.id.btn_holder).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.btn_holder).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays only the exit animation. The text stays set and is replaced at the next
     * setTellingText.
     */
    private void hideTellingText() {
        Animation textOutAnimation = AnimationUtils.loadAnimation(mGame, R.anim.client_text_out);
        findViewById(R.id.tell).startAnimation(textOutAnimation);
    }

    /**
     * The door sound plays at once, and hide() runs only when the photo's exit animation ends.
     */
    private void animatePissoff() {
        Game.soundManager.play(R.raw.door_close);

        Animation pissoffAnimation = AnimationUtils.loadAnimation(mGame, R.anim.piss_off);
        pissoffAnimation.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                hide();
            }
        });

        findViewById(R.id.photo).startAnimation(pissoffAnimation);
    }

    /**
     * Plays the hand, cash and weed exchange on four views at once. All four are cleaned up and
     * the dialog closed when the cash animation ends, so that animation must be the longest or the
     * others are cut off.
     */
    private void animateSell() {
        final ImageView leftHand = (ImageView) findViewById(R.id.sell_left_hand);
        Animation leftHandAnimation = AnimationUtils.loadAnimation(mGame, R.anim.sell_left_hand);
        leftHand.startAnimation(leftHandAnimation); 
        leftHand.setVisibility(View.VISIBLE);
        final ImageView rightHand = (ImageView) findViewById(R.id.sell_right_hand);
        Animation rightHandAnimation = AnimationUtils.loadAnimation(mGame, R.anim.sell_right_hand);
        rightHand.startAnimation(rightHandAnimation); 
        rightHand.setVisibility(View.VISIBLE);

        final ImageView cashView = (ImageView) findViewById(R.id.sell_cash);
        Animation cashAnimation = AnimationUtils.loadAnimation(mGame, R.anim.sell_cash);
        cashView.startAnimation(cashAnimation); 
        cashView.setVisibility(View.VISIBLE);

        final ImageView hashView = (ImageView) findViewById(R.id.sell_hash);
        Animation hashAnimation = AnimationUtils.loadAnimation(mGame, R.anim.sell_hash);
        hashView.startAnimation(hashAnimation); 
        hashView.setVisibility(View.VISIBLE);

        cashAnimation.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                leftHand.setVisibility(View.GONE);
                rightHand.setVisibility(View.GONE);
                cashView.setVisibility(View.GONE);
                hashView.setVisibility(View.GONE);
                hide();
            }
        });
    }

    /**
     * Like animateSell but with three views. The cash view runs the weed animation resource here,
     * and its end triggers the cleanup and hide().
     */
    private void animatePay() {
        final ImageView leftHand = (ImageView) findViewById(R.id.sell_left_hand);
        Animation leftHandAnimation = AnimationUtils.loadAnimation(mGame, R.anim.sell_left_hand);
        leftHand.startAnimation(leftHandAnimation); 
        leftHand.setVisibility(View.VISIBLE);
        final ImageView rightHand = (ImageView) findViewById(R.id.sell_right_hand);
        Animation rightHandAnimation = AnimationUtils.loadAnimation(mGame, R.anim.sell_right_hand);
        rightHand.startAnimation(rightHandAnimation); 
        rightHand.setVisibility(View.VISIBLE);

        final ImageView cashView = (ImageView) findViewById(R.id.sell_cash);
        Animation cashAnimation = AnimationUtils.loadAnimation(mGame, R.anim.sell_hash);
        cashView.startAnimation(cashAnimation); 
        cashView.setVisibility(View.VISIBLE);

        cashAnimation.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                leftHand.setVisibility(View.GONE);
                rightHand.setVisibility(View.GONE);
                cashView.setVisibility(View.GONE);
                hide();
            }
        });
    }

    /**
     * Like animateSell, but the right hand is the claw view and the cash slot shows the XP image.
     * The cash animation's end again drives the cleanup and hide().
     */
    private void animateTrade() {
        final ImageView leftHand = (ImageView) findViewById(R.id.sell_left_hand);
        Animation leftHandAnimation = AnimationUtils.loadAnimation(mGame, R.anim.sell_left_hand);
        leftHand.startAnimation(leftHandAnimation); 
        leftHand.setVisibility(View.VISIBLE);
        final ImageView rightHand = (ImageView) findViewById(R.id.sell_right_claw);
        Animation rightHandAnimation = AnimationUtils.loadAnimation(mGame, R.anim.sell_right_hand);
        rightHand.startAnimation(rightHandAnimation); 
        rightHand.setVisibility(View.VISIBLE);

        final ImageView cashView = (ImageView) findViewById(R.id.sell_xp);
        Animation cashAnimation = AnimationUtils.loadAnimation(mGame, R.anim.sell_cash);
        cashView.startAnimation(cashAnimation); 
        cashView.setVisibility(View.VISIBLE);

        final ImageView hashView = (ImageView) findViewById(R.id.sell_hash);
        Animation hashAnimation = AnimationUtils.loadAnimation(mGame, R.anim.sell_hash);
        hashView.startAnimation(hashAnimation); 
        hashView.setVisibility(View.VISIBLE);

        cashAnimation.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                leftHand.setVisibility(View.GONE);
                rightHand.setVisibility(View.GONE);
                cashView.setVisibility(View.GONE);
                hashView.setVisibility(View.GONE);
                hide();
            }
        });
    }

    /**
     * The flag is final so the anonymous listener can read it. When true, the burglary starts
     * before the dialog hides.
     */
    private void animateFist(final boolean burglary) {
        Game.soundManager.play(R.raw.punch);

        final ImageView fist = (ImageView) findViewById(R.id.fist);

        Animation fistAnimation = AnimationUtils.loadAnimation(mGame, R.anim.fist);
        fistAnimation.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                fist.setVisibility(View.GONE);
                if (burglary) {
                    mGame.burglary();
                }
                hide();
            }
        });

        // The animation starts before the fist is made visible, matching the other animations.
        fist.startAnimation(fistAnimation); 
        fist.setVisibility(View.VISIBLE);
    }

    /**
     * Builds an endlessly scrolling smoke layer, then fades in the smoke overlay. When the fade-in
     * ends, the visit switches to the stoned deal.
     */
    private void animateSmoke() {
        Game.soundManager.play(R.raw.lighter);
        Game.soundManager.play(R.raw.smoke);

        // Reads the background's laid-out height, which is only non-zero once the dialog has been
        // laid out. The listener runs after a click on a shown dialog, so this holds.
        int screenHeight = findViewById(R.id.background).getHeight();
        LinearLayout smokeTile = (LinearLayout) findViewById(R.id.smoke_tile);
        // The tile is twice the screen height and hangs one screen height below the bottom. Moving
        // it up by exactly one screen height then repeating returns to the start: with a 800 px
        // screen, it slides from 0 to -800 every 7 s.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2 * screenHeight);
        layoutParams.setMargins(0, 0, 0, -screenHeight);
        smokeTile.setLayoutParams(layoutParams);

        TranslateAnimation smokeAnimation = new TranslateAnimation(0, 0, 0, -screenHeight); 
        smokeAnimation.setDuration(7000);
        smokeAnimation.setInterpolator(new LinearInterpolator());
        smokeAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        smokeTile.startAnimation(smokeAnimation);

        final RelativeLayout smoke = (RelativeLayout) findViewById(R.id.smoke);
        Animation smokeInAnimation = AnimationUtils.loadAnimation(mGame, R.anim.roll_a_joint_in);

        smokeInAnimation.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Runs once the smoke-in animation ends. These literal prices replace the PRICE
            // constants for the rest of the visit, and setButtons then rebuilds the buy labels
            // with them.
            public void onAnimationEnd(Animation animation) {
                // START STONED DEAL
                // PRICES
                if (mClient == Clients.ian)
                    price = 2000;
                if (mClient == Clients.ryan)
                    price = 1500;
                if (mClient == Clients.lee)
                    price = 6000;
                if (mClient == Clients.bob)
                    price = 15000;
                if (mClient == Clients.nancy)
                    price = 30000;
                if (mClient == Clients.sandy)
                    price = 4000;
                if (mClient == Clients.ultimator)
                    price = 7000;
                if (mClient == Clients.mike)
                    price = 70000;
                if (mClient == Clients.mary)
                    price = 3500;

                setButtons();
                // Any exception while building the stoned deal or loading the "_1" photo is
                // swallowed. The earlier deal and photo then stay on screen.
                try {
                    mDeal = getStonedDeal(mClient);
                    ((ImageView) findViewById(R.id.photo)).setImageResource(mGame.getResources().getIdentifier("photo_" + mClient + "_1", "drawable", mGame.getPackageName()));
                    setTellingText(mDeal);
                } catch (Exception e) {
                }
            }
        });

        smoke.setVisibility(View.VISIBLE);
        smoke.startAnimation(smokeInAnimation);
    }

    /**
     * The same scene as animateSmoke, with the bong sounds and a 4000 ms scroll period, so the
     * smoke rises faster. When the fade-in ends it switches to a bong deal.
     */
    private void animateBong() {
        Game.soundManager.play(R.raw.lighter);
        Game.soundManager.play(R.raw.bong);
        
        int screenHeight = findViewById(R.id.background).getHeight();
        LinearLayout smokeTile = (LinearLayout) findViewById(R.id.smoke_tile);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2 * screenHeight);
        layoutParams.setMargins(0, 0, 0, -screenHeight);
        smokeTile.setLayoutParams(layoutParams);

        TranslateAnimation smokeAnimation = new TranslateAnimation(0, 0, 0, -screenHeight); 
        smokeAnimation.setDuration(4000);
        smokeAnimation.setInterpolator(new LinearInterpolator());
        smokeAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        smokeTile.startAnimation(smokeAnimation);

        final RelativeLayout smoke = (RelativeLayout) findViewById(R.id.smoke);
        Animation smokeInAnimation = AnimationUtils.loadAnimation(mGame, R.anim.roll_a_joint_in);

        smokeInAnimation.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Applies the same literal prices as the joint path before rebuilding the buttons.
            public void onAnimationEnd(Animation animation) {
                // START BONG DEAL
                // PRICES
                if (mClient == Clients.ian)
                    price = 2000;
                if (mClient == Clients.ryan)
                    price = 1500;
                if (mClient == Clients.lee)
                    price = 6000;
                if (mClient == Clients.bob)
                    price = 15000;
                if (mClient == Clients.nancy)
                    price = 30000;
                if (mClient == Clients.sandy)
                    price = 4000;
                if (mClient == Clients.ultimator)
                    price = 7000;
                if (mClient == Clients.mike)
                    price = 70000;
                if (mClient == Clients.mary)
                    price = 3500;

                setButtons();
                try {
                    mDeal = getBongDeal(mClient);
                    ((ImageView) findViewById(R.id.photo)).setImageResource(mGame.getResources().getIdentifier("photo_" + mClient + "_1", "drawable", mGame.getPackageName()));
                    setTellingText(mDeal);
                } catch (Exception e) {
                }
            }
        });

        smoke.setVisibility(View.VISIBLE);
        smoke.startAnimation(smokeInAnimation);
    }

    /**
     * Picks one normal deal uniformly from those unlocked. For example, at level 5 with only the
     * second CUSTOMIZE sku owned, the candidates are indexes 2, 3 and 5, each with a one-in-three
     * chance.
     */
    private Deal getDeal(Clients client) {
        Random rnd = new Random();

        ArrayList<String> deals = new ArrayList<String>();

        // first one always unlocked
        deals.add(mCatchphrases[2]);
        // The level must be strictly above 3, so at level 3 only the first deal is available.
        if (Game.getLevel() > 3) {
            deals.add(mCatchphrases[3]);
        }
        // Each owned CUSTOMIZE sku, read as a boolean preference, unlocks one more catchphrase,
        // from index 4 to 7 in order.
        if (Game.preferences.getBoolean(Game.CUSTOMIZE[0].sku, false)) {
            deals.add(mCatchphrases[4]);
        }
        if (Game.preferences.getBoolean(Game.CUSTOMIZE[1].sku, false)) {
            deals.add(mCatchphrases[5]);
        }
        if (Game.preferences.getBoolean(Game.CUSTOMIZE[2].sku, false)) {
            deals.add(mCatchphrases[6]);
        }
        if (Game.preferences.getBoolean(Game.CUSTOMIZE[3].sku, false)) {
            deals.add(mCatchphrases[7]);
        }

        // The list is never empty because index 2 is always added, so nextInt never gets a zero
        // bound.
        return createDeal(deals.get(rnd.nextInt(deals.size())));
    }

    /**
     * The client argument is not read; the deals come from mCatchphrases. Every three levels above
     * 3 adds one more phrase: at level 10 the candidates are indexes 8 to 12, five in all.
     */
    private Deal getStonedDeal(Clients client) {
        Random rnd = new Random();

        ArrayList<String> deals = new ArrayList<String>();

        // first two always unlocked
        deals.add(mCatchphrases[8]);
        deals.add(mCatchphrases[9]);
        if (Game.getLevel() > 3) {
            deals.add(mCatchphrases[10]);
        }
        if (Game.getLevel() > 6) {
            deals.add(mCatchphrases[11]);
        }
        if (Game.getLevel() > 9) {
            deals.add(mCatchphrases[12]);
        }
        if (Game.getLevel() > 12) {
            deals.add(mCatchphrases[13]);
        }

        return createDeal(deals.get(rnd.nextInt(deals.size())));
    }

    /**
     * Always picks index 14 or 15 with equal chance, whatever the level or purchases. The client
     * argument is not read here either.
     */
    private Deal getBongDeal(Clients client) {
        Random rnd = new Random();

        ArrayList<String> deals = new ArrayList<String>();

        // both always unlocked
        deals.add(mCatchphrases[14]);
        deals.add(mCatchphrases[15]);
        return createDeal(deals.get(rnd.nextInt(deals.size())));
    }

    // Parses "phrase|weed=cash"
    private Deal createDeal(String line) {
        // Splits at the first "|" and the first "=". For "Hey|3=45" that gives phrase "Hey", weed
        // 3 and cash 45.
        String phrase = line.substring(0, line.indexOf("|"));
        // A line without "|" or "=", or with a non-number between them, throws. Only the smoke
        // callbacks catch it; in showClient it propagates.
        int weed = Integer.valueOf(line.substring(line.indexOf("|") + 1, line.indexOf("=")));
        int cash = Integer.valueOf(line.substring(line.indexOf("=") + 1, line.length()));
        return new Deal(phrase, weed, cash);
    }

    /**
     * Bonus labels and their shared float animation. They are looked up and created in onCreate,
     * and every listener that reports a change uses them.
     */
    private TextViewNormal bonusXP;
    private TextViewNormal bonusCash;
    private TextViewNormal bonusWeed;
    private Animation bonusAnimation;
}
