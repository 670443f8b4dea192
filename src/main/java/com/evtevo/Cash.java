/*
 * Sells in-game cash packs, item unlocks and a warp through in-app billing, and also grants free
 * cash for sharing the game. The constructor starts billing setup. On success it queries the
 * inventory, sets each shop item's "unlocked_" preference from ownership, and consumes any cash or
 * warp purchase still owned. A purchase flow ends in mPurchaseFinishedListener, which consumes
 * cash purchases and unlocks everything else. mConsumeFinishedListener then credits the amount
 * through bonusCash, or sets XP for warp. billingEnabled is written only by the setup callback,
 * and it gates purchases, result forwarding and disposal.
 */
package com.evtevo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.evtevo.util.IabHelper;
import com.evtevo.util.IabResult;
import com.evtevo.util.Inventory;
import com.evtevo.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;

public class Cash extends Dialog {

	/**
	 * Cap on rewarded shares within one 24-hour window, counted in the preferences "share_num" and
	 * "share_time".
	 */
	public static final int MAX_SHARES_PER_DAY = 10;

	/**
	 * Cash credited once a purchase of the matching pack is consumed successfully; for example,
	 * cash_10k adds 10000.
	 */
	public static final int CASH_1K_VALUE = 1000;
	public static final int CASH_10K_VALUE = 10000;
	public static final int CASH_100K_VALUE = 100000;
	public static final int CASH_1000K_VALUE = 1000000;

	/**
	 * Product IDs of the four cash packs, which are consumed after purchase so they can be bought
	 * again.
	 */
	public static final String SKU_CASH_1K = "cash_1k";
	public static final String SKU_CASH_10K = "cash_10k";
	public static final String SKU_CASH_100K = "cash_100k";
	public static final String SKU_CASH_1000K = "cash_1000k";

	/**
	 * Consumable that, once consumed, sets XP to the xp value of Game.getLevelLevel().
	 */
	public static final String SKU_WARP = "warp";

	public static final String SKU_DONATE_1 = "donate_1";
	public static final String SKU_DONATE_5 = "donate_5";
	public static final String SKU_DONATE_10 = "donate_10";

	/**
	 * Cash added for each rewarded share.
	 */
	public static final int SMS_CASH_VALUE = 100;

	public static final int RATE_CASH_VALUE = 1000;
	public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Stays false until setup succeeds, and remains false after a failed setup. While false,
	 * purchase() shows an error and handleActivityResult returns false.
	 */
	boolean billingEnabled;
	IabHelper helper;

	/**
	 * Context the dialog was built with. purchase() casts it to Activity, and bonusCash refreshes
	 * the dashboard and desk only when it is a Game.
	 */
	private Context mContext;

	/**
	 * Setup finishes asynchronously, so a purchase tapped before mSetupFinishedListener runs
	 * reports billing as unavailable.
	 */
	protected Cash(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		helper = new IabHelper(mContext, base64EncodedPublicKey);
		helper.enableDebugLogging(false);
		helper.startSetup(mSetupFinishedListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cash);
		findViewById(R.id.btn_cash1k)
				.setOnClickListener(cash1kOnClickListener);
		findViewById(R.id.btn_cash10k)
				.setOnClickListener(cash10kOnClickListener);
		findViewById(R.id.btn_cash100k)
				.setOnClickListener(cash100kOnClickListener);
		findViewById(R.id.btn_cash1000k)
				.setOnClickListener(cash1000kOnClickListener);
		findViewById(R.id.btn_share)
				.setOnClickListener(shareOnClickListener);
		findViewById(R.id.btn_back)
				.setOnClickListener(backOnClickListener);
	}

	@Override
	public void show() {
		super.show();
		Game.soundManager.play(R.raw.earn);
	}

	/**
	 * Releases the billing helper only when setup succeeded.
	 */
	public void dispose() {
		if (helper != null && billingEnabled)
			helper.dispose();
	}

	/**
	 * The hosting activity must forward its activity results here so the helper can complete a
	 * purchase flow. Returns the helper's answer, or false while billing is disabled.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (billingEnabled)
			return helper.handleActivityResult(requestCode, resultCode, data);
		else
			return false;
	}

	/**
	 * Adds the amount to both the total cash and the desk cash, then refreshes the Game dashboard,
	 * the desk and the open shop's cash label. For example, a rewarded share adds 100 to both.
	 */
	public void bonusCash(int cash) {
		Game.soundManager.play(R.raw.bonus);
		Game.popupDialog.showOk(mContext.getResources().getString(
				R.string.got_cash, cash));
		Game.setCash(Game.getCash() + cash);
		Game.setDeskCash(Game.getDeskCash() + cash);
		if (mContext instanceof Game) {
			((Game) mContext).updateDashboard();
			((Game) mContext).updateDesk();
		}
		if (Shop.isShowing) {
			((TextViewNormal) Game.shopDialog.findViewById(R.id.cash_value))
					.setText(String.valueOf(Game.getCash()));
		}
	}

	View.OnClickListener backOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.soundManager.play(R.raw.tap);
			dismiss();
		}
	};

	public View.OnClickListener cashOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.soundManager.play(R.raw.tap);
			Cash.this.show();
		}
	};

	public View.OnClickListener cash1kOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.soundManager.play(R.raw.tap);
			purchase(SKU_CASH_1K);
		}
	};

	public View.OnClickListener cash10kOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.soundManager.play(R.raw.tap);
			purchase(SKU_CASH_10K);
		}
	};

	public View.OnClickListener cash100kOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.soundManager.play(R.raw.tap);
			purchase(SKU_CASH_100K);
		}
	};

	public View.OnClickListener cash1000kOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.soundManager.play(R.raw.tap);
			purchase(SKU_CASH_1000K);
		}
	};

	public View.OnClickListener shareOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.soundManager.play(R.raw.tap);
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
					mContext.getString(R.string.app_name));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, mContext
					.getResources().getString(R.string.share_message,
							Game.googlePlayUrl));
			mContext.startActivity(Intent.createChooser(sharingIntent,
					mContext.getString(R.string.app_name)));
			// Resets the count when the last rewarded share is more than 24 hours (86400000 ms)
			// old. With no stored time the default is now, so nothing resets.
			if (Game.preferences.getLong("share_time",
					System.currentTimeMillis()) < System.currentTimeMillis()
					- (24 * 3600 * 1000))
				Game.preferences.edit().putInt("share_num", 0).commit();
			// The chooser has already started whether or not a reward follows. Under the cap, the
			// share earns SMS_CASH_VALUE, the count rises by one and the time is restamped, so the
			// window runs from the latest rewarded share. After 10 such shares, an 11th within 24
			// hours shows the limit message.
			if (Game.preferences.getInt("share_num", 0) < MAX_SHARES_PER_DAY) {
				bonusCash(SMS_CASH_VALUE);
				Game.preferences
						.edit()
						.putInt("share_num",
								Game.preferences.getInt("share_num", 0) + 1)
						.commit();
				Game.preferences.edit()
						.putLong("share_time", System.currentTimeMillis())
						.commit();
			} else
				Game.popupDialog.showOk(R.string.share_limit);
		}
	};

	public View.OnClickListener rateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.soundManager.play(R.raw.tap);
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(Game.googlePlayUrl)));
		}
	};

	/**
	 * Expects the clicked view's tag to hold the ShopItem whose SKU is bought.
	 */
	public View.OnClickListener unlockOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.soundManager.play(R.raw.tap);
			ShopItem i = (ShopItem) v.getTag();
			purchase(i.sku);
		}
	};

	/**
	 * On failure, shows the error and leaves billing disabled. On success, enables billing and
	 * only then queries the inventory.
	 */
	IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			Log.d("EvteVo", "Setup finished.");

			if (!result.isSuccess()) {
				Game.popupDialog.showError("Problem setting up in-app billing: "
						+ result);
				billingEnabled = false;
				return;
			} else
				billingEnabled = true;

			Log.d("EvteVo", "Setup successful. Querying inventory.");
			helper.queryInventoryAsync(mGotInventoryListener);
		}
	};

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			Log.d("EvteVo", "Query inventory finished.");

			if (result.isFailure()) {
				Game.popupDialog.showError("Failed to query inventory: "
						+ result);
				return;
			}

			Log.d("EvteVo", "Query inventory was successful.");

			// Gathers the items of all six shop categories so each one's unlocked flag mirrors
			// ownership. Items not owned are written false, so the stored flags follow the
			// inventory rather than earlier values.
			ArrayList<ShopItem> items = new ArrayList<ShopItem>();
			items.addAll(Arrays.asList(Game.WATERING));
			items.addAll(Arrays.asList(Game.SEEDS));
			items.addAll(Arrays.asList(Game.POTS));
			items.addAll(Arrays.asList(Game.FERTILIZERS));
			items.addAll(Arrays.asList(Game.CUSTOMIZE));
			items.addAll(Arrays.asList(Game.VINYL));

			for (ShopItem item : items) {
				if (inventory.hasPurchase(item.sku))
					Game.preferences.edit()
							.putBoolean("unlocked_" + item.sku, true).commit();
				else
					Game.preferences.edit()
							.putBoolean("unlocked_" + item.sku, false)
							.commit();
			}
			Game.shopDialog.update();

			// Cash packs and warp still owned were bought but not yet consumed, so they are
			// consumed now and credited in mConsumeFinishedListener.
			if (inventory.hasPurchase(SKU_CASH_1K)) {
				Log.d("EvteVo", "We have cash. Consuming it.");
				helper.consumeAsync(inventory.getPurchase(SKU_CASH_1K),
						mConsumeFinishedListener);
			}

			if (inventory.hasPurchase(SKU_CASH_10K)) {
				Log.d("EvteVo", "We have cash. Consuming it.");
				helper.consumeAsync(inventory.getPurchase(SKU_CASH_10K),
						mConsumeFinishedListener);
			}

			if (inventory.hasPurchase(SKU_CASH_100K)) {
				Log.d("EvteVo", "We have cash. Consuming it.");
				helper.consumeAsync(inventory.getPurchase(SKU_CASH_100K),
						mConsumeFinishedListener);
			}

			if (inventory.hasPurchase(SKU_CASH_1000K)) {
				Log.d("EvteVo", "We have cash. Consuming it.");
				helper.consumeAsync(inventory.getPurchase(SKU_CASH_1000K),
						mConsumeFinishedListener);
			}

			if (inventory.hasPurchase(SKU_WARP)) {
				Log.d("EvteVo", "We have warp. Consuming it.");
				helper.consumeAsync(inventory.getPurchase(SKU_WARP),
						mConsumeFinishedListener);
			}

			Log.d("EvteVo",
					"Initial inventory query finished; enabling main UI.");
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("EvteVo", "Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (result.isFailure()) {
				Game.popupDialog.showError("Error purchasing: " + result);
				return;
			} else {
				Log.d("EvteVo", "Purchase successful.");

				// Only the four cash SKUs are consumed here; every other SKU takes the path that
				// stores it as unlocked.
				if (purchase.getSku().equals(SKU_CASH_1K)
						|| purchase.getSku().equals(SKU_CASH_10K)
						|| purchase.getSku().equals(SKU_CASH_100K)
						|| purchase.getSku().equals(SKU_CASH_1000K)) {
					Log.d("EvteVo",
							"Purchase is cash. Starting cash consumption.");
					helper.consumeAsync(purchase, mConsumeFinishedListener);
				} else {
					Log.d("EvteVo", "Purchase is item. Congratulating user.");
					Game.soundManager.play(R.raw.bonus);
					Game.preferences
							.edit()
							.putBoolean("unlocked_" + purchase.getSku(), true)
							.commit();
					Game.shopDialog.update();
					// Finds the display name in a string resource named after the SKU followed by
					// "_name".
					int name = mContext.getResources().getIdentifier(
							purchase.getSku() + "_name", "string",
							mContext.getPackageName());
					String nameString = mContext.getResources().getString(name);
					Game.popupDialog.showOk(mContext.getResources().getString(
							R.string.unlocked_item, nameString));
				}
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("EvteVo", "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// Credits by SKU: each cash pack adds its value through bonusCash, and warp sets XP to
			// the current level's xp value. A failed consume credits nothing.
			if (result.isSuccess()) {
				Log.d("EvteVo", "Consumption successful. Provisioning.");
				if (purchase.getSku().equals(SKU_CASH_1K))
					bonusCash(CASH_1K_VALUE);
				if (purchase.getSku().equals(SKU_CASH_10K))
					bonusCash(CASH_10K_VALUE);
				if (purchase.getSku().equals(SKU_CASH_100K))
					bonusCash(CASH_100K_VALUE);
				if (purchase.getSku().equals(SKU_CASH_1000K))
					bonusCash(CASH_1000K_VALUE);
				if (purchase.getSku().equals(SKU_WARP))
					Game.setXP(Game.getLevelLevel().xp);
			} else {
				Game.popupDialog.showError("Error while consuming: " + result);
			}
			Log.d("EvteVo", "End consumption flow.");
		}
	};

	/**
	 * 10001 is the request code given to the purchase flow, whose result must come back through
	 * handleActivityResult.
	 */
	void purchase(String sku) {
		if (billingEnabled)
			helper.launchPurchaseFlow((Activity) mContext, sku, 10001,
					mPurchaseFinishedListener);
		else
			Game.popupDialog.showError("Billing not available");
	}

}
