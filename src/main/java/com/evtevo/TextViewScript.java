package com.evtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view for the hand-written lines that clients and doors say; inflated from layouts, its look comes from the style there.
 */
public class TextViewScript extends TextView {

	public TextViewScript(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
