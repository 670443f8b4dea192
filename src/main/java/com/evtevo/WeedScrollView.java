/*
 * A horizontal scroller that drives the separate room scroller in proportion to its own position,
 * so both reach their ends together. It also decides which door indicators are visible. Touches go
 * to the room scroller first, and this view scrolls only when that scroller reports no action of
 * its own. Flings are halved, and scrolling past half the view's width dismisses the slide hint
 * for good through the preferences.
 */
package com.evtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.evtevo.Game.Clients;

public class WeedScrollView extends HorizontalScrollView {
    private Game mGame;

    public WeedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
		// The cast means this view works only inside the Game activity.
		mGame = (Game) context;
    }

    public void fling(int velocityX) {
		// Halving the velocity makes a fling carry about half as far.
		super.fling(velocityX / 2);
	}
    
	protected void onScrollChanged(int x, int y, int oldx, int oldy){
		super.onScrollChanged(x, y, oldx, oldy);
		int maxRoom = Game.roomScrollView.findViewById(R.id.room_holder).getWidth() - getWidth();
		int maxWeed = findViewById(R.id.weed_holder).getWidth() - getWidth();
		// Maps the position by ratio. Example: maxWeed 1000 and maxRoom 500 turn x = 400 into 200.
		Game.roomScrollView.scrollTo(x * maxRoom / maxWeed, 0);
		updateImportance();
		
        // The hint's flag is stored as false before the hint is hidden, so the hint stays
        // dismissed on later runs.
        if (x > (getWidth() / 2) && mGame.findViewById(R.id.hint_slide).getVisibility() == View.VISIBLE) {
            Game.preferences.edit().putBoolean("tutorial_slide", false).commit();
            mGame.findViewById(R.id.hint_slide).setVisibility(View.GONE);
        }
	}
	
	public void updateImportance(){
		int maxWeed = findViewById(R.id.weed_holder).getWidth() - getWidth();
		// True while the scroll position is more than 100 px away from the right-hand end.
		boolean doorsOffScreen =  (maxWeed - getScrollX()) > 100;
		// Each of the three doors shows its indicator only for the mr_malone, jesus_jhamal or
		// alien client, and only while the doors are off screen.
		Clients client = (Clients) Game.roomScrollView.findViewById(R.id.door_photo_0).getTag();
		if ((client == Clients.mr_malone  || client == Clients.jesus_jhamal  || client == Clients.alien) && doorsOffScreen)
			mGame.findViewById(R.id.door_photo_i_0).setVisibility(View.VISIBLE);
		else
			mGame.findViewById(R.id.door_photo_i_0).setVisibility(View.GONE);
		client = (Clients) Game.roomScrollView.findViewById(R.id.door_photo_1).getTag();
		if ((client == Clients.mr_malone || client == Clients.jesus_jhamal || client == Clients.alien) && doorsOffScreen)
			mGame.findViewById(R.id.door_photo_i_1).setVisibility(View.VISIBLE);
		else
			mGame.findViewById(R.id.door_photo_i_1).setVisibility(View.GONE);
		client = (Clients) Game.roomScrollView.findViewById(R.id.door_photo_2).getTag();
		if ((client == Clients.mr_malone || client == Clients.jesus_jhamal  || client == Clients.alien) && doorsOffScreen)
			mGame.findViewById(R.id.door_photo_i_2).setVisibility(View.VISIBLE);
		else
			mGame.findViewById(R.id.door_photo_i_2).setVisibility(View.GONE);

		mGame.hideBuySeeds();
		mGame.hideBuyFertilizer();
	}
	
	public boolean onTouchEvent(MotionEvent e) {
		Game.roomScrollView.dispatchTouchEvent(e);
		// Returns true, consuming the event, whenever the room scroller is busy, so that this view
		// does not scroll at the same time.
		return Game.roomScrollView.status == RoomScrollView.NO_ACTION ?
				super.onTouchEvent(e) : true;
	}
}
