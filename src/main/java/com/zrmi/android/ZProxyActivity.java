package com.zrmi.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.caldara.terminal.module.ZModuleInit;
import com.zrmi.ZProxy;

/**
 * The app's one proxy: this app has no second process, so the terminal's modules run here.
 */
public final class ZProxyActivity {

	public interface ZOnProxyActivityReady {
		void zOnProxyActivityReady(ZProxy proxy);
	}

	private static ZProxy sProxy = null;
	private static ZModuleInit sModuleInit = null;

	/**
	 * Creates the proxy, registers and starts the terminal's module, and calls listener (may be null) on the main
	 * thread.
	 */
	public static void zCreate(String name, Activity activity, String pkg, final ZOnProxyActivityReady listener) {
		zClose();
		final ZProxy proxy = new ZProxy();
		sModuleInit = new ZModuleInit(activity.getApplicationContext(), proxy);
		proxy.zRegister(sModuleInit);
		sProxy = proxy;
		sModuleInit.zStart();
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.zOnProxyActivityReady(proxy);
				}
			});
		}
	}

	public static ZProxy zGet() {
		return sProxy;
	}

	public static void zClose() {
		if (sModuleInit != null) {
			sModuleInit.zClose();
			sModuleInit = null;
		}
		sProxy = null;
	}
}
