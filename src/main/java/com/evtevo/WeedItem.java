/*
 * Shows one grow slot and runs its plant's life: empty (hidden), stool, pot, growth stages, a ripe
 * plant, then a cut back to the pot. State, water level and their timestamps live in fields and
 * are saved under keys built from a prefix plus this view's tag, so each slot keeps its own
 * record. Weed, fertilizer and pot types are read the same way. The mUpdate runnable reschedules
 * itself on mHandler and calls setState and setWater, which save and redraw. Each click listener
 * plays its animation on its own Handler, then posts mUpdate so the new state is saved and shown.
 */
package com.evtevo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A layout of stacked images (stool, pot, ground, plant) plus overlays for hints, stock pickers
 * and bonus text, all inflated from weed_item.
 */
public class WeedItem extends RelativeLayout {

	/**
	 * Negative states mean no plant is growing; setState draws each of them differently.
	 */
	public static final int STATE_POT = -1;
	public static final int STATE_STOOL = -2;
	public static final int STATE_NONE = -3;

	/**
	 * Prefixes for saved keys, each completed with getTag(), so slots with different tags never
	 * share a record.
	 */
	public static final String PREF_STATE_ = "state_";
	public static final String PREF_STATE_TIME_ = "state_time_";
	public static final String PREF_WATER_ = "water_";
	public static final String PREF_WATER_TIME_ = "water_time_";
	public static final String PREF_WEED_TYPE_ = "weed_type_";
	public static final String PREF_FERTILIZER_TYPE_ = "fertilizer_type_";
	public static final String PREF_POT_TYPE_ = "pot_type_";

	/**
	 * Growth stages, where STATE_WEED_8 is ripe and ready to cut; setState never stores a value
	 * above it.
	 */
	public static final int STATE_WEED_0 = 0;
	public static final int STATE_WEED_1 = 1;
	public static final int STATE_WEED_2 = 2;
	public static final int STATE_WEED_3 = 3;
	public static final int STATE_WEED_4 = 4;
	public static final int STATE_WEED_5 = 5;
	public static final int STATE_WEED_6 = 6;
	public static final int STATE_WEED_7 = 7;
	public static final int STATE_WEED_8 = 8;

	/**
	 * The hosting activity, taken from the constructor's context, so this view only works inside a
	 * Game.
	 */
	private Game mGame;
	private final ImageView stoolView;
	private final ImageView potView;
	private final ImageView groundView;
	private final ImageView weedView;

	/**
	 * Mirrors the saved state; it can run ahead of storage until setState writes it.
	 */
	private int state;
	/**
	 * Start of the current stage's unfinished progress, not the time the plant was seeded.
	 */
	private long stateTime;
	/**
	 * Water units from 0 to 10, shown as water * 10 percent.
	 */
	private int water;
	/**
	 * Time the last water unit was counted, the start of the drain clock.
	 */
	private long waterTime;
	/**
	 * Pot type 1 drains at half the usual speed, pot type 2 never needs water and hides the gauge,
	 * and any other value uses the usual speed.
	 */
	private int potType;

	/**
	 * Separate handlers let each action call removeCallbacksAndMessages(null) to cancel only its
	 * own pending step, leaving the update chain in mHandler alone.
	 */
	private Handler seedHandler = new Handler();
	private Handler fertilizeHandler = new Handler();
	private Handler cutHandler = new Handler();
	private Handler waterHandler = new Handler();
	private Handler mHandler = new Handler();

	// Advances growth and water by the elapsed time and schedules the next update
	private Runnable mUpdate = new Runnable() {
		// Runs on the main thread through mHandler.
		public void run() {
			// Growth speed multiplier; no fertilizer (-1) or any unlisted type keeps it at 1.
			float m = 1f;
			switch (Game.preferences.getInt(PREF_FERTILIZER_TYPE_
					+ getTag(), -1)) {
			case 0:
				m = 2f;
				break;
			case 1:
				m = 3f;
				break;
			case 2:
				m = 4f;
				break;
			case 3:
				m = 6f;
				break;
			}
			// Base length of one stage in milliseconds, from 30 s to 70 s by weed type.
			int i = 3 * 10 * 1000;
			switch (Game.preferences.getInt(PREF_WEED_TYPE_
					+ getTag(), 0)) {
			case 0:
				i = 3 * 10 * 1000;
				break;
			case 1:
				i = 4 * 10 * 1000;
				break;
			case 2:
				i = 5 * 10 * 1000;
				break;
			case 3:
				i = 6 * 10 * 1000;
				break;
			case 4:
				i = 7 * 10 * 1000;
				break;
			}
			// At level 0 every stage lasts 5 s, whatever the weed or fertilizer.
			if (Game.getLevel() == 0) {
				i = 5 * 1000;
			}
			// Example: weed type 1 (40000 ms) with fertilizer 1 (m = 3) gives stages of 13333 ms,
			// and one water unit lasts 6666 ms in a usual pot or 13333 ms in pot type 1.
			int state_i = (int) (i / m);
			int water_i = (potType == 1) ? state_i : state_i / 2;
			// Only stages 0 to 7 grow, and only with water unless the pot is type 2.
			if (state >= WeedItem.STATE_WEED_0
					&& state <= WeedItem.STATE_WEED_7
					&& (water > 0 || potType == 2)) {
				// Counts whole stages missed since stateTime, so time spent away is caught up in
				// one pass, but only up to the moment the water ran out (pot type 2 needs none).
				// stateTime only moves by whole steps, which keeps the partial progress of the
				// current stage.
				long grown = (potType == 2) ? System.currentTimeMillis() : Math.min(
						System.currentTimeMillis(), waterTime + (long) water_i * water);
				// Example: with 30000 ms stages and stateTime 70000 ms back, n = 2, and stateTime
				// moves 60000 ms, keeping 10000 ms of progress.
				int n = (int) ((grown - stateTime) / state_i);
				setState(state + n, stateTime + state_i * n);
				// Draining stops at empty where the pot needs water, so waterTime then marks when
				// the water ran out, and watering later skips the dry span from there. Pot type 2
				// drains on past empty (setWater clamps at 0), so its next wait stays ahead.
				n = (int) ((System.currentTimeMillis() - waterTime) / water_i);
				if (potType != 2)
					n = Math.min(water, n);
				setWater(water - n, waterTime + water_i * n);
				// Waits until the sooner of the next stage change or the next water unit drains.
				long t = Math.min(stateTime + state_i
						- System.currentTimeMillis(), waterTime + water_i
						- System.currentTimeMillis());
				mHandler.postDelayed(this, t);
			} else {
				setState(state, stateTime);
				setWater(water, waterTime);
			}
			((TextView) findViewById(R.id.water_value)).setText(water * 10
					+ "%");
			((TextView) findViewById(R.id.clock_value))
					.setText(clockFormat((STATE_WEED_8 - state) * state_i));
			// A dry plant that needs water shows the watering tutorial the first time, and the
			// no-water notice after that, in place of the clock.
			if (state >= WeedItem.STATE_WEED_0
					&& state <= WeedItem.STATE_WEED_7 && water == 0
					&& potType != 2) {
				if (Game.preferences.getBoolean(
						"tutorial_water", true)) {
					findViewById(R.id.hint_water).setVisibility(VISIBLE);
				} else {
					findViewById(R.id.no_water).setVisibility(VISIBLE);
				}
				findViewById(R.id.clock_image).setVisibility(GONE);
				findViewById(R.id.clock_value).setVisibility(GONE);
			} else {
				findViewById(R.id.no_water).setVisibility(GONE);
				findViewById(R.id.clock_image).setVisibility(VISIBLE);
				findViewById(R.id.clock_value).setVisibility(VISIBLE);
			}
			// The fertilizer hint shows only while the tutorial flag is set, the player owns
			// fertilizer, none is on this plant (m is still 1), the plant is in stages 1 to 7 and
			// neither fertilizer panel is open.
			if (Game.preferences.getBoolean(
					"tutorial_ferts", true)
					&& Game.hasFertilizers() && m == 1f
					&& state > WeedItem.STATE_WEED_0
					&& state < WeedItem.STATE_WEED_8
					&& findViewById(R.id.no_fertilizers)
							.getVisibility() == GONE
					&& findViewById(R.id.fertilizers_holder)
							.getVisibility() == GONE) {
				findViewById(R.id.hint_ferts).setVisibility(VISIBLE);
			} else {
				findViewById(R.id.hint_ferts).setVisibility(GONE);
			}
		}
	};

	/**
	 * Harvests a ripe plant: the cut animation plays for 400 ms, then the slot returns to an empty
	 * pot and the yield is paid out.
	 */
	private OnClickListener onCutWeed = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final FrameLayout cutView = (FrameLayout) findViewById(R.id.cut);
			final AnimationDrawable cutAnimation = (AnimationDrawable) cutView
					.getBackground();
			final TextViewNormal bonusWeed = (TextViewNormal) findViewById(R.id.bonus_weed);
			final TextViewNormal bonusXP = (TextViewNormal) findViewById(R.id.bonus_xp);
			final Animation bonusAnimation = AnimationUtils.loadAnimation(
					mGame, R.anim.bonus);
			// Cancels a cut still pending from an earlier tap, so taps within 400 ms pay out only
			// once.
			cutHandler.removeCallbacksAndMessages(null);
			cutView.setVisibility(VISIBLE);
			cutAnimation.start();
			cutHandler.postDelayed(new Runnable() {
				public void run() {
					cutAnimation.stop();
					cutView.setVisibility(GONE);
					// Returning to STATE_POT makes the next pot tap open the seed picker.
					setState(WeedItem.STATE_POT, 0);
					setWater(0, 0);
					// The yield is looked up by weed type, and the XP multiplier is 3 when "sofa"
					// is set.
					int weed = Game.SEEDS_YEILD[Game.preferences
							.getInt(PREF_WEED_TYPE_ + getTag(), 0)];
					int xp = Game
							.getMultipliedXP((Game.preferences
									.getBoolean(
											"sofa", false)) ? 3 : 1);
					mGame.transaction(xp, 0, weed);
					mGame.updateDesk();
					bonusWeed.setText("+" + weed + " " + "weed");
					bonusWeed.setVisibility(VISIBLE);
					bonusXP.setText("+" + xp + " " + "xp");
					bonusXP.setVisibility(VISIBLE);
					bonusAnimation
							.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(
										Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
								}

								@Override
								public void onAnimationEnd(
										Animation animation) {
									bonusWeed.setVisibility(GONE);
									bonusXP.setVisibility(GONE);
								}
							});
					findViewById(R.id.bonus_holder)
							.startAnimation(bonusAnimation);
					// Each weed threshold is checked on its own, so every one the new total
					// reaches is passed to taskComplete.
					mGame.taskComplete(Game.Tasks.grow);
					if (Game.getWeed() >= 100)
						mGame.taskComplete(Game.Tasks.weed_100);
					if (Game.getWeed() >= 200)
						mGame.taskComplete(Game.Tasks.weed_200);
					if (Game.getWeed() >= 500)
						mGame.taskComplete(Game.Tasks.weed_500);
					if (Game.getWeed() >= 1000)
						mGame.taskComplete(Game.Tasks.weed_1000);
					if (Game.getWeed() >= 2500)
						mGame.taskComplete(Game.Tasks.weed_2500);
					if (Game.getWeed() >= 5000)
						mGame.taskComplete(Game.Tasks.weed_5000);
					if (Game.getWeed() >= 10000)
						mGame.taskComplete(Game.Tasks.weed_10000);
				}
			}, 400);
			// The sound and the tutorial flag act right away on the tap, not after the 400 ms
			// delay.
			Game.soundManager.play(R.raw.cut);
			Game.preferences.edit()
					.putBoolean("tutorial_cut", false).commit();
			findViewById(R.id.hint_cut).setVisibility(GONE);
		}
	};

	/**
	 * Adds water from the selected watering stock. When the plant is full or the pot needs no
	 * water, the tap opens the fertilizer picker instead, but only if no fertilizer is on the
	 * plant yet.
	 */
	private OnClickListener onWaterWeed = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (water < 10 && potType != 2) {
				// The selected watering type falls back to the first entry when none was chosen.
				String sku = Game.preferences.getString(
						"selected_watering",
						Game.WATERING[0].sku);
				final int count = Game.preferences.getInt(sku, 0);
				if (count <= 0) {
					findViewById(R.id.buy_water_button).setVisibility(
							VISIBLE);
					findViewById(R.id.no_water).setVisibility(VISIBLE);
				} else {
					findViewById(R.id.buy_water_button).setVisibility(GONE);
					findViewById(R.id.no_water).setVisibility(GONE);
					// Example: if the water ran out 20000 ms ago, stateTime moves 20000 ms
					// forward, so the dry span does not count as growth.
					if (water == 0) {
						stateTime += System.currentTimeMillis()
								- waterTime;
					}
					// WATERING[0] adds 2 units, WATERING[3] fills to 10, any other type adds 5,
					// and the result is capped at 10.
					if (sku.equals(Game.WATERING[0].sku))
						water += 2;
					else if (sku.equals(Game.WATERING[3].sku))
						water = 10;
					else
						water += 5;
					if (water > 10)
						water = 10;
					// Restarting the drain clock and posting mUpdate also restarts a chain that
					// stopped while the plant was dry.
					waterTime = System.currentTimeMillis();
					mHandler.post(mUpdate);
					final FrameLayout layout;
					if (sku.equals(Game.WATERING[0].sku))
						layout = (FrameLayout) findViewById(R.id.water_0);
					else if (sku.equals(Game.WATERING[3].sku))
						layout = (FrameLayout) findViewById(R.id.water_3);
					else
						layout = (FrameLayout) findViewById(R.id.water_1);

					final AnimationDrawable animation = (AnimationDrawable) layout
							.getBackground();
					// Only one watering animation shows at a time; an earlier hide step is
					// cancelled and all three layouts are hidden first.
					waterHandler.removeCallbacksAndMessages(null);
					findViewById(R.id.water_0).setVisibility(GONE);
					findViewById(R.id.water_1).setVisibility(GONE);
					findViewById(R.id.water_3).setVisibility(GONE);
					layout.setVisibility(VISIBLE);
					animation.start();
					waterHandler.postDelayed(new Runnable() {
						public void run() {
							animation.stop();
							layout.setVisibility(GONE);
						}
					}, 600);
					Game.soundManager.play(R.raw.watering);
					Game.preferences.edit().putInt(sku, count - 1)
							.commit();
					// When the selected stock runs out, the selection moves to the first watering
					// type still in stock; if none is left, it stays as it was.
					if ((count - 1) == 0) {
						for (int j = 0; j < Game.WATERING.length; j++) {
							if (Game.preferences
									.getInt(Game.WATERING[j].sku,
											0) > 0) {
								Game.preferences
										.edit()
										.putString(
												"selected_watering",
												Game.WATERING[j].sku)
										.commit();
								break;
							}
						}
					}
					mGame.updateWateringItems();
					Game.preferences.edit()
							.putBoolean("tutorial_water", false)
							.commit();
					findViewById(R.id.hint_water)
							.setVisibility(GONE);
				}
			} else if (Game.preferences.getInt(
					PREF_FERTILIZER_TYPE_ + getTag(),
					-1) == -1) {
				showFertilizerItems();
			}
		}
	};

	/**
	 * Plants the tapped seed: the button's id entry name doubles as its stock key, so ids and
	 * stock keys must match.
	 */
	private OnClickListener onSeedWeed = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String sku = mGame.getResources().getResourceEntryName(
					v.getId());
			int count = Game.preferences.getInt(sku, 0);
			// Stock is decremented without a check; onShowSeedItems only shows buttons whose count
			// is above zero.
			Game.preferences.edit().putInt(sku, count - 1).commit();
			switch (v.getId()) {
			case R.id.seeds_0:
				Game.preferences.edit()
						.putInt(PREF_WEED_TYPE_ + getTag(), 0)
						.commit();
				break;
			case R.id.seeds_1:
				Game.preferences.edit()
						.putInt(PREF_WEED_TYPE_ + getTag(), 1)
						.commit();
				mGame.taskComplete(Game.Tasks.seeds_1);
				break;
			case R.id.seeds_2:
				Game.preferences.edit()
						.putInt(PREF_WEED_TYPE_ + getTag(), 2)
						.commit();
				mGame.taskComplete(Game.Tasks.seeds_2);
				break;
			case R.id.seeds_3:
				Game.preferences.edit()
						.putInt(PREF_WEED_TYPE_ + getTag(), 3)
						.commit();
				mGame.taskComplete(Game.Tasks.seeds_3);
				break;
			case R.id.seeds_4:
				Game.preferences.edit()
						.putInt(PREF_WEED_TYPE_ + getTag(), 4)
						.commit();
				mGame.taskComplete(Game.Tasks.seeds_4);
				break;
			}
			// A new plant starts with no fertilizer, which resets the growth multiplier and the
			// ground tint.
			Game.preferences.edit()
					.putInt(PREF_FERTILIZER_TYPE_ + getTag(), -1)
					.commit();
			findViewById(R.id.seeds_holder).setVisibility(GONE);
			seedHandler.removeCallbacksAndMessages(null);
			// Removes the pot's listener during the 1200 ms animation so repeat taps do nothing;
			// the posted update restores it through setState.
			potView.setOnClickListener(null);
			final ImageView packView = (ImageView) findViewById(R.id.pack);
			packView.setImageDrawable(v.getBackground());
			packView.setVisibility(VISIBLE);
			final ImageView seedView = (ImageView) findViewById(R.id.seed);
			final AnimationDrawable seedAnimation = (AnimationDrawable) seedView
					.getDrawable();
			seedView.setVisibility(VISIBLE);
			seedAnimation.start();
			seedHandler.postDelayed(new Runnable() {
				public void run() {
					seedAnimation.stop();
					seedView.setVisibility(GONE);
					packView.setVisibility(GONE);
					// The fields are set directly here; the posted mUpdate saves them. waterTime
					// is reset, but the saved water stays as the cut left it (0).
					state = WeedItem.STATE_WEED_1;
					stateTime = System.currentTimeMillis();
					waterTime = System.currentTimeMillis();
					mHandler.post(mUpdate);
				}
			}, 1200);
			Game.soundManager.play(R.raw.seeds);
			mGame.taskComplete(Game.Tasks.seed);
		}
	};

	/**
	 * Applies the tapped fertilizer, tints the ground, plays the bag and sprinkle animation for
	 * 1200 ms and then posts mUpdate, so the new multiplier applies from the next run.
	 */
	private OnClickListener onFertilizeWeed = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.preferences.edit()
					.putBoolean("tutorial_ferts", false).commit();
			switch (v.getId()) {
			case R.id.fertilizer_0:
				Game.preferences.edit()
						.putInt(PREF_FERTILIZER_TYPE_ + getTag(), 0)
						.commit();
				mGame.taskComplete(Game.Tasks.fertilizer_0);
				break;
			case R.id.fertilizer_1:
				Game.preferences.edit()
						.putInt(PREF_FERTILIZER_TYPE_ + getTag(), 1)
						.commit();
				mGame.taskComplete(Game.Tasks.fertilizer_1);
				break;
			case R.id.fertilizer_2:
				Game.preferences.edit()
						.putInt(PREF_FERTILIZER_TYPE_ + getTag(), 2)
						.commit();
				mGame.taskComplete(Game.Tasks.fertilizer_2);
				break;
			case R.id.fertilizer_3:
				Game.preferences.edit()
						.putInt(PREF_FERTILIZER_TYPE_ + getTag(), 3)
						.commit();
				mGame.taskComplete(Game.Tasks.fertilizer_3);
				break;
			}
			setGroundColor();
			findViewById(R.id.fertilizers_holder).setVisibility(GONE);
			fertilizeHandler.removeCallbacksAndMessages(null);
			potView.setOnClickListener(null);
			final ImageView bagView = (ImageView) findViewById(R.id.bag);
			final ImageView fertilizeView = (ImageView) findViewById(R.id.fertilize);
			final AnimationDrawable fertilizeAnimation = (AnimationDrawable) fertilizeView
					.getDrawable();
			bagView.setImageDrawable(v.getBackground());
			bagView.setVisibility(VISIBLE);
			// Rotates the bag to -120 degrees and, through setFillAfter, keeps it there until
			// clearAnimation in the delayed step.
			RotateAnimation bagAnimation = new RotateAnimation(0, -120,
					0.5f, 0.5f);
			bagAnimation.setFillAfter(true);
			bagView.startAnimation(bagAnimation);
			fertilizeView.setVisibility(VISIBLE);
			fertilizeAnimation.start();
			fertilizeHandler.postDelayed(new Runnable() {
				public void run() {
					fertilizeAnimation.stop();
					fertilizeView.setVisibility(GONE);
					bagView.clearAnimation();
					bagView.setVisibility(GONE);
					mHandler.post(mUpdate);
				}
			}, 1200);
			Game.soundManager.play(R.raw.fertilize);
			// Stock is found by the button's id entry name, as in onSeedWeed.
			String sku = mGame.getResources().getResourceEntryName(
					v.getId());
			int count = Game.preferences.getInt(sku, 0);
			Game.preferences.edit().putInt(sku, count - 1).commit();
		}
	};

	/**
	 * Opens the seed picker, showing each seed button that has stock with its count as the label;
	 * with no stock at all, the no-seeds panel shows instead.
	 */
	private OnClickListener onShowSeedItems = new OnClickListener() {
		@Override
		public void onClick(View v) {
			findViewById(R.id.no_pot).setVisibility(GONE);
			boolean empty = true;
			for (int i = 0; i < Game.SEEDS.length; i++) {
				String sku = Game.SEEDS[i].sku;
				int count = Game.preferences.getInt(sku, 0);
				// Each button is found through an id named exactly like its stock key.
				TextButton button = (TextButton) findViewById(getResources()
						.getIdentifier(
								sku,
								"id", mGame.getPackageName()));
				if (count > 0) {
					empty = false;
					button.setVisibility(VISIBLE);
					button.setText(String.valueOf(count));
				} else {
					button.setVisibility(GONE);
				}
			}
			if (empty) {
				findViewById(R.id.no_seeds).setVisibility(VISIBLE);
				findViewById(R.id.seeds_holder).setVisibility(GONE);
			} else {
				findViewById(R.id.no_seeds).setVisibility(GONE);
				findViewById(R.id.seeds_holder).setVisibility(VISIBLE);
			}
		}
	};

	/**
	 * Each of the four buy listeners opens the shop dialog and then switches it to the tab that
	 * matches.
	 */
	private OnClickListener onBuyWater = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.shopDialog.show();
			Game.shopDialog.setCurrentTab("watering");
		}
	};

	private OnClickListener onBuySeeds = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.shopDialog.show();
			Game.shopDialog.setCurrentTab("seeds");
		}
	};

	private OnClickListener onBuyFertilizers = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.shopDialog.show();
			Game.shopDialog.setCurrentTab("fertilizers");
		}
	};

	private OnClickListener onBuyPots = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Game.shopDialog.show();
			Game.shopDialog.setCurrentTab("pots");
		}
	};

	/**
	 * Tapping the stool under a pot asks whether to remove it; it also hides the seed picker and
	 * ends the removal tutorial.
	 */
	private OnClickListener onShowRemovePot = new OnClickListener() {
		@Override
		public void onClick(View v) {
			findViewById(R.id.no_pot).setVisibility(VISIBLE);
			findViewById(R.id.no_seeds).setVisibility(GONE);
			findViewById(R.id.seeds_holder).setVisibility(GONE);
			findViewById(R.id.hint_remove).setVisibility(GONE);
			Game.preferences.edit()
					.putBoolean("tutorial_pot", false)
					.commit();
		}
	};

	private OnClickListener onCancelRemovePot = new OnClickListener() {
		@Override
		public void onClick(View v) {
			findViewById(R.id.no_pot).setVisibility(GONE);

		}
	};

	/**
	 * Confirming drops the slot to STATE_STOOL, which discards the plant and its stage; the saved
	 * weed and fertilizer types are not changed here.
	 */
	private OnClickListener onConfirmRemovePot = new OnClickListener() {
		@Override
		public void onClick(View v) {
			findViewById(R.id.no_pot).setVisibility(GONE);
			setState(WeedItem.STATE_STOOL, System.currentTimeMillis());
		}
	};

	/**
	 * Inflates the layout, wires the fixed buttons, loads this slot's saved record and starts the
	 * update chain. getTag() is read here, so the tag has to come from the layout attributes.
	 */
	public WeedItem(Context context, AttributeSet attr) {
		super(context, attr);
		((LayoutInflater) context
				.getSystemService(Game.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.weed_item, this);
		mGame = (Game) context;
		stoolView = (ImageView) findViewById(R.id.stool);
		potView = (ImageView) findViewById(R.id.pot);
		groundView = (ImageView) findViewById(R.id.ground);
		weedView = (ImageView) findViewById(R.id.weed);
		findViewById(R.id.buy_water_button).setOnClickListener(
				onBuyWater);
		findViewById(R.id.buy_seeds_button).setOnClickListener(
				onBuySeeds);
		findViewById(R.id.buy_fertilizers_button).setOnClickListener(
				onBuyFertilizers);
		findViewById(R.id.sure_button).setOnClickListener(onConfirmRemovePot);
		findViewById(R.id.not_sure_button).setOnClickListener(
				onCancelRemovePot);
		findViewById(R.id.seeds_0).setOnClickListener(onSeedWeed);
		findViewById(R.id.seeds_1).setOnClickListener(onSeedWeed);
		findViewById(R.id.seeds_2).setOnClickListener(onSeedWeed);
		findViewById(R.id.seeds_3).setOnClickListener(onSeedWeed);
		findViewById(R.id.seeds_4).setOnClickListener(onSeedWeed);
		findViewById(R.id.fertilizer_0).setOnClickListener(onFertilizeWeed);
		findViewById(R.id.fertilizer_1).setOnClickListener(onFertilizeWeed);
		findViewById(R.id.fertilizer_2).setOnClickListener(onFertilizeWeed);
		findViewById(R.id.fertilizer_3).setOnClickListener(onFertilizeWeed);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mGame);
		// With nothing saved, the slot starts as STATE_NONE with both timestamps at the current
		// time.
		state = preferences.getInt(PREF_STATE_ + getTag(), STATE_NONE);
		stateTime = preferences.getLong(PREF_STATE_TIME_ + getTag(),
				System.currentTimeMillis());
		water = preferences.getInt(PREF_WATER_ + getTag(), 0);
		waterTime = preferences.getLong(PREF_WATER_TIME_ + getTag(),
				System.currentTimeMillis());
		// Slot "1" with no saved state starts at stage 1; this is only in the field until the
		// first update saves it.
		if (getTag().equals("1") && state == STATE_NONE) {
			state = STATE_WEED_1;
		}
		// Also writes the pot type back to storage and picks its image.
		setPotType(preferences.getInt(PREF_POT_TYPE_ + getTag(), 0));

		// The first run always calls setState and setWater, so the loaded values are drawn and
		// saved.
		mHandler.post(mUpdate);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A slot whose screen is gone stops its update chain, so that it no longer writes its
		// plant over the slot that a new screen shows.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Saves the pot type and shows the drawable named "pot_" plus the type; it does not post an
	 * update, so a new drain speed applies from the next run.
	 */
	public void setPotType(int pot_type) {
		potType = pot_type;
		Game.preferences.edit()
				.putInt(PREF_POT_TYPE_ + getTag(), potType)
				.commit();
		potView.setImageResource(mGame.getResources().getIdentifier(
				"pot_" + potType, "drawable", mGame.getPackageName()));
	}

	/**
	 * Reads the saved state, not the field, so it can lag the field; an example is slot "1" before
	 * its first update.
	 */
	public int getState() {
		return Game.preferences.getInt(PREF_STATE_ + getTag(),
				STATE_NONE);
	}

	/**
	 * Caps the value at ripe, saves it, turns every view on and sets the watering and remove-pot
	 * listeners, and then each case narrows that setup.
	 */
	public void setState(int value, long time) {
		state = (value > STATE_WEED_8) ? STATE_WEED_8 : value;
		stateTime = time;
		PreferenceManager.getDefaultSharedPreferences(mGame).edit()
				.putInt(PREF_STATE_ + getTag(), state)
				.putLong(PREF_STATE_TIME_ + getTag(), stateTime)
				.commit();
		findViewById(R.id.hint_remove).setVisibility(GONE);
		stoolView.setVisibility(VISIBLE);
		potView.setVisibility(VISIBLE);
		groundView.setVisibility(VISIBLE);
		weedView.setVisibility(VISIBLE);
		if (potType != 2) {
			findViewById(R.id.water_holder).setVisibility(VISIBLE);
			findViewById(R.id.water_value).setVisibility(VISIBLE);
		} else {
			findViewById(R.id.water_holder).setVisibility(GONE);
			findViewById(R.id.water_value).setVisibility(GONE);
		}
		findViewById(R.id.info).setVisibility(VISIBLE);
		potView.setOnClickListener(onWaterWeed);
		weedView.setOnClickListener(onWaterWeed);
		stoolView.setOnClickListener(onShowRemovePot);
		int weed_type = Game.preferences.getInt(PREF_WEED_TYPE_
				+ getTag(), 0);
		int res_id;
		switch (state) {
		case STATE_POT:
			// The remove hint shows when Game.getFreeSlot() returns 0.
			if (Game.getFreeSlot() == 0) {
				findViewById(R.id.hint_remove).setVisibility(VISIBLE);
			}
			potView.setOnClickListener(onShowSeedItems);
			groundView.setVisibility(INVISIBLE);
			weedView.setVisibility(INVISIBLE);
			findViewById(R.id.info).setVisibility(GONE);
			break;
		case STATE_STOOL:
			stoolView.setOnClickListener(onBuyPots);
			potView.setVisibility(INVISIBLE);
			groundView.setVisibility(INVISIBLE);
			weedView.setVisibility(INVISIBLE);
			findViewById(R.id.info).setVisibility(GONE);
			break;
		// A ripe plant replaces the watering listener on both the pot and the plant with the cut
		// listener.
		case STATE_WEED_8:
			res_id = getResources().getIdentifier(
					"weed_" + weed_type + "_" + STATE_WEED_8, "drawable",
					mGame.getPackageName());
			weedView.setImageResource(res_id);
			potView.setOnClickListener(onCutWeed);
			weedView.setOnClickListener(onCutWeed);
			if (Game.preferences.getBoolean(
					"tutorial_cut", true)) {
				findViewById(R.id.hint_cut).setVisibility(VISIBLE);
			}
			findViewById(R.id.info).setVisibility(GONE);
			break;
		// Drawables are named weed_<type>_<stage>.
		case STATE_WEED_1:
		case STATE_WEED_2:
		case STATE_WEED_3:
		case STATE_WEED_4:
		case STATE_WEED_5:
		case STATE_WEED_6:
		case STATE_WEED_7:
			res_id = getResources().getIdentifier(
					"weed_" + weed_type + "_" + (state), "drawable",
					mGame.getPackageName());
			weedView.setImageResource(res_id);
			break;
		// STATE_NONE and stage 0 have no case of their own, so both land here and hide the whole
		// slot.
		default:
			stoolView.setVisibility(INVISIBLE);
			potView.setVisibility(INVISIBLE);
			groundView.setVisibility(INVISIBLE);
			weedView.setVisibility(INVISIBLE);
			findViewById(R.id.info).setVisibility(GONE);
			break;
		}
		setGroundColor();
	}

	/**
	 * Clamps negative values to 0, saves the level, and sizes the gauge at 2.4 dp per unit, so a
	 * full 10 units is 24 dp.
	 */
	public void setWater(int value, long time) {
		water = (value < 0) ? 0 : value;
		waterTime = time;
		PreferenceManager.getDefaultSharedPreferences(mGame).edit()
				.putInt(PREF_WATER_ + getTag(), water)
				.putLong(PREF_WATER_TIME_ + getTag(), waterTime)
				.commit();
		FrameLayout layout = (FrameLayout) findViewById(R.id.water_level);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout
				.getLayoutParams();
		params.height = Game.dp2px(water * 2.4f);
		layout.setLayoutParams(params);
	}

	/**
	 * The no-water notice is hidden only when there is water or the slot holds no plant (negative
	 * state); a dry plant keeps it.
	 */
	public void hideBuyWater() {
		findViewById(R.id.buy_water_button).setVisibility(GONE);
		if (water > 0 || getState() < 0) {
			findViewById(R.id.no_water).setVisibility(GONE);
		}
	}

	public void hideBuySeeds() {
		findViewById(R.id.no_seeds).setVisibility(GONE);
		findViewById(R.id.seeds_holder).setVisibility(GONE);
	}

	public void hideBuyFertilizer() {
		findViewById(R.id.no_fertilizers).setVisibility(GONE);
		findViewById(R.id.fertilizers_holder).setVisibility(GONE);
	}

	/**
	 * Works like onShowSeedItems, but for fertilizers; it is reached from onWaterWeed.
	 */
	void showFertilizerItems() {
		findViewById(R.id.hint_ferts).setVisibility(GONE);
		boolean empty = true;
		for (int i = 0; i < Game.FERTILIZERS.length; i++) {
			String sku = Game.FERTILIZERS[i].sku;
			int count = Game.preferences.getInt(sku, 0);
			TextButton button = (TextButton) findViewById(getResources().getIdentifier(
					sku, "id",
					mGame.getPackageName()));
			if (count > 0) {
				empty = false;
				button.setVisibility(VISIBLE);
				button.setText(String.valueOf(count));
			} else {
				button.setVisibility(GONE);
			}
		}
		if (empty) {
			findViewById(R.id.no_fertilizers).setVisibility(VISIBLE);
			findViewById(R.id.fertilizers_holder).setVisibility(GONE);
		} else {
			findViewById(R.id.no_fertilizers).setVisibility(GONE);
			findViewById(R.id.fertilizers_holder).setVisibility(VISIBLE);
		}
	}

	/**
	 * Comparisons are strict and division truncates. Example: exactly 60000 ms gives "60 sec", and
	 * 5400000 ms gives "1 hour".
	 */
	private String clockFormat(int millis) {
		return millis > 1000 * 60 * 60 ? String.valueOf(millis / 60 / 60 / 1000)
				+ " hour"
				: millis > 1000 * 60 ? String.valueOf(millis / 60 / 1000) + " min"
						: String.valueOf(millis / 1000) + " sec";
	}

	/**
	 * Sets a tint per fertilizer type with SRC_ATOP, so only the ground image's own pixels are
	 * coloured; no fertilizer clears the tint.
	 */
	private void setGroundColor() {
		switch (Game.preferences.getInt(PREF_FERTILIZER_TYPE_
				+ getTag(), -1)) {
		case 0:
			((ImageView) findViewById(R.id.ground)).setColorFilter(
					Color.parseColor("#6649d318"),
					PorterDuff.Mode.SRC_ATOP);
			break;
		case 1:
			((ImageView) findViewById(R.id.ground)).setColorFilter(
					Color.parseColor("#66f8e8e2"),
					PorterDuff.Mode.SRC_ATOP);
			break;
		case 2:
			((ImageView) findViewById(R.id.ground)).setColorFilter(
					Color.parseColor("#662899ad"),
					PorterDuff.Mode.SRC_ATOP);
			break;
		case 3:
			((ImageView) findViewById(R.id.ground)).setColorFilter(
					Color.parseColor("#66e0511b"),
					PorterDuff.Mode.SRC_ATOP);
			break;
		default:
			((ImageView) findViewById(R.id.ground)).clearColorFilter();
			break;
		}

	}

}
