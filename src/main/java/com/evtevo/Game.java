/*
 * Runs the main game screen and keeps all progress in shared preferences: level, XP, cash, weed,
 * owned items, door visitors and tasks, read and written by the static getters and setters at the
 * end. Every money or XP change goes through transaction, which refuses overdrafts, mirrors the
 * change on the desk pile and, once XP reaches the level threshold, waits for all dialogs to close
 * before running levelComplete. A runnable that reschedules itself on the shared handler brings
 * visitors to three doors and sends them away. The update methods redraw the screen from the
 * stored values, so they run again after each change and in onResume.
 */
package com.evtevo;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@SuppressWarnings("deprecation")
public class Game extends GameActivity {
    /**
     * Log tag used by onSaveState and onRestoreState.
     */
    public static final String TAG    = "EvteVo";
    public static final int    RC_REQUEST           = 10001;

    /**
     * Fixed prices for the room items, kept apart from the ShopItem catalogues below.
     */
    public final static int PRICE_BOX               = 2000;
    public final static int PRICE_PLAYER            = 4000;
    public final static int PRICE_SAFE              = 10000;
    public final static int PRICE_PAINTING          = 7000;
    public final static int PRICE_BONG              = 20000;
    public final static int PRICE_SOFA              = 40000;
    public final static int PRICE_SHOTGUN           = 100000;
    public final static int PRICE_PANTIES           = 5000;
    public final static int PRICE_TRANCE            = 10000;

    /**
     * Preference key prefixes and names; the values are what is stored on the device, so changing
     * one orphans data already saved under the old text.
     */
    public final static String UNLOCKED_            = "unlocked_";

    public final static String SHARE_NUM            = "share_num";
    public final static String SHARE_TIME           = "share_time";

    /**
     * CURRENT_SCROLL holds the weed strip's horizontal scroll offset, and CURRENT_CLIENT holds the
     * name of the client whose dialog was open, both written by onSaveState.
     */
    public final static String CURRENT_SCROLL       = "current_scroll";
    public final static String CURRENT_CLIENT       = "current_client";

    /**
     * Boolean keys that record owned room items; updateRoom shows or hides each matching view from
     * them, and updateTasks uses several of them to skip tasks already done.
     */
    public final static String BOX                  = "box";
    public final static String BONG                 = "bong";
    public final static String SHOTGUN              = "shotgun";
    public final static String SOFA                 = "sofa";
    public final static String PLAYER               = "player";
    public final static String SAFE                 = "safe";
    public final static String PAINTING             = "painting";
    public final static String PANTIES              = "panties";
    public final static String TRANCE               = "trance";

    /**
     * Tutorial flags read with a default of true, so a hint shows until its flag is stored as
     * false.
     */
    public final static String TUTORIAL_INIT        = "tutorial_init";
    public final static String TUTORIAL_SLIDE       = "tutorial_slide";
    public final static String TUTORIAL_BOX         = "tutorial_box";
    public final static String TUTORIAL_FERTS       = "tutorial_ferts";
    public final static String TUTORIAL_SAFE        = "tutorial_safe";
    public final static String TUTORIAL_LAPDANCE    = "tutorial_lapdance";
    public final static String TUTORIAL_CUT         = "tutorial_cut";
    public final static String TUTORIAL_POT         = "tutorial_pot";
    public final static String TUTORIAL_WATER       = "tutorial_water";

    public final static String APP_VERSION          = "app_version";
    public final static String APP_RUNS             = "app_runs";

    public static final String CASH                 = " cash";
    public static final String WEED                 = " weed";
    public static final String XP                   = " xp";

    /**
     * CLIENT_0 to CLIENT_2 hold the client name at each of the three doors. CLIENT_COMES is a
     * visit counter, and the *_LAST_COME keys hold that counter's value when a special visitor
     * last arrived.
     */
    public final static String CLIENT_0             = "client_0";
    public final static String CLIENT_1             = "client_1";
    public final static String CLIENT_2             = "client_2";
    public final static String CLIENT_COMES         = "client_comes";
    public final static String ALIEN_LAST_COME      = "alien_last_come";
    public final static String POLICE_LAST_COME     = "police_clast_ome";
    public final static String GANGSTERS_LAST_COME  = "gangsters_last_come";
    public final static String FERTILIZER_INTRO     = "fertilizer_intro";
    /**
     * Time in milliseconds of the last daily bonus check; 0 means no check has happened yet.
     */
    public final static String LAST_BONUS           = "last_bonus";

    public final static String VINYL_TIME           = "vinyl_time";
    public final static String VINYL_PLAYING        = "vinyl_playing";
    public final static String MUTE                 = "mute";

    /**
     * Number of pot slots; getFreeSlot looks them up as preference keys state_1 to state_12.
     */
    public final static int WEED_SLOTS              = 12;
    /**
     * Five values, as many as SEEDS has entries.
     */
    public final static int SEEDS_YEILD[]           = {10, 15, 20, 25, 30};

    /**
     * Static so that dialogs and static helpers can reach the views. onCreate and
     * onConfigurationChanged assign them again whenever the layout is inflated.
     */
    public static RoomScrollView roomScrollView;
    public static WeedScrollView weedScrollView;

    public static Popup popupDialog;
    public static Cash cashDialog;
    public static Shop shopDialog;
    public static Client clientDialog;
    public static Blackboard blackboardDialog;

    /**
     * Shared by the client loop, the level-up polling and the delayed sound in levelComplete.
     * levelComplete clears every pending callback on it at once.
     */
    Handler handler = new Handler();

    /**
     * Each catalogue entry carries an sku that doubles as its preference key and a Levels value
     * that also becomes the level of the matching upgrade task in TASKS. WATERING[2] is never
     * stored under its own sku: consumeItem turns it into six watering_1 charges.
     */
    public final static ShopItem WATERING[] = {
        new ShopItem("watering_0",    10, Levels.intro,       R.string.watering_0_name,    R.string.watering_0_descr),
        new ShopItem("watering_1",    20, Levels.gangsters,   R.string.watering_1_name,    R.string.watering_1_descr),
        new ShopItem("watering_2",   100, Levels.fertilizers, R.string.watering_2_name,    R.string.watering_2_descr),
        new ShopItem("watering_3",    50, Levels.bong,        R.string.watering_3_name,    R.string.watering_3_descr)
    };

    public final static ShopItem SEEDS[] = {
        new ShopItem("seeds_0",      50, Levels.intro,        R.string.seeds_0_name,       R.string.seeds_0_descr),
        new ShopItem("seeds_1",      80, Levels.joints,       R.string.seeds_1_name,       R.string.seeds_1_descr),
        new ShopItem("seeds_2",     110, Levels.vinyl,        R.string.seeds_2_name,       R.string.seeds_2_descr),
        new ShopItem("seeds_3",     150, Levels.shotgun,      R.string.seeds_3_name,       R.string.seeds_3_descr),
        new ShopItem("seeds_4",     180, Levels.lion,         R.string.seeds_4_name,       R.string.seeds_4_descr)
    };

    public final static ShopItem POTS[] = {
        new ShopItem("pots_0",      500, Levels.intro,        R.string.pots_0_name,        R.string.pots_0_descr),
        new ShopItem("pots_1",     1000, Levels.safe,         R.string.pots_1_name,        R.string.pots_1_descr),
        new ShopItem("pots_2",     4000, Levels.alien,        R.string.pots_2_name,        R.string.pots_2_descr)
    };

    public final static ShopItem FERTILIZERS[] = {
        new ShopItem("fertilizer_0",   70, Levels.fertilizers, R.string.fertilizer_0_name, R.string.fertilizer_0_descr),
        new ShopItem("fertilizer_1",  120, Levels.bong,        R.string.fertilizer_1_name, R.string.fertilizer_1_descr),
        new ShopItem("fertilizer_2",  200, Levels.jane,        R.string.fertilizer_2_name, R.string.fertilizer_2_descr),
        new ShopItem("fertilizer_3",  300, Levels.panties,     R.string.fertilizer_3_name, R.string.fertilizer_3_descr)
    };

    /**
     * Owning CUSTOMIZE[0], [2] or [3] shortens the client loop delay and changes the room
     * background. Owning CUSTOMIZE[1] adds blinds and makes police visits rarer. consumeItem keeps
     * [2] and [3] from both being owned.
     */
    public final static ShopItem CUSTOMIZE[] = {
        new ShopItem("customize_0", 5000, Levels.gangsters,    R.string.customize_0_name,   R.string.customize_0_descr),
        new ShopItem("customize_1", 7000, Levels.police,       R.string.customize_1_name,   R.string.customize_1_descr),
        new ShopItem("customize_2", 20000, Levels.bong,        R.string.customize_2_name,   R.string.customize_2_descr),
        new ShopItem("customize_3", 50000, Levels.lion,        R.string.customize_3_name,   R.string.customize_3_descr)
    };

    public final static ShopItem VINYL[] = {
        new ShopItem("vinyl_0",     200, Levels.vinyl,        R.string.vinyl_0_name,       R.string.vinyl_0_descr),
        new ShopItem("vinyl_1",     350, Levels.police,       R.string.vinyl_1_name,       R.string.vinyl_1_descr),
        new ShopItem("vinyl_2",     500, Levels.shotgun,      R.string.vinyl_2_name,       R.string.vinyl_2_descr),
        new ShopItem("vinyl_3",     750, Levels.lion,         R.string.vinyl_3_name,       R.string.vinyl_3_descr),
        new ShopItem("vinyl_4",    1000, Levels.trance,       R.string.vinyl_4_name,       R.string.vinyl_4_descr)
    };

    /**
     * The names are used as preference keys for served clients, as resource names (photo_<name>
     * drawable and <name> string array), and as the stored door values read back with valueOf. The
     * last three are the special visitors: jointsCompleted and bongsCompleted leave them out and
     * the task counters divide by values().length - 3, so adding a client moves those totals.
     */
    public enum Clients {
        ryan,
        mike,
        ian,
        jane,
        mary,
        lee,
        lucy,
        bob,
        nancy,
        sandy,
        ultimator,
        naomi,
        santa,
        alien,
        mr_malone,
        jesus_jhamal
    };

    /**
     * Ordinals are the stored level numbers, from 0 for intro to 16 for end, and are compared
     * directly with getLevel. Reordering the constants changes the meaning of saved games.
     */
    public enum Levels {
        intro,
        shop,
        joints,
        gangsters,
        fertilizers,
        safe,
        vinyl,
        bong,
        police,
        sofa,
        shotgun,
        alien,
        jane,
        lion,
        panties,
        trance,
        end
    };

    /**
     * Declaration order is the order in which updateTasks offers tasks, so within a level earlier
     * constants are shown first.
     */
    public enum Tasks {
        none,
        // Tasks to enter a new level
        grow,
        sell,
        seed,
        pot,
        joints,
        gangsters,
        lee,
        safe,
        player,
        vinyl,
        bong,
        bong_all,
        malone,
        sofa,
        shotgun,
        shoot,
        alien,
        painting,
        lapdance,
        get_panties,
        use_panties,
        get_trance,
        // Upgrade tasks
        watering_1,
        watering_2,
        watering_3,
        seeds_1,
        seeds_2,
        seeds_3,
        seeds_4,
        pots_1,
        pots_2,
        fertilizer_0,
        fertilizer_1,
        fertilizer_2,
        fertilizer_3,
        customize_0,
        customize_1,
        customize_2,
        customize_3,
        vinyl_0,
        vinyl_1,
        vinyl_2,
        vinyl_3,
        vinyl_4,
        // Tasks to achieve specific values
        usd_1000,
        weed_100,
        usd_5000,
        weed_200,
        usd_10000,
        weed_500,
        usd_50000,
        weed_1000,
        usd_100000,
        weed_2500,
        usd_500000,
        weed_5000,
        usd_1000000,
        weed_10000
    };

    public static String googlePlayUrl = "http://play.google.com/store/apps/details?id=com.evtevo";

    /**
     * Each level maps to the XP needed to finish it, a description string and an image shown in
     * the level-up hint. The image is null only for intro, which is never shown as a new level.
     * Every Levels constant has an entry, so getLevelLevel always finds one.
     */
    public final static Map<Levels, Level> LEVELS = new HashMap<Levels, Level>() {{
        put(Levels.intro,            new Level(30, R.string.level_intro, null));
        put(Levels.shop,            new Level(100, R.string.level_shop, R.drawable.shop));
        put(Levels.joints,          new Level(150, R.string.level_joints, R.drawable.btn_rollajoint));
        put(Levels.gangsters,       new Level(200, R.string.level_gangsters, R.drawable.photo_jesus_jhamal));
        put(Levels.fertilizers,     new Level(300, R.string.level_fertilizers, R.drawable.fertilizer_0));
        put(Levels.safe,            new Level(400, R.string.level_safe, R.drawable.btn_buyasafe));

        put(Levels.vinyl,           new Level(500, R.string.level_vinyl, R.drawable.btn_buyaplayer));
        put(Levels.bong,           new Level(1000, R.string.level_bong, R.drawable.btn_buyabong));
        put(Levels.police,         new Level(2000, R.string.level_police, R.drawable.photo_mr_malone));
        put(Levels.sofa,           new Level(3000, R.string.level_sofa, R.drawable.photo_nancy));
        put(Levels.shotgun,        new Level(4000, R.string.level_shotgun, R.drawable.btn_buyashotgun));

        put(Levels.alien,          new Level(5000, R.string.level_alien, R.drawable.photo_alien));
        put(Levels.jane,           new Level(6000, R.string.level_jane, R.drawable.btn_lapdance));
        put(Levels.lion,           new Level(7000, R.string.level_lion, R.drawable.customize_3));
        put(Levels.panties,        new Level(8000, R.string.level_panties, R.drawable.photo_sandy));
        put(Levels.trance,         new Level(9000, R.string.level_trance, R.drawable.photo_ultimator));

        put(Levels.end,         new Level(1000000, R.string.level_end, R.drawable.c_intro_0_logo));
    }};

    /**
     * Every Tasks constant except none has an entry holding the XP reward, the level from which it
     * may be offered and its text. updateTasks looks up any task that is not none, so a new
     * constant needs an entry here.
     */
    public final static Map<Tasks, Task> TASKS = new HashMap<Tasks, Task>() {{
        // Level-complete tasks
        put(Tasks.grow,           new Task(10, Levels.intro,        R.string.task_grow));
        put(Tasks.sell,           new Task(20, Levels.intro,        R.string.task_sell));
        put(Tasks.seed,           new Task(15, Levels.shop,         R.string.task_seed));
        put(Tasks.pot,            new Task(20, Levels.shop,         R.string.task_pot));
        put(Tasks.joints,         new Task(80, Levels.joints,       R.string.task_joints));
        put(Tasks.gangsters,      new Task(70, Levels.gangsters,    R.string.task_gangsters));
        put(Tasks.lee,            new Task(90, Levels.safe,         R.string.task_lee));
        put(Tasks.safe,           new Task(50, Levels.safe,         R.string.task_safe));
        put(Tasks.player,         new Task(70, Levels.vinyl,        R.string.task_player));
        put(Tasks.vinyl,          new Task(50, Levels.vinyl,        R.string.task_vinyl));
        put(Tasks.bong,           new Task(50, Levels.bong,         R.string.task_bong));
        put(Tasks.bong_all,      new Task(200, Levels.bong,         R.string.task_bong_all));
        put(Tasks.malone,        new Task(300, Levels.police,       R.string.task_malone));
        put(Tasks.sofa,          new Task(200, Levels.sofa,         R.string.task_sofa));
        put(Tasks.shotgun,       new Task(500, Levels.shotgun,      R.string.task_shotgun));
        put(Tasks.shoot,         new Task(300, Levels.shotgun,      R.string.task_shoot));
        put(Tasks.alien,         new Task(400, Levels.alien,        R.string.task_alien));
        put(Tasks.painting,      new Task(500, Levels.alien,        R.string.task_painting));
        put(Tasks.lapdance,      new Task(500, Levels.jane,         R.string.task_lapdance));
        put(Tasks.get_panties,    new Task(90, Levels.panties,      R.string.task_get_panties));
        put(Tasks.use_panties,   new Task(150, Levels.panties,      R.string.task_use_panties));
        put(Tasks.get_trance,    new Task(200, Levels.trance,       R.string.task_get_trance));
        // Watering upgrades tasks
        put(Tasks.watering_1, new Task(20, WATERING[1].level,   R.string.task_watering_1));
        put(Tasks.watering_2, new Task(40, WATERING[2].level,   R.string.task_watering_2));
        put(Tasks.watering_3, new Task(120,WATERING[3].level,   R.string.task_watering_3));
        // Seeds upgrades tasks
        put(Tasks.seeds_1,    new Task(100,SEEDS[1].level,      R.string.task_seeds_1));
        put(Tasks.seeds_2,    new Task(200,SEEDS[2].level,      R.string.task_seeds_2));
        put(Tasks.seeds_3,    new Task(300,SEEDS[3].level,      R.string.task_seeds_3));
        put(Tasks.seeds_4,    new Task(400,SEEDS[4].level,      R.string.task_seeds_4));
        // Pots upgrades tasks
        put(Tasks.pots_1,     new Task(250,POTS[1].level,       R.string.task_pots_1));
        put(Tasks.pots_2,     new Task(500,POTS[2].level,       R.string.task_pots_2));
        // Fertilizers upgrades tasks
        put(Tasks.fertilizer_0,   new Task(80, FERTILIZERS[0].level,    R.string.task_fertilizer_0));
        put(Tasks.fertilizer_1,   new Task(120,FERTILIZERS[1].level,    R.string.task_fertilizer_1));
        put(Tasks.fertilizer_2,   new Task(170,FERTILIZERS[2].level,    R.string.task_fertilizer_2));
        put(Tasks.fertilizer_3,   new Task(180,FERTILIZERS[3].level,    R.string.task_fertilizer_3));
        // Customize upgrades tasks
        put(Tasks.customize_0,    new Task(40, CUSTOMIZE[0].level,      R.string.task_customize_0));
        put(Tasks.customize_1,    new Task(200,CUSTOMIZE[1].level,      R.string.task_customize_1));
        put(Tasks.customize_2,    new Task(300,CUSTOMIZE[2].level,      R.string.task_customize_2));
        put(Tasks.customize_3,    new Task(500,CUSTOMIZE[3].level,      R.string.task_customize_3));
        // Vinyl upgrades tasks
        put(Tasks.vinyl_0,        new Task(90, VINYL[0].level,          R.string.task_vinyl_0));
        put(Tasks.vinyl_1,        new Task(180,VINYL[1].level,          R.string.task_vinyl_1));
        put(Tasks.vinyl_2,        new Task(270,VINYL[2].level,          R.string.task_vinyl_2));
        put(Tasks.vinyl_3,        new Task(360,VINYL[3].level,          R.string.task_vinyl_3));
        put(Tasks.vinyl_4,        new Task(450,VINYL[4].level,          R.string.task_vinyl_4));
        // Cash/Weed achievements tasks
        put(Tasks.usd_1000,       new Task(30, Levels.shop,      R.string.task_usd_1000));
        put(Tasks.usd_5000,       new Task(50, Levels.gangsters, R.string.task_usd_5000));
        put(Tasks.usd_10000,      new Task(100,Levels.safe,      R.string.task_usd_10000));
        put(Tasks.usd_50000,      new Task(200,Levels.sofa,      R.string.task_usd_50000));
        put(Tasks.usd_100000,     new Task(300,Levels.jane,      R.string.task_usd_100000));
        put(Tasks.usd_500000,     new Task(400,Levels.panties,   R.string.task_usd_500000));
        put(Tasks.usd_1000000,    new Task(500,Levels.end,       R.string.task_usd_1000000));
        put(Tasks.weed_100,       new Task(30, Levels.joints,    R.string.task_weed_100));
        put(Tasks.weed_200,       new Task(50, Levels.fertilizers,R.string.task_weed_200));
        put(Tasks.weed_500,       new Task(100,Levels.vinyl,     R.string.task_weed_500));
        put(Tasks.weed_1000,      new Task(200,Levels.police,    R.string.task_weed_1000));
        put(Tasks.weed_2500,      new Task(300,Levels.alien,     R.string.task_weed_2500));
        put(Tasks.weed_5000,      new Task(500,Levels.lion,      R.string.task_weed_5000));
        put(Tasks.weed_10000,     new Task(1000,Levels.trance,     R.string.task_weed_10000));
    }};

    /**
     * The two tasks currently on the board; none marks an empty slot. They are rebuilt from
     * preferences by updateTasks.
     */
    public static Tasks task1;
    public static Tasks task2;

    /**
     * Display text of the two tasks, including the XP reward, built by updateTasks.
     */
    public static String task1String = "";
    public static String task2String = "";

    /**
     * The client who last left a door; the loop will not bring the same client back at once.
     */
    public static Clients lastClient;

    /**
     * One tick of the visitor loop on the UI thread. It picks one of the three doors at random: an
     * empty door may get a new visitor, and an occupied door lets its visitor leave.
     */
    Runnable updateClients = new Runnable() {
        public void run() {
            // Scheduled first, so the loop continues even when this tick returns early.
            resumeClients();

            Random rnd = new Random();
            int position = rnd.nextInt(3);
            // Door views are found by the ids door_photo_N and door_text_N, where N is the random
            // index 0, 1 or 2.
            final ImageButton photo = (ImageButton)roomScrollView.findViewById(getResources().getIdentifier("door_photo_" + position, "id", Game.this.getPackageName()));
            final TextViewScript text = (TextViewScript)roomScrollView.findViewById(getResources().getIdentifier("door_text_" + position, "id", Game.this.getPackageName()));

            // The visit counter only advances on ticks that land on an empty door, so the special
            // visitors' waits below are measured in those ticks rather than in time.
            final int clientCome = preferences.getInt(CLIENT_COMES, 0);

            if (photo.getTag() == null) {
                // Counted before the checks below, so an arrival that is then skipped still
                // advances the counter.
                preferences.edit().putInt(CLIENT_COMES, clientCome + 1).commit();

                int index = rnd.nextInt(Clients.values().length);
                final Clients client = Clients.values()[index];

                // A client already standing at another door, or the one who just left, is skipped
                // for this tick.
                if (roomScrollView.findViewWithTag(client) != null || lastClient == client) {
                    return;
                }

                switch(client) {
                    case mike:
                    case lee:
                    case bob:
                        soundManager.play(R.raw.knock_hard_1);
                        break;
                    case jane:
                    case mary:
                    case lucy:
                    case nancy:
                    case sandy:
                        soundManager.play(R.raw.knock_soft);
                        break;
                    case mr_malone:
                        // Police need level police or higher and 40 counted visits since the last
                        // police arrival, or 100 with the blinds. Example: last arrival at 50
                        // without blinds, so the earliest return is when the counter reads 90.
                        // When the condition holds, the arrival value is stored, which also starts
                        // the minimum stay checked below.
                        if (getLevel() >= Levels.police.ordinal() && clientCome - preferences.getInt(POLICE_LAST_COME, 0) >= (preferences.getBoolean(CUSTOMIZE[1].sku, false)?100:40)) {
                            preferences.edit().putInt(POLICE_LAST_COME, clientCome).commit();
                            soundManager.play(R.raw.knock_hard_2);
                            break;
                        }
                        return;
                    case jesus_jhamal:
                        // The gangster also needs at least 100 on the desk as well as the level
                        // and the 40-visit gap.
                        if (getLevel() >= Levels.gangsters.ordinal() && clientCome - preferences.getInt(GANGSTERS_LAST_COME, 0) >= 40 && getDeskCash() >= 100) {
                            preferences.edit().putInt(GANGSTERS_LAST_COME, clientCome).commit();
                            soundManager.play(R.raw.knock_hard_2);
                            break;
                        }
                        return;
                    case alien:
                        // The alien returns after 20 counted visits once the alien level is
                        // reached.
                        if (getLevel() >= Levels.alien.ordinal() && clientCome - preferences.getInt(ALIEN_LAST_COME, 0) >= 20) {
                            preferences.edit().putInt(ALIEN_LAST_COME, clientCome).commit();
                            soundManager.play(R.raw.knock_alien);
                            break;
                        }
                        return;
                    default:
                        soundManager.play(R.raw.knock_medium);
                }

                // Reached only through a break; every rejected special visitor returns before this
                // point and leaves the door empty.
                setDoorClient(photo, text, client, true);
            } else {
                // The photo's tag is the Clients value set by setDoorClient.
                final Clients client = (Clients)photo.getTag();

                switch(client) {
                    case mr_malone:
                        // Special visitors stay until enough visits have been counted since their
                        // arrival (10 for police and gangster, 5 for the alien); any other client
                        // may leave on the first tick that picks their door.
                        if (clientCome - preferences.getInt(POLICE_LAST_COME, 0) < 10) {
                            return;
                        }
                        break;
                    case jesus_jhamal:
                        if (clientCome - preferences.getInt(GANGSTERS_LAST_COME, 0) < 10) {
                            return;
                        }
                        break;
                    case alien:
                        if (clientCome - preferences.getInt(ALIEN_LAST_COME, 0) < 5) {
                            return;
                        }
                        break;
                    default:
                }

                lastClient = client;

                // The door is cleared only when the exit animation ends, so the door stays
                // occupied in the meantime.
                Animation photoOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.door_photo_out);
                Animation textOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.door_text_out);
                photoOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) { }
                    public void onAnimationRepeat(Animation animation) { }
                    // Each special visitor's event starts here, after the door has animated out.
                    // Clearing both tags afterwards is what marks the door as empty for the next
                    // tick.
                    public void onAnimationEnd(Animation animation) {
                        if (client == Clients.jesus_jhamal) {
                            burglary();
                        }
                        if (client == Clients.mr_malone) {
                            police();
                        }
                        if (client == Clients.alien) {
                            abduction();
                        }
                        photo.setVisibility(View.GONE);
                        text.setVisibility(View.GONE);
                        photo.setTag(null);
                        text.setTag(null);
                    }
                });
                photo.startAnimation(photoOut);
                text.startAnimation(textOut);
            }
        }
    };

    /**
     * Schedules the next tick of the visitor loop. The checks run in order and a later one
     * overrides an earlier one: 10 s by default, 7 s with CUSTOMIZE[0], 5 s with [2] and 3 s with
     * [3]. Calling this while a tick is already pending queues a second one, which is why callers
     * stop the loop with pauseClients first.
     */
    void resumeClients() {
        int delay = 10000;

        if (preferences.getBoolean(CUSTOMIZE[0].sku, false)) {
            delay = 7000;
        }

        if (preferences.getBoolean(CUSTOMIZE[2].sku, false)) {
            delay = 5000;
        }

        if (preferences.getBoolean(CUSTOMIZE[3].sku, false)) {
            delay = 3000;
        }

        handler.postDelayed(updateClients, delay);
    }

    /**
     * Removes any pending tick, which stops the loop until resumeClients runs again.
     */
    void pauseClients() {
        handler.removeCallbacks(updateClients);
    }

    /**
     * Puts a client at a door. The photo is tagged with the enum and the text with its name, so
     * findViewWithTag can find each of them separately, as onClient does. The caption is element 1
     * of the string array named after the client. animated is false when doors are restored from
     * saved state.
     */
    void setDoorClient(ImageButton photo, TextViewScript text, Clients client, boolean animated) {
        photo.setTag(client);
        text.setTag(client.name());
        photo.setImageResource(getResources().getIdentifier("photo_" + client.name(), "drawable", getPackageName()));
        text.setText(getResources().getStringArray(getResources().getIdentifier(client.name(), "array", getPackageName()))[1]);

        photo.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);

        if (animated) {
            Animation photoIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.door_photo_in);
            Animation textIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.door_text_in);
            photo.startAnimation(photoIn);
            text.startAnimation(textIn);
        }

        // The weed strip is told after any door change.
        weedScrollView.updateImportance();
    }

    /**
     * Sets up the screen, sound, first-run defaults and dialogs, then restores saved doors and
     * scroll. The dialogs must exist before onRestoreState, because it may reopen the client
     * dialog.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initDisplay();
        density = getResources().getDisplayMetrics().density;
        // Preferences are assigned before any game state is read.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.game);
        roomScrollView = (RoomScrollView)findViewById(R.id.room_scroll_view);
        weedScrollView = (WeedScrollView)findViewById(R.id.weed_scroll_view);

        // Any failure in sound setup or in the counter and version writes is printed and ignored,
        // so the screen still opens.
        try {
            // Reset previous soundManager
            soundManager = new SoundManager(this);
            soundManager.load();

            // Rerun theme music
            if (!soundManager.isPlaying() && preferences.getBoolean(PLAYER, false)) {
                soundManager.playMusic(R.raw.theme_harmonica);
            }

            // Count app runs and store the current version
            preferences.edit().putInt(APP_RUNS, preferences.getInt(APP_RUNS, 0) + 1).commit();
            preferences.edit().putInt(APP_VERSION, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On the first launch the player starts with 10 charges of WATERING[0].
        if (preferences.getBoolean(TUTORIAL_INIT, true)) {
            preferences.edit().putBoolean(TUTORIAL_INIT, false).putInt(WATERING[0].sku, 10).commit();
        }

        if (preferences.getBoolean(TUTORIAL_SLIDE, true)) {
            findViewById(R.id.hint_slide).setVisibility(View.VISIBLE);
        }

        popupDialog = new Popup(this);
        clientDialog = new Client(this);
        shopDialog = new Shop(this);
        cashDialog = new Cash(this);
        blackboardDialog = new Blackboard(this);

        // The intro comic opens only when the run counter written above equals 1, which is on the
        // first launch.
        if (preferences.getInt(APP_RUNS, 1) == 1) {
            Intent intent = new Intent(getApplicationContext(), ComixIntro.class);
            startActivity(intent);
        }

        onRestoreState();
    }

    /**
     * Releases the sound and the dialogs created in onCreate.
     */
    public void onDestroy() {
        super.onDestroy();
        soundManager.release();
        cashDialog.dispose();
        shopDialog.dismiss();
        clientDialog.dismiss();
        blackboardDialog.dismiss();
        popupDialog.dismiss();
    }

    /**
     * invalidateOptionsMenu exists only from Honeycomb on, hence the version check.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu();
        }

        soundManager.resume();

        // Redraws everything from stored values, since other activities such as the comics may
        // have changed them while this one was paused.
        updateRoom();
        updateDashboard();
        updateTasks();
        updateDesk();
        updateWateringItems();
        updateDailyBonus();

        resumeClients();
        // A zero transaction changes nothing but runs the level threshold check again. A level-up
        // that was still pending when the activity paused is queued once more this way.
        transaction(0, 0, 0);
    }

    /**
     * State is saved before the client loop stops, so the doors are recorded as they currently
     * stand.
     */
    public void onPause() {
        super.onPause();

        onSaveState();

        pauseClients();

        soundManager.pause();
    }

    /**
     * Rebuilds the layout in place instead of recreating the activity, so the static view
     * references are replaced with the new views.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The doors are saved from the old views and restored into the new ones, once the static
        // scroll views point at them, and the room and dashboard are drawn again. The client
        // dialog has its own window and stays as it is, so it is not reopened.
        onSaveState();
        // The dialog name stored by onSaveState is cleared so that onRestoreState does not open a
        // second client dialog.
        preferences.edit().putString(CURRENT_CLIENT, null).commit();
        initDisplay();
        setContentView(R.layout.game);
        roomScrollView = (RoomScrollView)findViewById(R.id.room_scroll_view);
        weedScrollView = (WeedScrollView)findViewById(R.id.weed_scroll_view);
        onRestoreState();
        updateRoom();
        updateDashboard();
        updateTasks();
        updateDesk();
        updateWateringItems();
    }

    /**
     * The cash dialog gets the result first; only results it does not handle go on to the
     * superclass.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (cashDialog.handleActivityResult(requestCode, resultCode, data) == false) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Writes each door's client name, or null for an empty door, then the open client dialog and
     * the weed strip scroll offset. It reads the views, so it must run before a new layout
     * replaces them.
     */
    void onSaveState() {
        Log.d(TAG, "onSaveState() CURRENT_SCROLL:" + Game.weedScrollView.getScrollX());

        Clients client = (Clients)findViewById(R.id.door_photo_0).getTag();
        if (client != null) {
            preferences.edit().putString(CLIENT_0, client.name()).commit();
        } else {
            preferences.edit().putString(CLIENT_0, null).commit();
        }

        client = (Clients)findViewById(R.id.door_photo_1).getTag();
        if (client != null) {
            preferences.edit().putString(CLIENT_1, client.name()).commit();
        } else {
            preferences.edit().putString(CLIENT_1, null).commit();
        }

        client = (Clients)findViewById(R.id.door_photo_2).getTag();
        if (client != null) {
            preferences.edit().putString(CLIENT_2, client.name()).commit();
        } else {
            preferences.edit().putString(CLIENT_2, null).commit();
        }

        // The dialog's client is saved only while Client reports that it is showing.
        if (Client.isShowing && clientDialog.mClient != null) {
            preferences.edit().putString(CURRENT_CLIENT, clientDialog.mClient.name()).commit();
        } else {
            preferences.edit().putString(CURRENT_CLIENT, null).commit();
        }

        preferences.edit().putInt(CURRENT_SCROLL, Game.weedScrollView.getScrollX()).commit();
    }

    /**
     * Reverses onSaveState. Stored names must match Clients constants, because valueOf parses them
     * back.
     */
    void onRestoreState() {
        Log.d(TAG, "onRestoreState() CURRENT_SCROLL:" + preferences.getInt(CURRENT_SCROLL, 0));

        String savedDoorClient;
        savedDoorClient = preferences.getString(CLIENT_0, null);
        if (savedDoorClient != null) {
            setDoorClient((ImageButton)findViewById(R.id.door_photo_0), (TextViewScript)findViewById(R.id.door_text_0), Clients.valueOf(savedDoorClient), false);
        }

        savedDoorClient = preferences.getString(CLIENT_1, null);
        if (savedDoorClient != null) {
            setDoorClient((ImageButton)findViewById(R.id.door_photo_1), (TextViewScript)findViewById(R.id.door_text_1), Clients.valueOf(savedDoorClient), false);
        }

        savedDoorClient = preferences.getString(CLIENT_2, null);
        if (savedDoorClient != null) {
            setDoorClient((ImageButton)findViewById(R.id.door_photo_2), (TextViewScript)findViewById(R.id.door_text_2), Clients.valueOf(savedDoorClient), false);
        }

        savedDoorClient = preferences.getString(CURRENT_CLIENT, null);
        if (savedDoorClient != null) {
            // Reopens the client dialog that was showing when the state was saved.
            clientDialog.showClient(Clients.valueOf(savedDoorClient));
        }

        // Posted so that the scroll happens after layout, when the strip has a width to scroll
        // within.
        weedScrollView.post(new Runnable() {
            public void run() {
                weedScrollView.scrollTo(preferences.getInt(CURRENT_SCROLL, 0), 0);
            }
        });
    }

    public void onBlackboard(View v) {
        blackboardDialog.show();
    }

    public void onCash(View v) {
        cashDialog.show();
    }

    /**
     * Scrolls the weed strip back to 0 at 4 px per ms. The timer lasts scrollX / 4 ms and each 10
     * ms tick places the strip at the remaining ms times 4. Example: from 800 the timer runs 200
     * ms and with 150 ms left the strip sits at 600. onFinish snaps it to exactly 0.
     */
    public void onDesk(View v) {
        soundManager.play(R.raw.scroll);
        final int width = weedScrollView.getScrollX();
        new CountDownTimer(width / 4, 10) {
            public void onTick(long millisUntilFinished) {
                weedScrollView.scrollTo((int)millisUntilFinished * 4, 0);
            }
            public void onFinish() { weedScrollView.scrollTo(0, 0); }
        }.start();
    }

    /**
     * Scrolls toward the far end of the weed holder at the same 4 px per ms. Example: with width
     * 2000 and scroll 0 the timer runs 500 ms and with 100 ms left the strip sits at 1600.
     * onFinish does nothing, so the last tick decides where the strip stops.
     */
    public void onDoor(View v) {
        soundManager.play(R.raw.scroll);
        final LinearLayout weedHolder = (LinearLayout)findViewById(R.id.weed_holder);
        final int width = weedHolder.getWidth();
        new CountDownTimer((width - weedScrollView.getScrollX()) / 4, 10) {
            public void onTick(long millisUntilFinished) {
                weedScrollView.scrollTo(width - (int)millisUntilFinished * 4, 0);
            }
            public void onFinish() { }
        }.start();
    }

    public void onShop(View v) {
        shopDialog.show();
    }

    /**
     * Clears both door views of the tapped client, found by the enum tag for the photo and the
     * name tag for the text, so the door counts as empty, then opens that client's dialog. Views
     * without a tag are ignored.
     */
    public void onClient(View v) {
        if (v.getTag() != null) {

            Clients client = (Clients)v.getTag();

            roomScrollView.findViewWithTag(client).setVisibility(View.GONE);
            roomScrollView.findViewWithTag(client).setTag(null);

            roomScrollView.findViewWithTag(client.name()).setVisibility(View.GONE);
            roomScrollView.findViewWithTag(client.name()).setTag(null);

            clientDialog.showClient(client);
        }
    }

    /**
     * Opens the shop on its vinyl tab and hides the message shown when no record is owned.
     */
    public void onBuyVinyl(View v) {
        shopDialog.show();
        shopDialog.setCurrentTab("vinyl");
        findViewById(R.id.no_vinyl).setVisibility(View.GONE);
    }

    /**
     * Opens the record box: each owned record shows its count and unowned ones are hidden. If all
     * five are hidden, only the no-records message appears. Either way the box stops being
     * clickable and its tutorial hint is marked as done.
     */
    public void onSelectVinyl(View v) {
        TextButton vinyl_0 = (TextButton)findViewById(R.id.vinyl_0);
        TextButton vinyl_1 = (TextButton)findViewById(R.id.vinyl_1);
        TextButton vinyl_2 = (TextButton)findViewById(R.id.vinyl_2);
        TextButton vinyl_3 = (TextButton)findViewById(R.id.vinyl_3);
        TextButton vinyl_4 = (TextButton)findViewById(R.id.vinyl_4);

        int count = preferences.getInt("vinyl_0", 0);
        if (count > 0) {
            vinyl_0.setVisibility(View.VISIBLE);
            vinyl_0.setText(String.valueOf(count));
        } else {
            vinyl_0.setVisibility(View.GONE);
        }

        count = preferences.getInt("vinyl_1", 0);
        if (count > 0) {
            vinyl_1.setVisibility(View.VISIBLE);
            vinyl_1.setText(String.valueOf(count));
        } else {
            vinyl_1.setVisibility(View.GONE);
        }

        count = preferences.getInt("vinyl_2", 0);
        if (count > 0) {
            vinyl_2.setVisibility(View.VISIBLE);
            vinyl_2.setText(String.valueOf(count));
        } else {
            vinyl_2.setVisibility(View.GONE);
        }

        count = preferences.getInt("vinyl_3", 0);
        if (count > 0) {
            vinyl_3.setVisibility(View.VISIBLE);
            vinyl_3.setText(String.valueOf(count));
        } else {
            vinyl_3.setVisibility(View.GONE);
        }

        count = preferences.getInt("vinyl_4", 0);
        if (count > 0) {
            vinyl_4.setVisibility(View.VISIBLE);
            vinyl_4.setText(String.valueOf(count));
        } else {
            vinyl_4.setVisibility(View.GONE);
        }

        if (vinyl_0.getVisibility() == View.GONE &&
            vinyl_1.getVisibility() == View.GONE &&
            vinyl_2.getVisibility() == View.GONE &&
            vinyl_3.getVisibility() == View.GONE &&
            vinyl_4.getVisibility() == View.GONE) {
            findViewById(R.id.no_vinyl).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.vinyl_holder).setVisibility(View.VISIBLE);
            soundManager.play(R.raw.take);
        }

        findViewById(R.id.box).setClickable(false);
        preferences.edit().putBoolean(TUTORIAL_BOX, false).commit();
        findViewById(R.id.hint_box).setVisibility(View.GONE);
    }

    /**
     * The sku is taken from the view's resource entry name, so the watering item ids must equal
     * the watering skus for this selection to match in updateWateringItems.
     */
    public void onSelectWatering(View v) {
        soundManager.play(R.raw.take);
        String name = getApplicationContext().getResources().getResourceEntryName(v.getId());
        preferences.edit().putString("selected_watering", name).commit();
        updateWateringItems();
    }

    /**
     * Grants 100 XP and redraws. The sibling handlers below do the same with 50000 cash and 200
     * weed.
     */
    public void onTmpButton1(View v) {
        transaction(100, 0, 0);
        updateDashboard();
        updateDesk();
        updateTasks();
    }

    public void onTmpButton2(View v) {
        transaction(0, 50000, 0);
        updateDashboard();
        updateDesk();
        updateTasks();
    }

    public void onTmpButton3(View v) {
        transaction(0, 0, 200);
        updateDashboard();
        updateDesk();
        updateTasks();
    }

    /**
     * Advances one level, resets XP and plays the level-up sequence. The visitor loop stays
     * stopped until the player taps the joint and the smoke has faded.
     */
    private void levelComplete() {
       // Drops every pending runnable on the handler: the client loop and any other queued
       // level-up checks, so one threshold cannot trigger two level-ups.
       handler.removeCallbacksAndMessages(null);

       soundManager.play(R.raw.lighter);
       soundManager.play(R.raw.level_complete);

       // Level and XP are stored before any drawing, so the hint below shows the level just
       // entered.
       setLevel(getLevel() + 1);
       setXP(0);

       // Refreshes the shop so items unlocked by the new level become available.
       shopDialog.update();

       final RelativeLayout magicjoint = (RelativeLayout)Game.this.findViewById(R.id.mj_joint);
       Animation inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mj_joint_in);
       magicjoint.startAnimation(inAnimation);
       magicjoint.setVisibility(View.VISIBLE);

       final ImageView charcoal = (ImageView)Game.this.findViewById(R.id.mj_charcoal);
       final Animation charcoalAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mj_charcoal);
       // The listener restarts the charcoal animation each time it ends, with a sound, so it keeps
       // looping.
       charcoalAnimation.setAnimationListener(new Animation.AnimationListener() {
           public void onAnimationStart(Animation animation) { }
           public void onAnimationRepeat(Animation animation) { }
           public void onAnimationEnd(Animation animation) {
               charcoal.startAnimation(charcoalAnimation);
               soundManager.play(R.raw.charcoal);
           }
       });
       charcoal.startAnimation(charcoalAnimation);

       final RelativeLayout smoke = (RelativeLayout)Game.this.findViewById(R.id.mj_smoke);
       Animation smokeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mj_smoke_in);
       smoke.startAnimation(smokeInAnimation);
       smoke.setVisibility(View.VISIBLE);

       LinearLayout smokeTile = (LinearLayout)Game.this.findViewById(R.id.mj_smoke_tile);
       // The smoke tile is twice the room height and hangs one room height below it. Scrolling it
       // up by one room height every 7 s, linearly and without end, makes the smoke appear to rise
       // continuously.
       RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, Game.roomScrollView.getHeight() * 2);
       p.setMargins(0, 0, 0, -Game.roomScrollView.getHeight());
       smokeTile.setLayoutParams(p);
       TranslateAnimation smokeAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -Game.roomScrollView.getHeight());
       smokeAnimation.setDuration(7 * 1000);
       smokeAnimation.setInterpolator(new LinearInterpolator());
       smokeAnimation.setRepeatCount(Animation.INFINITE);
       smokeTile.startAnimation(smokeAnimation);

       Animation completeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mj_text);
       ImageView text = (ImageView)Game.this.findViewById(R.id.mj_text);
       text.startAnimation(completeAnimation);

       Animation backgroundAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mj_smoke_bg);
       ImageView background = (ImageView)Game.this.findViewById(R.id.mj_smoke_bg);
       background.startAnimation(backgroundAnimation);

       Animation flashAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mj_flash);
       LinearLayout flash = (LinearLayout)Game.this.findViewById(R.id.mj_flash);
       flash.startAnimation(flashAnimation);

       // The joint only becomes tappable once the hint has finished entering.
       final Animation hintAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mj_hint_in);
       hintAnimation.setAnimationListener(new Animation.AnimationListener() {
           public void onAnimationStart(Animation animation) { }
           public void onAnimationRepeat(Animation animation) { }
           public void onAnimationEnd(Animation animation) {
               magicjoint.setOnClickListener(new View.OnClickListener() {
                   public void onClick(final View v) {
                       // The listener removes itself, so a second tap cannot restart the exit
                       // animations.
                       v.setOnClickListener(null);
                       findViewById(R.id.mj_tap_here).setVisibility(View.GONE);

                       soundManager.play(R.raw.tap);

                       Animation outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mj_joint_out);
                       outAnimation.setAnimationListener(new Animation.AnimationListener() {
                           public void onAnimationStart(Animation animation) { }
                           public void onAnimationRepeat(Animation animation) { }
                           public void onAnimationEnd(Animation animation) {
                               v.setVisibility(View.GONE);
                           }
                       });
                       v.startAnimation(outAnimation);

                       RelativeLayout hint = (RelativeLayout)findViewById(R.id.mj_hint);
                       Animation hintAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mj_hint_out);
                       hint.startAnimation(hintAnimation);

                       final RelativeLayout smoke = (RelativeLayout)findViewById(R.id.mj_smoke);
                       Animation smokeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mj_smoke_out);
                       smoke.startAnimation(smokeOutAnimation);
                       smokeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                           public void onAnimationStart(Animation animation) { }
                           public void onAnimationRepeat(Animation animation) { }
                           public void onAnimationEnd(Animation animation) {
                               smoke.setVisibility(View.GONE);
                               // Restarts the client loop that was cancelled when the level
                               // completed, or that onResume restarted meanwhile, so only one
                               // runs.
                               pauseClients();
                               handler.post(updateClients);
                           }
                       });
                   }
               });

               findViewById(R.id.mj_tap_here).setVisibility(View.VISIBLE);

               // The dashboard and tasks are redrawn once the hint is shown, so they reflect the
               // new level.
               updateDashboard();
               updateTasks();
           }
       });

       RelativeLayout hint = (RelativeLayout)findViewById(R.id.mj_hint);
       hint.startAnimation(hintAnimation);

       // The magic sound is posted after the handler was cleared above, so it still plays 10 s
       // later.
       handler.postDelayed(new Runnable() {
           public void run() {
               soundManager.play(R.raw.magic);
           }
       }, 10000);

       ((TextViewNormal)findViewById(R.id.mj_hint_text)).setText(LEVELS.get(Levels.values()[getLevel()]).stringId);
       ((ImageView)findViewById(R.id.mj_hint_img)).setImageResource(LEVELS.get(Levels.values()[getLevel()]).imageId);
   }

    /**
     * True when the task occupies either board slot; a task not currently on the board is not
     * credited.
     */
    public static boolean taskInProgress(Tasks task) {
        return task1 == task || task2 == task;
    }

    /**
     * Credits a task on the board. It shows the blackboard with the task struck through, moves
     * task2 up if task1 was done, marks task_<name> as complete, pays the XP through transaction
     * (which may start a level-up) and lets updateTasks fill the free slot. Example: board grow
     * and sell, grow done, so current_task1 becomes sell and the next open task fills slot two.
     */
    public void taskComplete(final Tasks task) {
        if (taskInProgress(task)) {
            blackboardDialog.show();
            TextViewChalk taskView;
            if (task == task1) {
                taskView = (TextViewChalk)blackboardDialog.findViewById(R.id.task1);
                // We place the task2 further to task1
                if (task2 != Tasks.none) {
                    preferences.edit().putString("current_task1", task2.toString()).commit();
                    preferences.edit().remove("current_task2").commit();
                } else {
                    preferences.edit().remove("current_task1").commit();
                }
            } else {
                taskView = (TextViewChalk)blackboardDialog.findViewById(R.id.task2);
                preferences.edit().remove("current_task2").commit();
            }
            taskView.setPaintFlags(taskView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // Once task_<name> is stored as true, updateTasks never offers the task again.
            preferences.edit().putBoolean("task_" + task.toString(), true).commit();
            transaction(TASKS.get(task).xp, 0, 0);

            // Show the next task if available
            updateTasks();
        }
    }

    /**
     * Same bookkeeping as taskComplete but usable without an instance. XP is added with setXP
     * only, so neither the level threshold check nor the task refill happens here; the threshold
     * is checked on the next transaction, such as the zero one in onResume.
     */
    public static void taskCompleteStatic(Tasks task) {
        if (taskInProgress(task)) {
            blackboardDialog.show();
            TextViewChalk taskView;
            if (task == task1) {
                taskView = (TextViewChalk)blackboardDialog.findViewById(R.id.task1);
                // We place the task2 further to task1
                if (task2 != Tasks.none) {
                    preferences.edit().putString("current_task1", task2.toString()).commit();
                    preferences.edit().remove("current_task2").commit();
                } else {
                    preferences.edit().remove("current_task1").commit();
                }
            } else {
                taskView = (TextViewChalk)blackboardDialog.findViewById(R.id.task2);
                preferences.edit().remove("current_task2").commit();
            }
            taskView.setPaintFlags(taskView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            preferences.edit().putBoolean("task_" + task.toString(), true).commit();
            setXP(Game.getXP() + Game.TASKS.get(task).xp);
        }
    }

    /**
     * Applies XP, cash and weed deltas together and returns true when applied. A delta that would
     * take cash below 0 opens the cash dialog and a weed shortfall shows a message; in both cases
     * nothing is stored and false is returned. Example: cash 100 and delta -150 returns false with
     * cash unchanged.
     */
    public boolean transaction(int xp, int cash, int weed) {

        boolean result = false;

        if (getCash() + cash < 0) {
            cashDialog.show();
        } else if (getWeed() + weed < 0) {
            popupDialog.showOk(R.string.not_enough_weed);
            soundManager.play(R.raw.fail);
        } else {
            // The setters clamp at 0, so only the checks above stop a purchase; XP simply bottoms
            // out at 0.
            setCash(getCash() + cash);
            setWeed(getWeed() + weed);
            setXP(getXP() + xp);

            // The desk pile follows the same deltas and is clamped separately, so it can be
            // smaller than the total cash. Example: desk 30 and delta -50 gives desk 0.
            setDeskCash(getDeskCash() + cash);
            setDeskWeed(getDeskWeed() + weed);

            // Handling levelComplete
            if (getXP() >= getLevelLevel().xp) {
                // XP is capped at the threshold so the bar cannot overflow. The check reruns every
                // 2 s until no dialog is showing, and no level-up happens at end. Each qualifying
                // transaction queues another check; levelComplete clears the extra ones.
                setXP(getLevelLevel().xp);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!Client.isShowing && !Shop.isShowing && !blackboardDialog.isShowing() && !cashDialog.isShowing() && !popupDialog.isShowing()) {
                            if (getLevel() != Levels.end.ordinal()) {
                                levelComplete();
                            }
                        } else {
                            handler.postDelayed(this, 2 * 1000);
                        }
                    }
                }, 2 * 1000);
            }

            updateDashboard();
            updateDesk();

            // Earning and paying play different sounds; a pure XP or weed change is silent.
            if (cash > 0) {
                soundManager.play(R.raw.earn);
            }

            if (cash < 0) {
                soundManager.play(R.raw.pay);
            }

            result = true;
        }

        return result;
    }

    /**
     * Background choice follows the same order as resumeClients: CUSTOMIZE[3] wins over [2], which
     * wins over [0]. The blinds are only ever added, never removed, by this method. Every
     * owned-item view is set both ways, so removals such as losing the painting also show.
     */
    public void updateRoom() {
        if (preferences.getBoolean(CUSTOMIZE[3].sku, false)) {
            roomScrollView.findViewById(R.id.room_a).setBackgroundResource(R.drawable.room_3_a);
            roomScrollView.findViewById(R.id.room_b).setBackgroundResource(R.drawable.room_3_b);
        } else if (preferences.getBoolean(CUSTOMIZE[2].sku, false)) {
            roomScrollView.findViewById(R.id.room_a).setBackgroundResource(R.drawable.room_2_a);
            roomScrollView.findViewById(R.id.room_b).setBackgroundResource(R.drawable.room_2_b);
        } else if (preferences.getBoolean(CUSTOMIZE[0].sku, false)) {
            roomScrollView.findViewById(R.id.room_a).setBackgroundResource(R.drawable.room_1_a);
            roomScrollView.findViewById(R.id.room_b).setBackgroundResource(R.drawable.room_1_b);
        } else {
            roomScrollView.findViewById(R.id.room_a).setBackgroundResource(R.drawable.room_0_a);
            roomScrollView.findViewById(R.id.room_b).setBackgroundResource(R.drawable.room_0_b);
        }

        if (preferences.getBoolean(CUSTOMIZE[1].sku, false)) {
            roomScrollView.findViewById(R.id.window_blinds).setBackgroundResource(R.drawable.window_blinds);
        }

        if (preferences.getBoolean(PLAYER, false)) {
            findViewById(R.id.player).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.player).setVisibility(View.GONE);
        }

        // The box and safe hints show only while the item is owned and its tutorial flag is still
        // true.
        if (preferences.getBoolean(BOX, false)) {
            findViewById(R.id.box).setVisibility(View.VISIBLE);
            if (preferences.getBoolean(TUTORIAL_BOX, true)) {
                findViewById(R.id.hint_box).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.box).setVisibility(View.GONE);
            findViewById(R.id.hint_box).setVisibility(View.GONE);
        }

        if (preferences.getBoolean(SAFE, false)) {
            findViewById(R.id.safe).setVisibility(View.VISIBLE);
            if (preferences.getBoolean(TUTORIAL_SAFE, true)) {
                findViewById(R.id.hint_safe).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.safe).setVisibility(View.GONE);
            findViewById(R.id.hint_safe).setVisibility(View.GONE);
        }

        if (preferences.getBoolean(BONG, false)) {
            findViewById(R.id.bong).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.bong).setVisibility(View.GONE);
        }

        if (preferences.getBoolean(SOFA, false)) {
            findViewById(R.id.sofa).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sofa).setVisibility(View.GONE);
        }

        if (preferences.getBoolean(PANTIES, false)) {
            findViewById(R.id.panties).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.panties).setVisibility(View.GONE);
        }

        if (preferences.getBoolean(SHOTGUN, false)) {
            findViewById(R.id.shotgun).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.shotgun).setVisibility(View.GONE);
        }

        if (preferences.getBoolean(PAINTING, false)) {
            findViewById(R.id.painting).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.painting).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the two board slots from stored names and fills empty ones with the first tasks in
     * enum order that are not none, not done, unlocked at the current level and not already
     * satisfied by an owned item. The result is written back and drawn on the room board along
     * with the level label.
     */
    public void updateTasks() {

        // An unknown or corrupted stored name falls back to none, leaving the slot free to be
        // refilled.
        try {
            task1 = Tasks.valueOf(preferences.getString("current_task1", "none"));
        } catch(Exception e) {
            task1 = Tasks.none;
        }

        try {
            task2 = Tasks.valueOf(preferences.getString("current_task2", "none"));
        } catch(Exception e) {
            task2 = Tasks.none;
        }

        // Progress suffixes such as "  4/13": 16 clients minus the 3 special visitors.
        String joints =  "  " + jointsCompleted() + "/" + (Clients.values().length - 3);
        String bongs =  "  " + bongsCompleted() + "/" + (Clients.values().length - 3);

        for (Tasks task : Tasks.values()) {
            // none is tested first because it has no TASKS entry; the lookup would fail on it.
            if (task == Tasks.none || preferences.getBoolean("task_" + task.toString(), false) || getLevel() < Game.TASKS.get(task).level.ordinal()) {
                continue;
            }

            // Skip completed tasks
            if (task == Tasks.player && preferences.getBoolean(PLAYER, false)) {
                // Tasks for buying an item are skipped when the item is already owned, even if the
                // task itself was never credited.
                continue;
            }

            if (task == Tasks.lee && preferences.getBoolean(SAFE, false)) {
                continue;
            }

            if (task == Tasks.bong && preferences.getBoolean(BONG, false)) {
                continue;
            }

            if (task == Tasks.sofa && preferences.getBoolean(SOFA, false)) {
                continue;
            }

            if (task == Tasks.get_trance && preferences.getBoolean(TRANCE, false)) {
                continue;
            }

            if (task == Tasks.shotgun && preferences.getBoolean(SHOTGUN, false)) {
                continue;
            }

            if (task == Tasks.painting && preferences.getBoolean(PAINTING, false)) {
                continue;
            }

            if (task == Tasks.customize_0 && preferences.getBoolean(CUSTOMIZE[0].sku, false)) {
                continue;
            }

            if (task == Tasks.customize_1 && preferences.getBoolean(CUSTOMIZE[1].sku, false)) {
                continue;
            }


            // Owning CUSTOMIZE[3] also satisfies customize_2, because consumeItem lets only one of
            // the two be owned.
            if (task == Tasks.customize_2 && (preferences.getBoolean(CUSTOMIZE[2].sku, false) || preferences.getBoolean(CUSTOMIZE[3].sku, false))) {
                continue;
            }

            if (task == Tasks.customize_3 && preferences.getBoolean(CUSTOMIZE[3].sku, false)) {
                continue;
            }



            // A task already in the other slot is never placed twice. The loop stops once slot two
            // is filled; if only slot one was empty, it keeps scanning but assigns nothing more.
            if (task1 == Tasks.none && task2 != task) {
                task1 = task;
            } else if (task2 == Tasks.none && task1 != task) {
                task2 = task;
                break;
            }
        }

        // An empty slot shows an empty string; otherwise the text is followed by the joint or bong
        // progress where relevant and the XP reward, e.g. "...  4/13   +80XP".
        task1String = task1 == Tasks.none ? "" : (getResources().getString(Game.TASKS.get(task1).resId) +
                (task1 == Tasks.joints ? joints : "") + (task1 == Tasks.bong_all ? bongs : "") + "   +" + Game.TASKS.get(task1).xp + "XP");

        task2String = task2 == Tasks.none ? "" : (getResources().getString(Game.TASKS.get(task2).resId) +
                (task2 == Tasks.joints ? joints : "") + (task2 == Tasks.bong_all ? bongs : "") + "   +" + Game.TASKS.get(task2).xp + "XP");

        preferences.edit().putString("current_task1", task1.toString()).commit();
        preferences.edit().putString("current_task2", task2.toString()).commit();

        ((TextViewChalk)roomScrollView.findViewById(R.id.task1)).setText(task1String);
        ((TextViewChalk)roomScrollView.findViewById(R.id.task2)).setText(task2String);

        ((TextViewNormal)findViewById(R.id.level)).setText("level " + getLevel());
        // The XP hint shows only at level 1.
        if (getLevel() > 0 && getLevel() < 2) {
            findViewById(R.id.hint_xp).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.hint_xp).setVisibility(View.GONE);
        }
    }

    /**
     * The XP bar is the holder's width: XP over the level threshold times 130 dp. Example: 15 of
     * 30 XP at density 2 gives 0.5 * 130 * 2 = 130 px. At end the maximum shows as "-".
     */
    public void updateDashboard() {
        ((TextViewNormal)findViewById(R.id.weed_value)).setText(getWeed() + "");
        ((TextViewNormal)findViewById(R.id.cash_value)).setText(getCash() + "");
        ((TextViewNormal)findViewById(R.id.xp_value)).setText(String.valueOf(getXP()));
        ((TextViewNormal)findViewById(R.id.xp_max)).setText(getLevel() == Levels.end.ordinal() ? "-" : String.valueOf(getLevelLevel().xp));

        float density = getResources().getDisplayMetrics().density;
        int w = (int)((float)getXP() / getLevelLevel().xp * 130 * density);
        int h = (int)(64 * density);
        FrameLayout xpHolder = (FrameLayout)findViewById(R.id.xp_holder);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        xpHolder.setLayoutParams(lp);
    }

    /**
     * Redraws the desk: a pile of cash images that grows with desk cash and a weed heap scaled by
     * desk weed, both levelling off exponentially.
     */
    public void updateDesk() {
        int hm = (int)(10 * density);
        int wm = (int)(10 * density);

        RelativeLayout holder = (RelativeLayout)findViewById(R.id.desk_cash_holder);
        holder.removeAllViews();
        AbsoluteLayout.LayoutParams ap = (AbsoluteLayout.LayoutParams)holder.getLayoutParams();
        ap.x = (int)(150 * density);
        ap.y = (int)(230 * density);
        holder.setLayoutParams(ap);

        // The bill count approaches 50 but never exceeds it. Example: desk cash 500 gives 50 * (1
        // - e^-1) = 31.6, truncated to 31; desk cash 0 gives none.
        int num = (int)(50 * (1 - Math.exp(-0.002 * getDeskCash())));
        for (int i=0; i<num; i++) {
            ImageView imgView = new ImageView(this);
            imgView.setImageResource(R.drawable.desk_cash);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams((int)(50 * density), (int)(50 * density));
            // Rows of five, 10 dp apart, stacked upward from row 10. Odd bills drop an extra 5 px,
            // a raw pixel value not scaled by density. Example: bill 7 sits at column 2, row 9.
            rp.setMargins((i%5)*hm, (10-i/5)*wm + (i%2)*5, 0, 0);
            holder.addView(imgView, rp);
        }

        RelativeLayout empty = (RelativeLayout)findViewById(R.id.desk_weed_holder);
        AbsoluteLayout.LayoutParams ap1 = (AbsoluteLayout.LayoutParams)empty.getLayoutParams();
        ap1.x = (int)(218 * density);
        ap1.y = (int)(304 * density);
        empty.setLayoutParams(ap1);

        // Example: desk weed 40 gives 1 - e^-1 = about 0.63; 0 weed gives scale 0, which hides the
        // heap.
        float scale = (float)(1 - Math.exp(-0.025 * getDeskWeed()));
        // A zero-length animation with fill after is used to apply a fixed scale, pivoted at mid
        // width and 70% of the height.
        ScaleAnimation anim = new ScaleAnimation(0.0f, scale, 0.0f, scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.7f);
        anim.setFillAfter(true);
        anim.setDuration(0);
        findViewById(R.id.desk_weed).startAnimation(anim);
    }

    /**
     * Shows each stored watering item with its charge count and hides it at 0. The selected one is
     * framed by the select drawables. Item ids must equal the skus, since they are looked up by
     * name.
     */
    public void updateWateringItems() {
        for (int i=0; i<Game.WATERING.length; i++) {
            // watering_2 is stored as watering_1 charges and has no item of its own
            if (i == 2) {
                continue;
            }
            String sku = WATERING[i].sku;
            int count = preferences.getInt(sku, 0);
            TextButton item = (TextButton)findViewById(getResources().getIdentifier(sku, "id", getPackageName()));
            if (count > 0) {
                item.setVisibility(View.VISIBLE);
                // WATERING[3]'s count is padded with trailing spaces.
                if (i==3) {
                    item.setText(String.valueOf(count) + "    ");
                } else {
                    item.setText(String.valueOf(count));
                }
                if (preferences.getString("selected_watering", "").equals(sku)) {
                    Drawable d0 = getResources().getDrawable(R.drawable.select_left);
                    Drawable d1 = getResources().getDrawable(R.drawable.select_right);
                    item.setCompoundDrawablesWithIntrinsicBounds(d0, null, d1, null);
                } else {
                    item.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                item.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The interval is exactly 24 hours since the stored check time, not calendar days.
     */
    private void updateDailyBonus() {
        // At most one bonus per day, none on the very first check
        if (preferences.getLong(LAST_BONUS, 0) <= System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
            // The first check only records the time, so a new player gets no bonus until a day
            // later.
            if (preferences.getLong(LAST_BONUS, 0) > 0) {
                popupDialog.showDailyItem(generateBonus());
            }
            preferences.edit().putLong(LAST_BONUS, System.currentTimeMillis()).commit();
        }
    }

    /**
     * Picks one item at random from the watering, seeds, pots and fertilizer lists (16 entries),
     * plus the five records above level vinyl (21 entries), regardless of each item's own unlock
     * level. The item is granted through consumeItem before it is returned for display.
     */
    ShopItem generateBonus() {
        Random rnd = new Random();
        ArrayList<ShopItem> allItems = new ArrayList<ShopItem>();

        allItems.addAll(Arrays.asList(Game.WATERING));
        allItems.addAll(Arrays.asList(Game.SEEDS));
        allItems.addAll(Arrays.asList(Game.POTS));
        allItems.addAll(Arrays.asList(Game.FERTILIZERS));
        if (getLevel() > Levels.vinyl.ordinal()) {
            allItems.addAll(Arrays.asList(Game.VINYL));
        }

        ShopItem item = allItems.get(rnd.nextInt(allItems.size()));
        consumeItem(item);
        return item;
    }

    /**
     * Only the children between the first and last of the weed holder are cast to WeedItem. The
     * two sibling methods below follow the same pattern.
     */
    void hideAllBuyWater() {
        final LinearLayout weedHolder = (LinearLayout)weedScrollView.findViewById(R.id.weed_holder);
        for (int i=1; i < weedHolder.getChildCount() - 1; i++) {
            WeedItem weedItem = (WeedItem)weedHolder.getChildAt(i);
            weedItem.hideBuyWater();
        }
    }

    void hideBuySeeds() {
        final LinearLayout weedHolder = (LinearLayout)weedScrollView.findViewById(R.id.weed_holder);
        for (int i=1; i < weedHolder.getChildCount() - 1; i++) {
            WeedItem weedItem = (WeedItem)weedHolder.getChildAt(i);
            weedItem.hideBuySeeds();
        }
    }

    void hideBuyFertilizer() {
        final LinearLayout weedHolder = (LinearLayout)weedScrollView.findViewById(R.id.weed_holder);
        for (int i=1; i < weedHolder.getChildCount() - 1; i++) {
            WeedItem weedItem = (WeedItem)weedHolder.getChildAt(i);
            weedItem.hideBuyFertilizer();
        }
    }

    /**
     * Grants a bought or bonus item by its sku family, tested in order: watering adds a charge and
     * selects it, seeds and fertilizers add to their counts, a pot fills the first free slot,
     * customize sets a flag and refreshes the room, and a record adds to its count. Related tasks
     * are credited on the way.
     */
    public void consumeItem(ShopItem item) {

        if (item.sku.contains("watering")) {
            // WATERING[2] is granted as six watering_1 charges, which are selected.
            if (item.sku.equals("watering_2")) {
                preferences.edit().putInt("watering_1", preferences.getInt("watering_1", 0) + 6).putString("selected_watering", "watering_1").commit();
            } else {
                preferences.edit().putInt(item.sku, preferences.getInt(item.sku, 0) + 1).putString("selected_watering", item.sku).commit();
            }
            if (item.sku.equals("watering_1")) {
                taskComplete(Tasks.watering_1);
            }
            if (item.sku.equals("watering_2")) {
                taskComplete(Tasks.watering_2);
            }
            if (item.sku.equals("watering_3")) {
                taskComplete(Tasks.watering_3);
            }
            updateWateringItems();
            hideAllBuyWater();
        } else if (item.sku.contains("seeds")) {
            preferences.edit().putInt(item.sku, preferences.getInt(item.sku, 0) + 1).commit();
            hideBuySeeds();
        } else if (item.sku.contains("pots")) {
            try {
                // The pot view is found by the slot number used as its tag; its type is the pot's
                // index in POTS.
                WeedItem weedItem = (WeedItem)weedScrollView.findViewWithTag(String.valueOf(getFreeSlot()));
                for (int i=0; i<POTS.length; i++) {
                    if (item.sku.equals(POTS[i].sku)) {
                        weedItem.setPotType(i);
                    }
                }
                // STATE_POT is the lowest value getFreeSlot treats as taken, so this slot is no
                // longer offered.
                weedItem.setState(WeedItem.STATE_POT, System.currentTimeMillis());
                taskComplete(Tasks.pot);
                if (item.sku.equals("pots_1")) {
                    taskComplete(Tasks.pots_1);
                }
                if (item.sku.equals("pots_2")) {
                    taskComplete(Tasks.pots_2);
                }
            } catch(Exception e) { }
            // Does nothing if there is no place for a pot
            return;
        } else if (item.sku.contains("fertilizer")) {
            preferences.edit().putInt(item.sku, preferences.getInt(item.sku, 0) + 1).commit();
            hideBuyFertilizer();
        } else if (item.sku.contains("customize")) {
            // Buying CUSTOMIZE[2] or [3] clears the other, so at most one of them is owned at a
            // time.
            preferences.edit().putBoolean(item.sku, true).commit();
            if (item.sku.equals(CUSTOMIZE[2].sku)) {
                preferences.edit().putBoolean(CUSTOMIZE[3].sku, false).commit();
            }

            if (item.sku.equals(CUSTOMIZE[3].sku)) {
                preferences.edit().putBoolean(CUSTOMIZE[2].sku, false).commit();
            }
            shopDialog.update();
            updateRoom();
            // The customize skus equal Tasks constant names, so valueOf maps each one to its task.
            taskComplete(Tasks.valueOf(item.sku));
        } else if (item.sku.contains("vinyl")) {
            // Any record purchase credits the one vinyl task, whichever record was bought.
            preferences.edit().putInt(item.sku, preferences.getInt(item.sku, 0) + 1).commit();
            shopDialog.update();
            taskComplete(Tasks.vinyl);
        }

    }

    /**
     * Returns the first slot from 1 to WEED_SLOTS whose stored state is below STATE_POT, or 0 when
     * all of them hold a pot.
     */
    static int getFreeSlot() {
        for (int i=1; i<=Game.WEED_SLOTS; i++) {
            // A slot never written reads as STATE_NONE and counts as free.
            if (preferences.getInt("state_" + i, WeedItem.STATE_NONE) < WeedItem.STATE_POT) {
                return i;
            }
        }
        return 0;
    }

    /**
     * XP multiplier from the record playing: 2 to 6 times for the five themes, unchanged
     * otherwise.
     */
    public static int getMultipliedXP(int xp) {

        switch(soundManager.vinylPlaying) {
            case R.raw.theme_original:
                return xp * 2;
            case R.raw.theme_raggae:
                return xp * 3;
            case R.raw.theme_punk:
                return xp * 4;
            case R.raw.theme_dubstep:
                return xp * 5;
            case R.raw.theme_trance:
                return xp * 6;
        }

        return xp;
    }

    /**
     * Counts clients whose name is stored as true, leaving out the three special visitors, so the
     * total matches the 13 shown on the joints task.
     */
    public int jointsCompleted() {
        int count = 0;
        for (Clients client : Clients.values()) {
            if (preferences.getBoolean(client.name(), false) && 
                client != Clients.jesus_jhamal && 
                client != Clients.mr_malone && 
                client != Clients.alien) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same count using the bong-prefixed keys, for the bong_all task.
     */
    public int bongsCompleted() {
        int count = 0;
        for (Clients client : Clients.values()) {
            if (preferences.getBoolean(BONG + client.name(), false) && 
                client != Clients.jesus_jhamal && 
                client != Clients.mr_malone && 
                client != Clients.alien) {
                count++;
            }
        }
        return count;
    }

    /**
     * True as soon as any fertilizer has a stored count above 0.
     */
    public static boolean hasFertilizers() {
        for (int i=0; i<Game.FERTILIZERS.length; i++) {
            if (preferences.getInt(FERTILIZERS[i].sku, 0) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The three door_photo_i views are hidden before the burglary comic opens. police and
     * abduction below do the same.
     */
    public void burglary() {
        findViewById(R.id.door_photo_i_0).setVisibility(View.GONE);
        findViewById(R.id.door_photo_i_1).setVisibility(View.GONE);
        findViewById(R.id.door_photo_i_2).setVisibility(View.GONE);

        Intent intent = new Intent(getApplicationContext(), ComixBurglary.class);
        startActivity(intent);
    }

    public void police() {
        findViewById(R.id.door_photo_i_0).setVisibility(View.GONE);
        findViewById(R.id.door_photo_i_1).setVisibility(View.GONE);
        findViewById(R.id.door_photo_i_2).setVisibility(View.GONE);

        // Owning the panties avoids the police comic: they are used up, the room is redrawn and
        // use_panties is credited.
        if (preferences.getBoolean(PANTIES, false)) {
            preferences.edit().putBoolean(PANTIES, false).commit();
            Game.this.updateRoom();
            taskComplete(Tasks.use_panties);
        } else {
            Intent intent = new Intent(getApplicationContext(), ComixPolice.class);
            startActivity(intent);
        }
    }

    public void abduction() {
        findViewById(R.id.door_photo_i_0).setVisibility(View.GONE);
        findViewById(R.id.door_photo_i_1).setVisibility(View.GONE);
        findViewById(R.id.door_photo_i_2).setVisibility(View.GONE);

        // Owning the painting avoids the abduction comic; it is removed and the room is redrawn.
        if (preferences.getBoolean(PAINTING, false)) {
            preferences.edit().putBoolean(PAINTING, false).commit();
            Game.this.updateRoom();
        } else {
            Intent intent = new Intent(getApplicationContext(), ComixAbduction.class);
            startActivity(intent);
        }
    }

    public void lapdance() {
        Intent intent = new Intent(getApplicationContext(), LapDance.class);
        startActivity(intent);
    }

    public void warp() {
        Intent intent = new Intent(getApplicationContext(), Warp.class);
        startActivity(intent);
    }

    /**
     * Converts dp to pixels with the stored density, truncating. Example: 10 dp at density 1.5
     * gives 15.
     */
    public static int dp2px(int dp) {
        return (int)(dp * density);
    }

    public static int dp2px(float dp) {
        return (int)(dp * density);
    }

    /**
     * The stored level is capped at end, so indexing Levels.values() with it always succeeds.
     */
    public static int getLevel() {
        int level = preferences.getInt("level", 0);
        if (level > Levels.end.ordinal()) {
            level = Levels.end.ordinal();
        }
        return level;
    }

    /**
     * The Level data for the current level; its xp field is the threshold transaction compares
     * against.
     */
    public static Level getLevelLevel() {
        return LEVELS.get(Levels.values()[Game.getLevel()]);
    }

    public static int getXP() {
        return preferences.getInt("xp", 0);
    }

    public static int getCash() {
        return preferences.getInt("cash", 0);
    }

    public static int getWeed() {
        return preferences.getInt("weed", 0);
    }
    public static int getDeskCash() {
        return preferences.getInt("desk_cash", 0);
    }

    public static int getDeskWeed() {
        return preferences.getInt("desk_weed", 0);
    }

    public static void setLevel(int value) {
        preferences.edit().putInt("level", value).commit();
    }

    /**
     * XP and the amounts below never go below 0; negative inputs are stored as 0.
     */
    public static void setXP(int value) {
        preferences.edit().putInt("xp", value <= 0 ? 0 : value).commit();
    }

    public static void setCash(int value) {
        preferences.edit().putInt("cash", value <= 0 ? 0 : value).commit();
    }

    public static void setWeed(int value) {
        preferences.edit().putInt("weed", value <= 0 ? 0 : value).commit();
    }

    public static void setDeskCash(int value) {
        preferences.edit().putInt("desk_cash", value <= 0 ? 0 : value).commit();
    }

    public static void setDeskWeed(int value) {
        preferences.edit().putInt("desk_weed", value <= 0 ? 0 : value).commit();
    }
}
