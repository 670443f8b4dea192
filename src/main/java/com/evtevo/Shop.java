/*
 * Runs the in-game shop as a dialog with six tabbed lists of ShopItem rows, one list per item
 * array held by Game. The constructor builds one adapter per array, and onCreate, which runs on
 * the first show(), binds them to the lists and wires the tab, cash and back buttons. Showing the
 * shop pauses the game's clients and refreshes the cash figure. Hiding it resumes them. A buy tap
 * checks the item's preconditions, charges through Game.transaction, then lets Game apply the item
 * and animates the cash change.
 */
package com.evtevo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

public class Shop extends Dialog {

	/**
	 * Static, so code without a Shop reference can test it; show() sets it and hide() clears it.
	 */
	public static boolean isShowing = false;

	private Game mGame;
	private TabHost tabHost;

	/**
	 * One adapter per Game item array, created in the constructor so they already exist when
	 * onCreate binds them; update() refreshes all six.
	 */
	ItemsAdapter wateringAdapter;
	ItemsAdapter seedsAdapter;
	ItemsAdapter potsAdapter;
	ItemsAdapter fertilizersAdapter;
	ItemsAdapter customizeAdapter;
	ItemsAdapter vinylAdapter;

	protected Shop(Context context) {
		super(context);
		// The context must be the Game activity, or this cast throws ClassCastException.
		mGame = (Game)context;
		// Window features must be requested before content is set, so this is done here rather
		// than after setContentView in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		wateringAdapter = new ItemsAdapter(getContext(), R.layout.shop_item, Game.WATERING);
		seedsAdapter = new ItemsAdapter(getContext(), R.layout.shop_item, Game.SEEDS);
		potsAdapter = new ItemsAdapter(getContext(), R.layout.shop_item, Game.POTS);
		fertilizersAdapter = new ItemsAdapter(getContext(), R.layout.shop_item, Game.FERTILIZERS);
		customizeAdapter = new ItemsAdapter(getContext(), R.layout.shop_item, Game.CUSTOMIZE);
		vinylAdapter = new ItemsAdapter(getContext(), R.layout.shop_item, Game.VINYL);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);

		// These listeners belong to Game.cashDialog, so that dialog must exist before the shop is
		// first shown.
		findViewById(R.id.cash).setOnClickListener(Game.cashDialog.cashOnClickListener);
		findViewById(R.id.btn_cash).setOnClickListener(Game.cashDialog.cashOnClickListener);
		findViewById(R.id.btn_share).setOnClickListener(Game.cashDialog.shareOnClickListener);
		findViewById(R.id.btn_rate).setOnClickListener(Game.cashDialog.rateOnClickListener);
		findViewById(R.id.btn_back).setOnClickListener(backOnClickListener);
		findViewById(R.id.google_music).setOnClickListener(googleMusicOnClickListener);

		// Each tab button's tag is passed to setCurrentTab, which also finds the button again by
		// that tag, so each tag must equal one of the TabHost spec tags below.
		findViewById(R.id.tab_1).setOnClickListener(tabOnClickListener);
		findViewById(R.id.tab_2).setOnClickListener(tabOnClickListener);
		findViewById(R.id.tab_3).setOnClickListener(tabOnClickListener);
		findViewById(R.id.tab_4).setOnClickListener(tabOnClickListener);
		findViewById(R.id.tab_5).setOnClickListener(tabOnClickListener);
		findViewById(R.id.tab_6).setOnClickListener(tabOnClickListener);

		tabHost = (TabHost)findViewById(R.id.shop_tabhost);
		// setup() is required before addTab when the TabHost comes from a layout rather than a
		// TabActivity.
		tabHost.setup();
		// Indicators are empty strings; the visible tab strip is the tab_1 to tab_6 buttons, kept
		// in step by setCurrentTab.
		tabHost.addTab(tabHost.newTabSpec("watering").setIndicator("").setContent(R.id.tab1content));
		tabHost.addTab(tabHost.newTabSpec("seeds").setIndicator("").setContent(R.id.tab2content));
		tabHost.addTab(tabHost.newTabSpec("pots").setIndicator("").setContent(R.id.tab3content));
		tabHost.addTab(tabHost.newTabSpec("fertilizers").setIndicator("").setContent(R.id.tab4content));
		tabHost.addTab(tabHost.newTabSpec("customize").setIndicator("").setContent(R.id.tab5content));
		tabHost.addTab(tabHost.newTabSpec("vinyl").setIndicator("").setContent(R.id.tab6content));

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Game.soundManager.play(R.raw.tap);
			}
		});

		((ListView)findViewById(R.id.tab1list)).setAdapter(wateringAdapter);
		((ListView)findViewById(R.id.tab2list)).setAdapter(seedsAdapter);
		((ListView)findViewById(R.id.tab3list)).setAdapter(potsAdapter);
		((ListView)findViewById(R.id.tab4list)).setAdapter(fertilizersAdapter);
		((ListView)findViewById(R.id.tab5list)).setAdapter(customizeAdapter);
		((ListView)findViewById(R.id.tab6list)).setAdapter(vinylAdapter);

		// Sets the buttons' margins and selected state to match the tab that starts out current.
		setCurrentTab("watering");
	}

	@Override
	public void show() {
		// super.show() comes first because onCreate, and so every view looked up below, only
		// exists once the dialog has been shown.
		super.show();
		isShowing = true;
		mGame.pauseClients();
		Game.soundManager.play(R.raw.bell);
		((TextViewNormal)findViewById(R.id.cash_value)).setText(String.valueOf(Game.getCash()));
		// With the "box" preference true the notice is hidden; otherwise its text is formatted
		// with the ordinal of Game.Levels.vinyl.
		if (Game.preferences.getBoolean("box", false)) {
			findViewById(R.id.no_vinyl_box).setVisibility(View.GONE);
		} else {
			findViewById(R.id.no_vinyl_box).setVisibility(View.VISIBLE);
			((TextViewNormal)findViewById(R.id.no_vinyl_box_text)).setText(
					mGame.getResources().getString(R.string.no_vinyl_box, Game.Levels.vinyl.ordinal()));
		}
	}

	@Override
	public void hide() {
		super.hide();
		isShowing = false;
		mGame.resumeClients();
		// Closing the shop also closes the buy-seeds and buy-fertilizer prompts in Game.
		mGame.hideBuySeeds();
		mGame.hideBuyFertilizer();
	}

	@Override
	public void onBackPressed() {
		// Hides instead of the default cancel, so the dialog and its built views are kept for the
		// next show().
		hide();
	}

	View.OnClickListener buyOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag is the ShopItem that ItemsAdapter.getView put on the row's button.
			final ShopItem item = (ShopItem)view.getTag();
			if (item.sku.contains("pots")) {
				// A pot needs a free slot; when Game.getFreeSlot() returns 0 the tap does nothing,
				// with no message.
				if (Game.getFreeSlot() == 0) {
					return;
				}
			}
			// Identity comparison works because each adapter holds the very array objects from
			// Game.CUSTOMIZE. These two items require CUSTOMIZE[0] to be installed, recorded as a
			// true preference under its sku.
			if (item == Game.CUSTOMIZE[2] || item == Game.CUSTOMIZE[3]) {
				if (!Game.preferences.getBoolean(Game.CUSTOMIZE[0].sku, false)) {
					Game.popupDialog.showOk(R.string.install_floor_first);
					return;
				}
			}

			// The item is applied and the cash animated only when the transaction succeeds; for an
			// item costing 50, this passes -50 and the label later reads "-50 cash".
			if (mGame.transaction(0, -item.cash, 0)) {
				mGame.consumeItem(item);
				animateCash(-item.cash);
			}
		}
	};

	View.OnClickListener tabOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final String tag = (String)view.getTag();
			setCurrentTab(tag);
		}
	};

	/**
	 * Switches the TabHost, then lowers all six tab buttons with an 8dp top margin and raises only
	 * the chosen one to a 0 top margin. The tag must match a button inside R.id.tabs, or
	 * findViewWithTag returns null and the later calls fail.
	 */
	public void setCurrentTab(String tag) {
		tabHost.setCurrentTabByTag(tag);

		LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams)findViewById(R.id.tab_1).getLayoutParams();
		lps.setMargins(Game.dp2px(2), Game.dp2px(8), Game.dp2px(2), 0);
		findViewById(R.id.tab_1).setLayoutParams(lps);

		lps = (LinearLayout.LayoutParams)findViewById(R.id.tab_2).getLayoutParams();
		lps.setMargins(Game.dp2px(2), Game.dp2px(8), Game.dp2px(2), 0);
		findViewById(R.id.tab_2).setLayoutParams(lps);

		lps = (LinearLayout.LayoutParams)findViewById(R.id.tab_3).getLayoutParams();
		lps.setMargins(Game.dp2px(2), Game.dp2px(8), Game.dp2px(2), 0);
		findViewById(R.id.tab_3).setLayoutParams(lps);

		lps = (LinearLayout.LayoutParams)findViewById(R.id.tab_4).getLayoutParams();
		lps.setMargins(Game.dp2px(2), Game.dp2px(8), Game.dp2px(2), 0);
		findViewById(R.id.tab_4).setLayoutParams(lps);

		lps = (LinearLayout.LayoutParams)findViewById(R.id.tab_5).getLayoutParams();
		lps.setMargins(Game.dp2px(2), Game.dp2px(8), Game.dp2px(2), 0);
		findViewById(R.id.tab_5).setLayoutParams(lps);

		lps = (LinearLayout.LayoutParams)findViewById(R.id.tab_6).getLayoutParams();
		lps.setMargins(Game.dp2px(2), Game.dp2px(8), Game.dp2px(2), 0);
		findViewById(R.id.tab_6).setLayoutParams(lps);

		lps = (LinearLayout.LayoutParams)findViewById(R.id.tabs).findViewWithTag(tag).getLayoutParams();
		lps.setMargins(Game.dp2px(2), 0, Game.dp2px(2), 0);
		findViewById(R.id.tabs).findViewWithTag(tag).setLayoutParams(lps);

		// Selection is cleared on all six buttons first, so exactly one stays selected.
		findViewById(R.id.tab_1).setSelected(false);
		findViewById(R.id.tab_2).setSelected(false);
		findViewById(R.id.tab_3).setSelected(false);
		findViewById(R.id.tab_4).setSelected(false);
		findViewById(R.id.tab_5).setSelected(false);
		findViewById(R.id.tab_6).setSelected(false);

		findViewById(R.id.tabs).findViewWithTag(tag).setSelected(true);

		// The external link button is shown only on the vinyl tab.
		if (tag.equals("vinyl")) {
			findViewById(R.id.google_music).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.google_music).setVisibility(View.GONE);
		}
	}

	/**
	 * Makes each list rebuild its rows, so lock, price and installed states reflect the current
	 * level and preferences.
	 */
	public void update() {
		wateringAdapter.notifyDataSetChanged();
		seedsAdapter.notifyDataSetChanged();
		potsAdapter.notifyDataSetChanged();
		fertilizersAdapter.notifyDataSetChanged();
		customizeAdapter.notifyDataSetChanged();
		vinylAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The total shown is reread from Game.getCash(); the argument only labels the floating text,
	 * e.g. -50 becomes "-50 cash", which is hidden again when the animation ends.
	 */
	public void animateCash(int cash) {
		((TextViewNormal)findViewById(R.id.cash_value)).setText(String.valueOf(Game.getCash()));
		final TextViewNormal bonusCash = (TextViewNormal)findViewById(R.id.bonus_cash);
		Animation animation = AnimationUtils.loadAnimation(mGame, R.anim.bonus);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				bonusCash.setVisibility(View.GONE);
			}
		});
		bonusCash.setText(cash + " cash");
		bonusCash.setVisibility(View.VISIBLE);
		findViewById(R.id.bonus_holder).startAnimation(animation);
	}
	
	/**
	 * Keeps its own reference to the array so getView can index it directly.
	 */
	private class ItemsAdapter extends ArrayAdapter<ShopItem> {

		private ShopItem[] items;

		public ItemsAdapter(Context context, int textViewResourceId, ShopItem[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows keep the visibility and text of the item they last showed, so the
			// branches below set state explicitly.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)mGame.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.shop_item, null);
			}

			final ShopItem item = items[position];
			// The picture is the drawable whose resource name equals the item's sku.
			if (item != null) {
				((ImageView)v.findViewById(R.id.pic)).setImageResource(
						mGame.getResources().getIdentifier(item.sku, "drawable",
						mGame.getPackageName()));
				((TextViewNormal)v.findViewById(R.id.title)).setText(item.titleId);
				((TextViewNormal)v.findViewById(R.id.descr)).setText(item.descrId);
				TextButton button = (TextButton)v.findViewById(R.id.button);
				// The tag carries the item to whichever listener is attached below, buy or unlock.
				button.setTag(item);

				// A row is locked when the player's level is below the item's level ordinal and no
				// "unlocked_" + sku preference is true; e.g. level 3 with an item needing ordinal
				// 5 gets the unlock button.
				if (Game.getLevel() < item.level.ordinal()
						&& !Game.preferences.getBoolean("unlocked_" + item.sku, false)) {
					
					v.findViewById(R.id.disabled).setVisibility(View.VISIBLE);
					v.findViewById(R.id.installed).setVisibility(View.GONE);
					((TextViewNormal)v.findViewById(R.id.level_required)).setText(
							mGame.getResources().getString(R.string.level_required, item.level.ordinal()));
					button.setText("Unlock");
					button.setOnClickListener(Game.cashDialog.unlockOnClickListener);
					button.setVisibility(View.VISIBLE);
				} else {
					
					v.findViewById(R.id.disabled).setVisibility(View.GONE);
					button.setText(item.cash + "\nCASH");
					button.setOnClickListener(buyOnClickListener);
					button.setVisibility(View.VISIBLE);
					
					// Customize items are bought once: a true preference under the sku hides the
					// buy button and shows the installed mark.
					if (item.sku.contains("customize")) {
						if (Game.preferences.getBoolean(item.sku, false)) {
							button.setVisibility(View.GONE);
							v.findViewById(R.id.installed).setVisibility(View.VISIBLE);
						} else {
							v.findViewById(R.id.installed).setVisibility(View.GONE);
						}
					}
					
					// VINYL[4] stays disabled with its own message and no button until the
					// "trance" preference is true, even when the level allows it.
					if (item.sku.equals(Game.VINYL[4].sku)
							&& !Game.preferences.getBoolean("trance", false)) {

						v.findViewById(R.id.disabled).setVisibility(View.VISIBLE);
						((TextViewNormal)v.findViewById(R.id.level_required)).setText(
								mGame.getResources().getString(R.string.buy_from_ultimator));
						button.setVisibility(View.GONE);
					}
				}
			}
			return v;
		}

	}

	View.OnClickListener backOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Game.soundManager.play(R.raw.tap);
			// Tap sound, then the same hide() as the back key.
			hide();
		}
	};

	View.OnClickListener googleMusicOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Opens a fixed store page with an ACTION_VIEW intent started from the Game activity.
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://play.google.com/store/music/artist/?id=A3ogfqz3uppzmj45vcmnwwhrgpe"));
			mGame.startActivity(intent);
		}
	};

}
