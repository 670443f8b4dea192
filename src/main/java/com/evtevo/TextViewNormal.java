package com.evtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view for plain text of the dashboard, dialogs and bonuses; inflated from layouts, its look comes from the style there.
 */
public class TextViewNormal extends TextView {

	public TextViewNormal(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
