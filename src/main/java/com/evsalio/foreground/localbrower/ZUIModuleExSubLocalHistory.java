package com.evsalio.foreground.localbrower;

import android.content.Context;
import android.util.AttributeSet;

import com.evsalio.foreground.ZUIModuleExSub;

/**
 * The history tab. There is no reading history yet; it shows the text of its layout.
 */
public class ZUIModuleExSubLocalHistory extends ZUIModuleExSub {

	public ZUIModuleExSubLocalHistory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
