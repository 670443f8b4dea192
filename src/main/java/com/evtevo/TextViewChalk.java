package com.evtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view for the tasks chalked on the blackboard; inflated from layouts, its look comes from the style there.
 */
public class TextViewChalk extends TextView {

	public TextViewChalk(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
