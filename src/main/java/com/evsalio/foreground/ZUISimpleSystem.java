package com.evsalio.foreground;

import android.app.Activity;

import com.zrmi.ZProxy;

/**
 * The UI system of a single screen: tells its screen, on the main thread, when a module changed.
 */
public class ZUISimpleSystem implements ZProxy.ZProxyListener {

	public interface ZUISimpleSystemEvent {
		void zOnUpdateUI();
	}

	private final Activity mActivity;
	private final ZProxy mProxy;
	private ZUISimpleSystemEvent mEvent;

	public ZUISimpleSystem(Activity activity, ZProxy proxy, ZUISimpleSystemEvent event) throws ZUIException {
		if (proxy == null) {
			throw new ZUIException("no proxy");
		}
		mActivity = activity;
		mProxy = proxy;
		mEvent = event;
		mProxy.zAddListener(this);
	}

	@Override
	public void zOnProxyChanged() {
		if (mEvent != null && !mActivity.isFinishing()) {
			mEvent.zOnUpdateUI();
		}
	}

	public void zClose() {
		mProxy.zRemoveListener(this);
		mEvent = null;
	}
}
