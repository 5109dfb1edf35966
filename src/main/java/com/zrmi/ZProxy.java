package com.zrmi;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The screens' way to the terminal's modules: a module is looked up by the interface it implements,
 * and a module's "something changed" is carried to every listening UI system on the main thread.
 */
public class ZProxy {

	public interface ZProxyListener {
		void zOnProxyChanged();
	}

	private final List<Object> mModules = new CopyOnWriteArrayList<Object>();
	private final List<ZProxyListener> mListeners = new CopyOnWriteArrayList<ZProxyListener>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public void zRegister(Object module) {
		mModules.add(module);
	}

	/**
	 * The module implementing that interface, null if none.
	 */
	public <T> T zLookup(Class<T> type) {
		for (Object module : mModules) {
			if (type.isInstance(module)) {
				return type.cast(module);
			}
		}
		return null;
	}

	public void zAddListener(ZProxyListener listener) {
		mListeners.add(listener);
	}

	public void zRemoveListener(ZProxyListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Called by a module, on any thread, when its state changed.
	 */
	public void zNotifyChanged() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ZProxyListener listener : mListeners) {
					listener.zOnProxyChanged();
				}
			}
		});
	}
}
