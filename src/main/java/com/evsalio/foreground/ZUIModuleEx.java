/*
 * Subclasses supply the layout id, the sub view classes, the cache type and the remote module
 * type. The base class finds the subs in the inflated layout and passes start, update and close on
 * to them. Cache, activity and proxy are all reached through the owning ZUISystem, so a module's
 * cache outlives the module instance.
 */
package com.evsalio.foreground;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.zrmi.ZProxy;
import com.evsalio.common.ZModuleRemote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen module of the ZUISystem: its layout holds the sub views of zGetClassSubs(), which it
 * starts, updates and closes with itself. zOnStart ends with a first zOnUpdateUI.
 */
public abstract class ZUIModuleEx {

	private final ZUISystem mSystem;
	private final List<ZUIModuleExSub> mSubs = new ArrayList<ZUIModuleExSub>();

	public ZUIModuleEx(ZUISystem system) {
		mSystem = system;
	}

	protected abstract Class<? extends Serializable> zGetClassCacheType();

	protected abstract Class<? extends ZModuleRemote> zGetClassModuleRemote();

	protected abstract Class<? extends ZUIModuleExSub>[] zGetClassSubs();

	public abstract int zGetViewResourceId();

	protected void zOnStart(View view) {
		// A class with no matching view is skipped. A class listed twice finds the same view,
		// which is then added and started twice.
		for (Class<? extends ZUIModuleExSub> c : zGetClassSubs()) {
			ZUIModuleExSub sub = zFindSub(view, c);
			if (sub != null) {
				mSubs.add(sub);
				sub.zOnStart(this);
			}
		}
		zOnUpdateUI();
	}

	/**
	 * Searches depth first, parent before children: it returns the view itself if it is an
	 * instance of c, else the first match among its children in order, else null.
	 */
	private static ZUIModuleExSub zFindSub(View view, Class<? extends ZUIModuleExSub> c) {
		if (c.isInstance(view)) {
			return (ZUIModuleExSub)view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); ++i) {
				ZUIModuleExSub sub = zFindSub(group.getChildAt(i), c);
				if (sub != null) {
					return sub;
				}
			}
		}
		return null;
	}

	public void zOnClose() {
		for (ZUIModuleExSub sub : mSubs) {
			sub.zOnClose();
		}
		// Clearing keeps a later zOnUpdateUI from reaching closed subs, and keeps a second
		// zOnStart from finding old ones.
		mSubs.clear();
	}

	public void zOnConfigurationChanged(Configuration newConfig) {
	}

	/**
	 * True when the module handled back.
	 */
	public boolean zOnBackPressed() {
		return false;
	}

	public void zOnUpdateUI() {
		for (ZUIModuleExSub sub : mSubs) {
			sub.zOnUpdateUI();
		}
	}

	protected Serializable zGetCache() {
		return mSystem.zGetCache(this);
	}

	protected void zSetCache(Serializable cache) {
		mSystem.zSetCache(this, cache);
	}

	public Activity zGetActivity() {
		return mSystem.zGetActivity();
	}

	public ZProxy zProxy() {
		return mSystem.zGetProxy();
	}

	public ZUISystem zGetUISystem() {
		return mSystem;
	}

	/**
	 * Matches subclasses too and returns the first in start order. It gives null before zOnStart,
	 * after zOnClose, or when the layout had none.
	 */
	public <T extends ZUIModuleExSub> T zGetSubView(Class<T> c) {
		for (ZUIModuleExSub sub : mSubs) {
			if (c.isInstance(sub)) {
				return c.cast(sub);
			}
		}
		return null;
	}

	public <T extends ZUIModuleExSub> T zGetZUIModuleExSub(Class<T> c) {
		return zGetSubView(c);
	}
}
