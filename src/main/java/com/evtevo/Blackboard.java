/*
 * Shows the two current task texts on a chalkboard dialog with no title bar. It plays a chalk
 * sound each time it opens and a tap sound when the back button closes it.
 */
package com.evtevo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class Blackboard extends Dialog {

	protected Blackboard(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blackboard);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Game.soundManager.play(R.raw.tap);
				dismiss();
			}
		});
	}

	@Override
	public void show() {
		// super.show() runs first so the content view from onCreate exists before the task views
		// are looked up. Each show reloads both texts from Game and clears any strike-through flag
		// left from an earlier showing.
		super.show();
		Game.soundManager.play(R.raw.chalk);
		((TextViewChalk) findViewById(R.id.task1)).setText(Game.task1String);
		((TextViewChalk) findViewById(R.id.task2)).setText(Game.task2String);
		TextViewChalk task1View = (TextViewChalk) findViewById(R.id.task1);
		TextViewChalk task2View = (TextViewChalk) findViewById(R.id.task2);
		task1View.setPaintFlags(task1View.getPaintFlags()
				& ~Paint.STRIKE_THRU_TEXT_FLAG);
		task2View.setPaintFlags(task2View.getPaintFlags()
				& ~Paint.STRIKE_THRU_TEXT_FLAG);
	}
}
