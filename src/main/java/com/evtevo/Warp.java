/*
 * Runs a paid "warp" that fills the current level's XP bar. Tapping the warp button starts an
 * in-app purchase of the "warp" SKU. On success the purchase is sent for consumption and the
 * spin-and-shrink animation starts at once. Only when consumption succeeds does warpEnd count the
 * displayed XP up to the level maximum and store that maximum in Game. setXP is the one place that
 * redraws the XP number and the bar.
 */
package com.evtevo;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.evtevo.util.IabHelper;
import com.evtevo.util.IabResult;
import com.evtevo.util.Purchase;

public class Warp extends GameActivity {
    AnimationSet anim;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // If the display setup or layout fails, the screen closes and returns early, so nothing
        // below ever looks up views that were not inflated.
        try {
            initDisplay();
            setContentView(R.layout.warp);
        } catch (final Exception e) {
            Game.popupDialog.showError(R.string.bitmap_error);
            finish();
            return;
        }

        findViewById(R.id.level).setVisibility(View.GONE);
        findViewById(R.id.icons).setVisibility(View.GONE);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Game.soundManager.play(R.raw.tap);
                finish();
            }
        });
        findViewById(R.id.warp_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Game.soundManager.play(R.raw.tap);
                purchase("warp");
            }
        });

        setXP(Game.getXP());
        ((TextViewNormal) findViewById(R.id.xp_max)).setText(String.valueOf(Game.getLevelLevel().xp));

        // Only a placeholder; warpStart replaces it with the real animation set.
        anim = new AnimationSet(true);
    }

    void warpStart() {
        Game.soundManager.play(R.raw.warp);
        anim = new AnimationSet(true);
        // Both animations pivot on the same point, 128dp by 150dp converted to pixels, so the
        // image spins and shrinks around one centre.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0f, 360f, Game.dp2px(128), Game.dp2px(150));
        // Scales from 4x down to nothing over the shared 6000 ms, slowing toward the end because
        // of the decelerate interpolator.
        ScaleAnimation scaleAnimation = new ScaleAnimation(4f, 0f, 4f, 0f, Game.dp2px(128), Game.dp2px(150));
        anim.addAnimation(rotateAnimation);
        anim.addAnimation(scaleAnimation);
        anim.setDuration(6000);
        anim.setInterpolator(new DecelerateInterpolator());
        findViewById(R.id.warp_text).setVisibility(View.GONE);
        findViewById(R.id.warp_ted).setVisibility(View.VISIBLE);
        findViewById(R.id.warp_ted).startAnimation(anim);

        findViewById(R.id.warp_processing).setVisibility(View.VISIBLE);
    }

    void warpEnd() {
        findViewById(R.id.warp_processing).setVisibility(View.GONE);
        // countXP must start from the old stored XP, so it runs before Game.setXP overwrites that
        // value with the level maximum.
        countXP(Game.getXP());
        Game.clientDialog.hide();
        Game.setXP(Game.getLevelLevel().xp);
        Game.soundManager.play(R.raw.alien);
    }

    /**
     * The timer length in milliseconds is the XP still missing, and it ticks every 10 ms, so the
     * shown value climbs about one XP per millisecond. Example: maximum 1000 and xp 400 give a 600
     * ms timer, and a tick with 350 ms left shows 650. onFinish writes the exact maximum, because
     * the last tick can fall short of it.
     */
    void countXP(final int xp) {
        new CountDownTimer(Game.getLevelLevel().xp - xp, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                setXP(Game.getLevelLevel().xp - millisUntilFinished);
            }

            @Override
            public void onFinish() {
                setXP(Game.getLevelLevel().xp);
            }
        }.start();
    }

    void setXP(long xp) {
        ((TextViewNormal) findViewById(R.id.xp_value)).setText(String.valueOf(xp));
        float density = getResources().getDisplayMetrics().density;
        // The bar width is the fraction of the level's XP, applied to 130dp. Example: 500 of 1000
        // at density 2 gives 0.5 × 130 × 2 = 130 px.
        int w = (int) (((float) xp / Game.getLevelLevel().xp) * 130f * density);
        int h = (int) (64 * density);
        findViewById(R.id.xp_holder)
                .setLayoutParams(new RelativeLayout.LayoutParams(w, h));
    }

    void purchase(String sku) {
        // The flow starts only when the shared billing dialog reports billing as enabled, and it
        // uses request code 10001. Otherwise the user gets an error.
        if (Game.cashDialog.billingEnabled)
            Game.cashDialog.helper.launchPurchaseFlow(this, sku, 10001, mPurchaseFinishedListener);
        else
            Game.popupDialog.showError("Billing not available");
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("EvteVo", "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                Game.popupDialog.showError("Error purchasing: " + result);
            } else {
                Log.d("EvteVo", "Purchase successful.");
                // Only the "warp" SKU is consumed and animated. The animation starts without
                // waiting for consumption, and warpEnd follows only from the consume callback.
                if (purchase.getSku().equals("warp")) {
                    Log.d("EvteVo", "Purchase is Warp. Starting Warp consumption.");
                    Game.cashDialog.helper.consumeAsync(purchase, mConsumeFinishedListener);
                    warpStart();
                }
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("EvteVo", "Consumption finished. Purchase: " + purchase + ", result: " + result);
            // XP is granted only after a successful consumption. A failure shows an error but
            // leaves the processing indicator as warpStart set it.
            if (result.isSuccess()) {
                Log.d("EvteVo", "Consumption successful. Provisioning.");
                if (purchase.getSku().equals("warp"))
                    warpEnd();
            } else {
                Game.popupDialog.showError("Error while consuming: " + result);
            }
            Log.d("EvteVo", "End consumption flow.");
        }
    };
}
