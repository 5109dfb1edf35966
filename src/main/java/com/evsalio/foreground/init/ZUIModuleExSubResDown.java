package com.evsalio.foreground.init;

import android.content.Context;
import android.util.AttributeSet;

import com.evsalio.foreground.ZUIModuleExSub;

/**
 * The panel shown in place of the menu while the reader's resources are missing (its texts are
 * in the layout).
 */
public class ZUIModuleExSubResDown extends ZUIModuleExSub {

	public ZUIModuleExSubResDown(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
