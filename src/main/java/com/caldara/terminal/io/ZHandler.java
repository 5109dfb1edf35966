/*
 * Passes messages from an Android Handler to an overridable handleMessage on ZHandler. The owner
 * is held only through a weak reference, so pending messages do not keep it reachable.
 */
package com.caldara.terminal.io;

import android.os.Handler;
import android.os.Message;

import com.zlog.ZLog;

import java.lang.ref.WeakReference;

public class ZHandler {
	public final Handler handler = new THandler(this);

	static class THandler extends Handler {
		
		private final WeakReference<ZHandler> mHandler;

		THandler(ZHandler zHandler) {
			mHandler = new WeakReference<ZHandler>(zHandler);
		}

		public void handleMessage(Message msg) {
			ZHandler zHandler = this.mHandler.get();
			if (zHandler != null) {
				zHandler.handleMessage(msg);
				return;
			}
			ZLog.error("WeakReference Handler is null. " +msg);
			new Throwable().printStackTrace();
		}
	}

	/**
	 * The default does nothing. Subclasses override it to receive every message delivered to
	 * handler.
	 */
	public void handleMessage(Message msg) {

	}
}
