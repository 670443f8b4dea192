package com.evtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button with a text label over its drawable background; inflated from layouts, its look comes
 * from the style there.
 */
public class TextButton extends Button {

	public TextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
