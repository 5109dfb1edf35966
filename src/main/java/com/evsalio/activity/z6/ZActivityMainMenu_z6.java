/*
 * Acts as the launcher activity. On create it reuses the running proxy or asks ZProxyActivity to
 * create one. Once a proxy is ready it builds a ZUISystem and sets it to ZSTATE_INIT. While that
 * system exists, resume, back, configuration changes and destroy are forwarded to it. Destroying
 * the activity closes only the UI system, and zStopApp closes the shared proxy and finishes.
 */
package com.evsalio.activity.z6;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zlog.ZLog;
import com.zrmi.ZProxy;
import com.zrmi.android.ZProxyActivity;
import com.evsalio.common.ZDeclare;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZActivity;

/**
 * The launcher: makes the proxy (or takes the running app's) and shows the UI system's modules,
 * starting with the main menu. Leaving it keeps the app's proxy; zStopApp ends the app.
 */
public class ZActivityMainMenu_z6 extends ZActivity implements ZProxyActivity.ZOnProxyActivityReady {

	private ZUISystem mZUISystem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZProxy proxy = ZProxyActivity.zGet();
		if (proxy == null) {
			// The activity is also the ready listener, so the system is built whenever the new
			// proxy reports ready.
			ZProxyActivity.zCreate("ui_main", this, "com.caldara.xreader.b", this);
		} else {
			zOnProxyActivityReady(proxy);
		}
	}

	@Override
	public void zOnProxyActivityReady(ZProxy proxy) {
		// The proxy may report ready late or twice. This builds at most one system, and none on an
		// activity that is already going away.
		if (mZUISystem != null || isFinishing() || isDestroyed()) {
			return;
		}
		try {
			mZUISystem = new ZUISystem(this, proxy);
			mZUISystem.zSetState(ZDeclare.ZEnumState.ZSTATE_INIT);
		} catch (ZUIException e) {
			ZLog.error(e);
			// Without a UI system there is nothing to show, so the activity closes.
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mZUISystem != null) {
			mZUISystem.zOnUpdateUI();
		}
	}

	@Override
	public void onBackPressed() {
		// The UI system gets the back key first; the default only runs when it is not built or
		// declines.
		if (mZUISystem == null || !mZUISystem.zOnBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mZUISystem != null) {
			mZUISystem.zOnConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onDestroy() {
		if (mZUISystem != null) {
			// Closed and cleared before the superclass teardown, and the app's proxy is left
			// running.
			mZUISystem.zClose();
			mZUISystem = null;
		}
		super.onDestroy();
	}

	public static void zStopApp(Activity activity) {
		ZProxyActivity.zClose();
		activity.finish();
	}
}
