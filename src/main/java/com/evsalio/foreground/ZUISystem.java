/*
 * Each zSetState builds the module for a state, closes the current one, inflates the new layout as
 * the content view and starts it. Back presses, configuration changes and updates go to whichever
 * module is current. Proxy changes arrive through the listener registered here, which zClose
 * removes. Caches sit in static fields and are cleared only when a system is built with a
 * different proxy.
 */
package com.evsalio.foreground;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;

import com.zlog.ZLog;
import com.zrmi.ZProxy;
import com.evsalio.common.ZDeclare;
import com.evsalio.foreground.init.ZUIModuleMain;
import com.evsalio.foreground.localbrower.ZUIModuleExLocalBrower;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows one module at a time as the activity's content and passes the proxy's changes to it.
 * The modules' caches live as long as the proxy they were made under (one run of the app), so
 * they outlive the module and the activity.
 */
public class ZUISystem implements ZProxy.ZProxyListener {

	/**
	 * Keyed by the module's concrete class, so every instance of one module class shares a cache.
	 */
	private static final Map<Class<?>, Serializable> sCaches = new HashMap<Class<?>, Serializable>();
	private static ZProxy sCachesProxy = null;

	private final Activity mActivity;
	private final ZProxy mProxy;
	private ZUIModuleEx mModule = null;

	public ZUISystem(Activity activity, ZProxy proxy) throws ZUIException {
		if (proxy == null) {
			throw new ZUIException("no proxy");
		}
		mActivity = activity;
		mProxy = proxy;
		// Compares by identity: a new proxy drops all caches, while the same proxy keeps them
		// across activities.
		if (sCachesProxy != proxy) {
			sCaches.clear();
			sCachesProxy = proxy;
		}
		mProxy.zAddListener(this);
	}

	public void zSetState(ZDeclare.ZEnumState state) throws ZUIException {
		ZUIModuleEx module;
		// The new module is built before the old one is closed, so an unmapped state throws and
		// leaves the current screen running.
		switch (state) {
		case ZSTATE_INIT:
			module = new ZUIModuleMain(this);
			break;
		case ZSTATE_LOCAL_BROWER:
			module = new ZUIModuleExLocalBrower(this);
			break;
		default:
			throw new ZUIException("no module for " + state);
		}
		zCloseModule();
		View view = LayoutInflater.from(mActivity).inflate(module.zGetViewResourceId(), null);
		mActivity.setContentView(view);
		// Assigned before zOnStart, so back presses and updates routed by this system during the
		// start already reach the new module.
		mModule = module;
		module.zOnStart(view);
	}

	public boolean zOnBackPressed() {
		return mModule != null && mModule.zOnBackPressed();
	}

	public void zOnConfigurationChanged(Configuration newConfig) {
		if (mModule != null) {
			mModule.zOnConfigurationChanged(newConfig);
		}
	}

	public void zOnUpdateUI() {
		if (mModule != null) {
			mModule.zOnUpdateUI();
		}
	}

	@Override
	public void zOnProxyChanged() {
		zOnUpdateUI();
	}

	public void zClose() {
		mProxy.zRemoveListener(this);
		zCloseModule();
	}

	private void zCloseModule() {
		if (mModule != null) {
			mModule.zOnClose();
			mModule = null;
		}
	}

	Activity zGetActivity() {
		return mActivity;
	}

	ZProxy zGetProxy() {
		return mProxy;
	}

	Serializable zGetCache(ZUIModuleEx module) {
		Serializable cache = sCaches.get(module.getClass());
		// Made lazily with the cache type's no-argument constructor. If that fails, the error is
		// logged, null is returned and nothing is stored, so the next call tries again.
		if (cache == null) {
			try {
				cache = module.zGetClassCacheType().newInstance();
				sCaches.put(module.getClass(), cache);
			} catch (Exception e) {
				ZLog.error(e);
			}
		}
		return cache;
	}

	void zSetCache(ZUIModuleEx module, Serializable cache) {
		// Storing null makes the next zGetCache build a fresh instance.
		sCaches.put(module.getClass(), cache);
	}
}
