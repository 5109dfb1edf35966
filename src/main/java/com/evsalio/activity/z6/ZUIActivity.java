/*
 * Serves as the base for single-screen activities. It obtains the proxy, builds a ZUISimpleSystem
 * with itself as the event listener, and calls zOnUpdateUI once the system exists. If no proxy was
 * running it creates one and closes it again on destroy, so a screen opened on its own leaves none
 * behind.
 */
package com.evsalio.activity.z6;

import android.os.Bundle;

import com.zlog.ZLog;
import com.zrmi.ZProxy;
import com.zrmi.android.ZProxyActivity;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUISimpleSystem;
import com.evsalio.zview.ZActivity;

/**
 * A screen of its own activity: uses the running app's proxy, or makes one while it is open,
 * and has zOnUpdateUI() called when a module changes.
 */
public abstract class ZUIActivity extends ZActivity implements ZUISimpleSystem.ZUISimpleSystemEvent {

	private boolean mIsCreateZProxyActivityFromMe = false;
	private ZUISimpleSystem mZUISimpleSystem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ZProxyActivity.zGet() == null) {
			ZProxyActivity.zCreate("ui_main", this, "com.caldara.xreader.b", new ZProxyActivity.ZOnProxyActivityReady() {
				@Override
				public void zOnProxyActivityReady(ZProxy proxy) {
					zInit(proxy);
				}
			});
			// Remembered so onDestroy closes only a proxy this activity created, never the running
			// app's.
			mIsCreateZProxyActivityFromMe = true;
			ZLog.info("CreateZProxyActivityFromMe");
		} else {
			zInit(ZProxyActivity.zGet());
		}
	}

	private void zInit(ZProxy proxy) {
		// The ready callback can arrive after destroy or more than once; this builds a single
		// system and only on a live activity.
		if (mZUISimpleSystem == null && !isDestroyed()) {
			try {
				mZUISimpleSystem = new ZUISimpleSystem(this, proxy, this);
			} catch (ZUIException e) {
				e.printStackTrace();
				finish();
				return;
			}
			// The first refresh, as soon as the screen's system exists.
			zOnUpdateUI();
		}
	}

	@Override
	protected void onDestroy() {
		if (mZUISimpleSystem != null) {
			mZUISimpleSystem.zClose();
			mZUISimpleSystem = null;
		}
		if (mIsCreateZProxyActivityFromMe) {
			ZProxyActivity.zClose();
		}
		super.onDestroy();
	}

	public abstract void zOnUpdateUI();
}
