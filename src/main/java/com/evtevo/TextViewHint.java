package com.evtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view for the tutorial hints; inflated from layouts, its look comes from the style there.
 */
public class TextViewHint extends TextView {

	public TextViewHint(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
