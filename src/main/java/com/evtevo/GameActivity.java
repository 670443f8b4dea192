/*
 * Base activity for the game screens. Static preferences, density and sound manager are shared by
 * every subclass; it also builds a six-item options menu, acts on each choice and can rescale
 * display metrics from the screen height. Subclasses call initDisplay before setContentView, so
 * layouts inflate with the chosen density. The static fields are not assigned here, and
 * onCreateOptionsMenu reads preferences, so they must be set before the menu is built.
 */
package com.evtevo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

public class GameActivity extends Activity {

	static SharedPreferences preferences;
	static float density;
	static SoundManager soundManager;

	/**
	 * Item ids differ from menu positions: volume, mute and feedback have ids 4, 5 and 3 but
	 * positions 3, 4 and 5. onOptionsItemSelected dispatches by id.
	 */
	public static final int OPTION_MENU_ITEM_NEW_GAME = 0;
	public static final int OPTION_MENU_ITEM_INTRO = 1;
	public static final int OPTION_MENU_ITEM_DONATE = 2;
	public static final int OPTION_MENU_ITEM_FEEDBACK = 3;
	public static final int OPTION_MENU_ITEM_VOLUME = 4;
	public static final int OPTION_MENU_ITEM_MUTE = 5;

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, OPTION_MENU_ITEM_NEW_GAME, 0, R.string.new_game).setIcon(R.drawable.ic_menu_newgame);
		menu.add(0, OPTION_MENU_ITEM_INTRO, 1, R.string.intro).setIcon(R.drawable.ic_menu_comix);
		menu.add(0, OPTION_MENU_ITEM_DONATE, 2, R.string.donate).setIcon(R.drawable.ic_menu_donate);
		menu.add(0, OPTION_MENU_ITEM_VOLUME, 3, R.string.sound_volume).setIcon(R.drawable.ic_menu_volume);
		// Title and icon follow the stored mute flag, which defaults to false; selecting the item
		// flips both.
		menu.add(0, OPTION_MENU_ITEM_MUTE, 4, preferences.getBoolean("mute", false) ? R.string.mute_on : R.string.mute_off).setIcon(preferences.getBoolean("mute", false) ? R.drawable.ic_menu_muteon : R.drawable.ic_menu_muteoff);
		menu.add(0, OPTION_MENU_ITEM_FEEDBACK, 5, R.string.feedback).setIcon(R.drawable.ic_menu_feedback);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTION_MENU_ITEM_NEW_GAME:
			new AlertDialog.Builder(this).setMessage(R.string.new_game_message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Clears every value in the default preferences, then restarts the launch
					// activity with CLEAR_TOP, which closes activities above it in the task.
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().commit();
					Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);

				}
			}).show();
			return true;

		case OPTION_MENU_ITEM_FEEDBACK:
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			// The rfc822 type asks for apps that send mail. The subject joins app name, version
			// and the feedback label, and the version is empty if it can't be read.
			i.setType("message/rfc822");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@games.example" });
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getVersion(this) + " " + getString(R.string.feedback));
			i.putExtra(android.content.Intent.EXTRA_TEXT, "");
			startActivity(Intent.createChooser(i, getString(R.string.app_name)));
			return true;

		case OPTION_MENU_ITEM_INTRO:
			Intent comixIntent = new Intent(getApplicationContext(), ComixIntro.class);
			startActivity(comixIntent);
			return true;

		case OPTION_MENU_ITEM_VOLUME:
			new Popup(this).showVolume();
			return true;

		case OPTION_MENU_ITEM_DONATE:
			new AlertDialog.Builder(this).setTitle(R.string.donate_title).setItems(R.array.donate_items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// List positions map in reverse: 0 buys donate_10, 1 buys donate_5 and 2 buys
					// donate_1, so R.array.donate_items must list them in that order. Any other
					// position does nothing.
					switch (which) {
					case 2:
						Game.cashDialog.purchase("donate_1");
						break;
					case 1:
						Game.cashDialog.purchase("donate_5");
						break;
					case 0:
						Game.cashDialog.purchase("donate_10");
						break;
					}

				}
			}).show();
			return true;

		case OPTION_MENU_ITEM_MUTE:
			if (Game.preferences.getBoolean("mute", false)) {
				Game.preferences.edit().putBoolean("mute", false).commit();
				item.setTitle(R.string.mute_off);
				item.setIcon(R.drawable.ic_menu_muteoff);
			} else {
				Game.preferences.edit().putBoolean("mute", true).commit();
				item.setTitle(R.string.mute_on);
				item.setIcon(R.drawable.ic_menu_muteon);
			}
			// Applies the new flag to playback once it is committed.
			soundManager.updateVolume();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Picks a density bucket from the screen height instead of the device-reported density
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected void initDisplay() {
		// Buckets by heightPixels. For example, 800 px falls in the 960 branch, giving density 1.5
		// and DENSITY_HIGH. 480 px gives 0.75 in landscape but 1.0 in portrait, since portrait
		// needs less than 480. Heights over 2560 leave the metrics unchanged.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Configuration conf = getResources().getConfiguration();
		if (dm.heightPixels <= 320) {
			dm.density = .625f;
			dm.scaledDensity = .625f;
			dm.densityDpi = 100;
		} else if ((dm.heightPixels <= 480 && conf.orientation == Configuration.ORIENTATION_LANDSCAPE) || (dm.heightPixels < 480 && conf.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			dm.density = .75f;
			dm.scaledDensity = .75f;
			dm.densityDpi = DisplayMetrics.DENSITY_LOW;
		} else if (dm.heightPixels <= 640) {
			dm.density = 1f;
			dm.scaledDensity = 1f;
			dm.densityDpi = DisplayMetrics.DENSITY_MEDIUM;
		} else if (dm.heightPixels <= 960) {
			dm.density = 1.5f;
			dm.scaledDensity = 1.5f;
			dm.densityDpi = DisplayMetrics.DENSITY_HIGH;
		} else if (dm.heightPixels <= 1280) {
			dm.density = 2f;
			dm.scaledDensity = 2f;
			dm.densityDpi = DisplayMetrics.DENSITY_XHIGH;
		} else if (dm.heightPixels <= 1600) {
			dm.density = 2.5f;
			dm.scaledDensity = 2.5f;
			dm.densityDpi = 400;
		} else if (dm.heightPixels <= 1920) {
			dm.density = 3f;
			dm.scaledDensity = 3f;
			// DENSITY_XHIGH is 320, so this is 480 and the next branch gives 640.
			dm.densityDpi = DisplayMetrics.DENSITY_XHIGH * 15 / 10;
		} else if (dm.heightPixels <= 2560) {
			dm.density = 4f;
			dm.scaledDensity = 4f;
			dm.densityDpi = DisplayMetrics.DENSITY_XHIGH * 2;
		}
		// Only on API 17 and later is densityDpi copied into the configuration and both pushed to
		// the resources. Older versions change only the DisplayMetrics fields.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			conf.densityDpi = dm.densityDpi;
			getResources().updateConfiguration(conf, dm);
		}
	}

	/**
	 * Returns the package's versionName, or an empty string if the package lookup fails.
	 */
	public String getVersion(Context c) {
		String version = "";
		try {
			PackageInfo pinfo;
			pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

}
