/*
 * A horizontally scrolling room view that turns touches into drag-and-drop for cash, weed and five
 * records. ACTION_DOWN stores in status what is under the finger, ACTION_MOVE moves that item's
 * layout position, and ACTION_UP drops it. Money or weed dropped on the safe clears that desk
 * amount, and a record dropped on the player plays a theme and uses up one stored copy. The shared
 * static SAFE_OPENED flag keeps the safe image and its sounds in step across move events. All
 * views and hit rectangles are looked up again on each event, so the layout's current positions
 * are always used.
 */
package com.evtevo;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Every touch is consumed here and the base class's touch handling is never called, so the base
 * class never scrolls on a drag and fling is forced to zero speed.
 */
public class RoomScrollView extends HorizontalScrollView
{
    public static final int NO_ACTION     = 0;
    public static final int VINYL_0_DRAGGING = 1;
    public static final int VINYL_1_DRAGGING = 2;
    public static final int VINYL_2_DRAGGING = 3;
    public static final int VINYL_3_DRAGGING = 4;
    public static final int VINYL_4_DRAGGING = 5;
    public static final int CASH_DRAGGING = 6;
    public static final int WEED_DRAGGING = 7;

    private Game mGame;

    /**
     * Drag state shared between events of one gesture: set on ACTION_DOWN, read on MOVE and UP,
     * and reset to NO_ACTION on UP and CANCEL.
     */
    public  int     status;
    /**
     * Static, so it is shared by every instance and outlives the view; safeOpen and safeClose
     * change it only on a real open or close.
     */
    public  static  boolean SAFE_OPENED = false;


    public RoomScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The view must be inflated with a Game as its context, or this cast throws
        // ClassCastException.
        mGame = (Game) context;
    }


    @Override
    public void fling(int velocityX)
    {
        // The requested speed is dropped, so a fling never carries the room further on its own.
        super.fling(0);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // findViewById searches this view's own subtree, so every one of these ids must be inside
        // it or the calls below throw NullPointerException.
        final RelativeLayout deskCash    = (RelativeLayout) findViewById(R.id.desk_cash_holder);
        final RelativeLayout deskWeed    = (RelativeLayout) findViewById(R.id.desk_weed_holder);
        final ImageView vinyl_          = (ImageView) findViewById(R.id.vinyl_);
        final ImageView safe            = (ImageView) findViewById(R.id.safe);
        final ImageView box             = (ImageView) findViewById(R.id.box);
        final ImageView player          = (ImageView) findViewById(R.id.player);
        final RelativeLayout vinylHolder = (RelativeLayout) findViewById(R.id.vinyl_holder);
        final TextButton    vinyl_0      = (TextButton) findViewById(R.id.vinyl_0);
        final TextButton    vinyl_1      = (TextButton) findViewById(R.id.vinyl_1);
        final TextButton    vinyl_2      = (TextButton) findViewById(R.id.vinyl_2);
        final TextButton    vinyl_3      = (TextButton) findViewById(R.id.vinyl_3);
        final TextButton    vinyl_4      = (TextButton) findViewById(R.id.vinyl_4);

        final Rect deskCashRect    = new Rect();
        final Rect deskWeedRect    = new Rect();
        final Rect safeRect        = new Rect();
        final Rect boxRect         = new Rect();
        final Rect playerRect      = new Rect();
        final Rect vinyl0ViewRect  = new Rect();
        final Rect vinyl1ViewRect  = new Rect();
        final Rect vinyl2ViewRect  = new Rect();
        final Rect vinyl3ViewRect  = new Rect();
        final Rect vinyl4ViewRect  = new Rect();
        final int[] vinyl_0Location = new int[2];
        final int[] vinyl_1Location = new int[2];
        final int[] vinyl_2Location = new int[2];
        final int[] vinyl_3Location = new int[2];
        final int[] vinyl_4Location = new int[2];
        // Hit rects are in each view's parent coordinates, while the record rects are local
        // visible rects; the two are tested in different ways below.
        deskCash.getHitRect(deskCashRect);
        deskWeed.getHitRect(deskWeedRect);
        safe.getHitRect(safeRect);
        box.getHitRect(boxRect);
        player.getHitRect(playerRect);
        vinyl_0.getLocalVisibleRect(vinyl0ViewRect);
        vinyl_1.getLocalVisibleRect(vinyl1ViewRect);
        vinyl_2.getLocalVisibleRect(vinyl2ViewRect);
        vinyl_3.getLocalVisibleRect(vinyl3ViewRect);
        vinyl_4.getLocalVisibleRect(vinyl4ViewRect);
        vinyl_0.getLocationOnScreen(vinyl_0Location);
        vinyl_1.getLocationOnScreen(vinyl_1Location);
        vinyl_2.getLocationOnScreen(vinyl_2Location);
        vinyl_3.getLocationOnScreen(vinyl_3Location);
        vinyl_4.getLocationOnScreen(vinyl_4Location);

        // offset turns a raw screen Y into the parent's Y. For example, if the cash holder's top
        // is 300 in its parent and 420 on screen, offset is -120, so a raw Y of 450 becomes 330.
        final int[] location = new int[2];
        deskCash.getLocationOnScreen(location);
        final int offset = deskCashRect.top - location[1];

        switch(ev.getAction())
        {
            // The first hit wins, in this order: vinyls 0 to 4, then cash, then weed. Vinyls only
            // count while their holder is visible. A touch that hits nothing leaves status at
            // NO_ACTION, which ACTION_UP and ACTION_CANCEL set.
            case MotionEvent.ACTION_DOWN:
                // The raw point minus the record's screen position gives a point in the record's
                // own coordinates, the same space getLocalVisibleRect uses, so only its visible
                // part counts as a hit.
                if (vinyl_0.getVisibility() == VISIBLE && vinylHolder.getVisibility() == VISIBLE &&
                    vinyl0ViewRect.contains((int)ev.getRawX() - vinyl_0Location[0], (int)ev.getRawY() - vinyl_0Location[1]))
                {
                    status = VINYL_0_DRAGGING;
                }
                else if (vinyl_1.getVisibility() == VISIBLE && vinylHolder.getVisibility() == VISIBLE &&
                         vinyl1ViewRect.contains((int)ev.getRawX() - vinyl_1Location[0], (int)ev.getRawY() - vinyl_1Location[1]))
                {
                    status = VINYL_1_DRAGGING;
                }
                else if (vinyl_2.getVisibility() == VISIBLE && vinylHolder.getVisibility() == VISIBLE &&
                         vinyl2ViewRect.contains((int)ev.getRawX() - vinyl_2Location[0], (int)ev.getRawY() - vinyl_2Location[1]))
                {
                    status = VINYL_2_DRAGGING;
                }
                else if (vinyl_3.getVisibility() == VISIBLE && vinylHolder.getVisibility() == VISIBLE &&
                         vinyl3ViewRect.contains((int)ev.getRawX() - vinyl_3Location[0], (int)ev.getRawY() - vinyl_3Location[1]))
                {
                    status = VINYL_3_DRAGGING;
                }
                else if (vinyl_4.getVisibility() == VISIBLE && vinylHolder.getVisibility() == VISIBLE &&
                         vinyl4ViewRect.contains((int)ev.getRawX() - vinyl_4Location[0], (int)ev.getRawY() - vinyl_4Location[1]))
                {
                    status = VINYL_4_DRAGGING;
                }
                else if (deskCash.getVisibility() == VISIBLE &&
                         deskCashRect.contains((int) ev.getRawX() + this.getScrollX(), (int) ev.getRawY() + offset))
                {
                    status = CASH_DRAGGING;
                }
                else if (deskWeed.getVisibility() == VISIBLE &&
                         deskWeedRect.contains((int) ev.getRawX() + this.getScrollX(), (int) ev.getRawY() + offset))
                {
                    status = WEED_DRAGGING;
                }

                break;

            case MotionEvent.ACTION_UP:
                // Also reached with status at NO_ACTION; then nothing is dropped, but the cleanup
                // after the branches still runs.
                if (status != VINYL_0_DRAGGING && status != VINYL_1_DRAGGING && status != VINYL_2_DRAGGING
                        && status != VINYL_3_DRAGGING && status != VINYL_4_DRAGGING)
                {
                    if (status == CASH_DRAGGING)
                    {
                        if (safeRect.contains((int) ev.getRawX() + this.getScrollX(), (int) ev.getRawY() + offset))
                        {
                            // Dropping the money on the safe empties the desk cash, completes the
                            // safe task and ends the safe tutorial for good.
                            Game.setDeskCash(0);
                            mGame.taskComplete(Game.Tasks.safe);

                            // mark tutorial as finished
                            Game.preferences.edit().putBoolean("tutorial_safe", false).commit();
                            findViewById(R.id.hint_safe).setVisibility(View.GONE);
                        }

                        // Runs whether or not the drop hit the safe, so the desk and dashboard are
                        // redrawn from the stored values either way.
                        mGame.updateDesk();
                        mGame.updateDashboard();
                        safeClose();
                    }
                    else if (status == WEED_DRAGGING)
                    {
                        if (safeRect.contains((int) ev.getRawX() + this.getScrollX(), (int) ev.getRawY() + offset))
                        {
                            // Weed in the safe only clears the desk amount; unlike cash, it
                            // completes no task and leaves the tutorial alone.
                            Game.setDeskWeed(0);
                        }

                        mGame.updateDesk();
                        mGame.updateDashboard();
                        safeClose();
                    }
                }
                else
                {
                    // Only a drop over the player uses a record; released anywhere else, the
                    // dragged copy just disappears.
                    if (playerRect.contains((int)ev.getRawX()+this.getScrollX(), (int)ev.getRawY()+offset))
                    {
                        switch(status)
                        {
                            case VINYL_0_DRAGGING:
                                Game.soundManager.playMusic(R.raw.theme_original);
                                // The stored count is read with a default of 0, so if the key is
                                // missing the count becomes -1.
                                Game.preferences.edit()
                                    .putInt("vinyl_0", Game.preferences.getInt("vinyl_0", 0) - 1)
                                    .commit();
                                mGame.taskComplete(Game.Tasks.vinyl_0);
                                break;
                            case VINYL_1_DRAGGING:
                                Game.soundManager.playMusic(R.raw.theme_raggae);
                                Game.preferences.edit()
                                        .putInt("vinyl_1", Game.preferences.getInt("vinyl_1", 0) - 1)
                                        .commit();
                                mGame.taskComplete(Game.Tasks.vinyl_1);
                                break;
                            case VINYL_2_DRAGGING:
                                Game.soundManager.playMusic(R.raw.theme_punk);
                                Game.preferences.edit()
                                        .putInt("vinyl_2", Game.preferences.getInt("vinyl_2", 0) - 1)
                                        .commit();
                                mGame.taskComplete(Game.Tasks.vinyl_2);
                                break;
                            case VINYL_3_DRAGGING:
                                Game.soundManager.playMusic(R.raw.theme_dubstep);
                                Game.preferences.edit()
                                        .putInt("vinyl_3", Game.preferences.getInt("vinyl_3", 0) - 1)
                                        .commit();
                                mGame.taskComplete(Game.Tasks.vinyl_3);
                                break;
                            case VINYL_4_DRAGGING:
                                Game.soundManager.playMusic(R.raw.theme_trance);
                                Game.preferences.edit()
                                        .putInt("vinyl_4", Game.preferences.getInt("vinyl_4", 0) - 1)
                                        .commit();
                                mGame.taskComplete(Game.Tasks.vinyl_4);
                                break;
                        }
                    }
                    // Hides the record that followed the finger, whatever the drop target was.
                    vinyl_.setVisibility(View.GONE);
                }

                // Cleanup after every release: the box can be tapped again and the record picker
                // and empty-record notice are hidden.
                box.setClickable(true);
                findViewById(R.id.no_vinyl).setVisibility(View.GONE);
                vinylHolder.setVisibility(View.GONE);
                // Resetting here means the next gesture starts with no item, so the next
                // ACTION_DOWN picks a fresh target.
                status = NO_ACTION;

                break;

            case MotionEvent.ACTION_MOVE:
                if (status != VINYL_0_DRAGGING && status != VINYL_1_DRAGGING && status != VINYL_2_DRAGGING
                        && status != VINYL_3_DRAGGING && status != VINYL_4_DRAGGING)
                {
                    if (status == CASH_DRAGGING)
                    {
                        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)deskCash.getLayoutParams();
                        // Positions the item relative to the finger using density-scaled offsets.
                        // At density 2, raw X 300 and scroll 100 give x = 300 + 100 - 100 = 300.
                        params.x = (int)(ev.getRawX() + this.getScrollX() - 50 * Game.density);
                        params.y = (int)(ev.getRawY() - 90 * Game.density + offset);
                        deskCash.setLayoutParams(params);

                        // Called on every move. safeOpen and safeClose act only when the state
                        // changes, so the sound plays once when the item enters or leaves the
                        // safe.
                        if (safeRect.contains((int) ev.getRawX() + this.getScrollX(), (int) ev.getRawY() + offset))
                        {
                            safeOpen();
                        }
                        else
                        {
                            safeClose();
                        }
                    }
                    else if (status == WEED_DRAGGING)
                    {
                        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)deskWeed.getLayoutParams();
                        params.x = (int)(ev.getRawX() + this.getScrollX() - 64 * Game.density);
                        params.y = (int)(ev.getRawY() - 50 * Game.density + offset);
                        deskWeed.setLayoutParams(params);

                        if (safeRect.contains((int) ev.getRawX() + this.getScrollX(), (int) ev.getRawY() + offset))
                        {
                            safeOpen();
                        }
                        else
                        {
                            safeClose();
                        }
                    }
                }
                else
                {
                    // The dragged record is the single vinyl_ view for all five records; status
                    // alone says which one is held.
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)vinyl_.getLayoutParams();
                    params.x = (int)(ev.getRawX() + this.getScrollX() - 40 * Game.density);
                    params.y = (int)(ev.getRawY() - 80 * Game.density + offset);
                    vinyl_.setLayoutParams(params);

                    if (playerRect.contains((int)ev.getRawX()+this.getScrollX(), (int)ev.getRawY()+offset))
                    {
                        // vinyl_ is hidden just after this, so later moves over the player skip
                        // the sound. Leaving the player shows it again, so coming back plays the
                        // sound again.
                        if (vinyl_.getVisibility() == VISIBLE) // play the sound only once while dragging over the player
                        {
                            Game.soundManager.play(R.raw.vinyl);
                            showPlayingVinyl();
                        }
                        vinyl_.setVisibility(View.GONE);
                    }
                    else
                    {
                        // The spinning record is kept while sound is still playing, so it is taken
                        // down only once playback has ended.
                        if (Game.soundManager.isPlaying() == false)
                            hidePlayingVinyl();
                        vinyl_.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag drops nothing: the held cash, weed or record goes back, the
                // safe closes and the drag state is cleared.
                if (status == CASH_DRAGGING || status == WEED_DRAGGING)
                    mGame.updateDesk();
                vinyl_.setVisibility(View.GONE);
                safeClose();
                status = NO_ACTION;
                break;
        }

        // Returning true claims the whole gesture, so MOVE and UP keep arriving here after DOWN.
        return true;
    }


    /**
     * Loads a new animation from R.anim.vinyl on each call and starts it on the vinyl view before
     * showing it.
     */
    public void showPlayingVinyl()
    {
        final Animation vinylAnimation = AnimationUtils.loadAnimation(mGame, R.anim.vinyl);
        findViewById(R.id.vinyl).startAnimation(vinylAnimation);
        findViewById(R.id.vinyl).setVisibility(View.VISIBLE);
    }


    /**
     * Stops any running animation first, so the spinning record does not keep animating while
     * hidden.
     */
    public void hidePlayingVinyl()
    {
        final Animation anim = findViewById(R.id.vinyl).getAnimation();
        if (anim != null)
        {
            anim.cancel();
        }
        findViewById(R.id.vinyl).setVisibility(View.GONE);
    }


    /**
     * Without this guard every move outside the safe would reset the image and replay the closing
     * sound.
     */
    private void safeClose()
    {
        if (SAFE_OPENED)
        {
            SAFE_OPENED = false;
            ((ImageView)findViewById(R.id.safe)).setImageResource(R.drawable.safe_close);
            Game.soundManager.play(R.raw.safe_close);
        }
    }


    /**
     * The opening image and sound happen once per entry into the safe area, while the flag is
     * false.
     */
    private void safeOpen()
    {
        if (SAFE_OPENED == false)
        {
            SAFE_OPENED = true;
            ((ImageView)findViewById(R.id.safe)).setImageResource(R.drawable.safe_open);
            Game.soundManager.play(R.raw.safe_open);
        }
    }
}
