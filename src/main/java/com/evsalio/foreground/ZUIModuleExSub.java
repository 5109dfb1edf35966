package com.evsalio.foreground;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A view in a module's layout, started, updated and closed by its module.
 */
public abstract class ZUIModuleExSub extends LinearLayout {

	private ZUIModuleEx mModule = null;

	public ZUIModuleExSub(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void zOnStart(ZUIModuleEx module) {
		mModule = module;
	}

	protected void zOnUpdateUI() {
	}

	protected void zOnClose() {
		mModule = null;
	}

	protected ZUIModuleEx zGetModule() {
		return mModule;
	}
}
