/*
 * Runs the terminal's start-up and the remote calls the screens make. zStart queues zInit on one
 * worker thread, which unpacks resources, loads cached messages, signs in, exchanges messages and
 * fetches products, notifying the proxy at each state. Screens read the volatile snapshot fields
 * directly. The waiting list and sign-in are only touched under the object lock. Payment reports
 * are queued on the worker in call order, and every network round trip goes through zStation,
 * which blocks its caller until the reply or a timeout.
 */
package com.caldara.terminal.module;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caldara.terminal.io.zIO;
import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.ZPackage;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelManager;
import com.caldara.zpackage.login.zLogin;
import com.caldara.zpackage.message.zMessage_V1;
import com.caldara.zpackage.message.zMessage_V1.zMessage;
import com.caldara.zpackage.payment.ZPay_V3;
import com.evsalio.common.module.ZRemoteInit;
import com.zrmi.ZProxy;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The terminal's init module: unpacks the work folder, signs in, keeps the user's messages and the products, and
 * reports payments. Every exchange runs on the module's own thread, except a send, which answers at once.
 */
public class ZModuleInit implements ZRemoteInit {
	private static final String DPACKAGE = "message";
	/**
	 * How long a zStation exchange waits for its callback before the exchange counts as failed.
	 */
	private static final long ZWAIT_MS = 10 * 1000;

	private final Context mContext;
	private final ZProxy mProxy;
	/**
	 * One thread, so the queued init, delete-all exchanges and payment reports run one at a time
	 * in submission order.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

	private volatile ZModuleInitState mState = null;
	private volatile String mUser = null;
	private volatile zMessage[] mMessages = null;
	/**
	 * Counts messages whose id was not in the previous list, added up across exchanges until
	 * zCleanNewMessage resets it.
	 */
	private final AtomicInteger mNewCount = new AtomicInteger();
	/**
	 * Messages queued for sending; only read or changed inside synchronized methods.
	 */
	private final ArrayList<zMessage> mWaiting = new ArrayList<zMessage>();
	/**
	 * A delete-all request that stays set until an exchange carrying it succeeds.
	 */
	private volatile boolean mDeleteAll = false;
	private volatile ZPay_V3.OrderInfo[] mProducts = null;
	private volatile ZPay_V3.MMInfo mMM = null;
	/**
	 * Set by zPayStart so zPaySucces and zPayCannel report the same order.
	 */
	private volatile ZPay_V3.OrderInfo mOrder = null;

	public ZModuleInit(Context context, ZProxy proxy) {
		mContext = context;
		mProxy = proxy;
	}

	public void zStart() {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				zInit();
			}
		});
	}

	public void zClose() {
		// Interrupts a running task, so a zStation waiting on its latch returns false at once.
		mWorker.shutdownNow();
	}

	private void zInit() {
		zSetState(ZModuleInitState.ZMIS_RESOURCE_DECOMPRESS);
		// If unpacking fails the sequence stops at the download state: no cached messages, no
		// sign-in and no product fetch.
		if (!zIO.zFileDirXReader(mContext)) {
			zSetState(ZModuleInitState.ZMIS_RESOURCE_DOWNLOAD);
			return;
		}
		// The cached list from the last run, so the first exchange counts only messages not seen
		// before; null when nothing was saved.
		mMessages = (zMessage[]) zObject2.zLoad(zMessage_V1.NAME, DPACKAGE);
		zSetState(ZModuleInitState.ZMIS_LOGINING);
		zExchangeMessages();
		// Runs even when the message exchange failed; the user is then still null and goes out as
		// "".
		zExchangePay(ZPay_V3.ZTYPE_PRODUCTS, null, null);
		zSetState(ZModuleInitState.ZMIS_DONE);
	}

	private void zSetState(ZModuleInitState state) {
		mState = state;
		// Every state change is pushed to the proxy so the screens re-read it.
		mProxy.zNotifyChanged();
	}

	private boolean zSignIn() {
		zLogin pack = new zLogin();
		pack.zClientSetUserName(zLogin.zGetUserName(mContext));
		// The name is kept only when the exchange succeeded and the server returned a non-empty
		// name.
		if (!new zStation(pack).zExchange()) {
			return false;
		}
		mUser = pack.zClientSaveUserName(mContext);
		return mUser != null;
	}

	/**
	 * Signs in if not yet, sends the waiting messages and a pending delete-all, and takes the user's messages.
	 */
	private synchronized boolean zExchangeMessages() {
		// Sign-in is lazy and retried: a failed one leaves mUser null, so the next exchange tries
		// again.
		if (mUser == null && !zSignIn()) {
			return false;
		}
		// A snapshot of the queue; if the exchange fails the list is left as it was, so these
		// messages go out with the next exchange.
		zMessage[] send = mWaiting.toArray(new zMessage[mWaiting.size()]);
		// The flag is read once because zDeleteAllUserMessage is not synchronized: a delete-all
		// set during this exchange is not cleared by the reset below.
		boolean deleteAll = mDeleteAll;
		zMessage_V1 pack = new zMessage_V1();
		pack.zClientSetRequest(mUser, deleteAll, send);
		if (!new zStation(pack).zExchange()) {
			return false;
		}
		// Adds only append, so the sent messages are the head of the list and exactly they are
		// removed.
		mWaiting.subList(0, send.length).clear();
		if (deleteAll) {
			mDeleteAll = false;
		}
		zMessage[] got = pack.zClientGetMessages();
		if (got == null) {
			got = new zMessage[0];
		}
		// Example: cached ids {1, 2}, received {2, 3, 4}, so the count grows by 2; with no cache
		// every received message counts as new.
		for (zMessage m : got) {
			if (!zHas(mMessages, m.id)) {
				mNewCount.incrementAndGet();
			}
		}
		mMessages = got;
		// Saved so the next start compares against this list.
		zObject2.zSave(zMessage_V1.NAME, got, DPACKAGE);
		mProxy.zNotifyChanged();
		return true;
	}

	/**
	 * Linear search by id; a null array holds nothing.
	 */
	private static boolean zHas(zMessage[] messages, int id) {
		if (messages != null) {
			for (zMessage m : messages) {
				if (m.id == id) {
					return true;
				}
			}
		}
		return false;
	}

	private void zExchangePay(int type, ZPay_V3.OrderInfo order, String info) {
		ZPay_V3 pack = new ZPay_V3();
		pack.zClientSetRequest(type, mUser, order, info);
		// On failure the previous products and MM details are kept.
		if (new zStation(pack).zExchange()) {
			mProducts = pack.zClientGetProducts();
			mMM = pack.zClientGetMMInfo();
			mProxy.zNotifyChanged();
		}
	}

	/**
	 * Queued on the worker so the caller never blocks on the network, and reports reach the server
	 * in call order.
	 */
	private void zPostPay(final int type, final ZPay_V3.OrderInfo order, final String info) {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				zExchangePay(type, order, info);
			}
		});
	}

	@Override
	public ZModuleInitState zGetState() {
		return mState;
	}

	@Override
	public zMessage[] zGetUserMessages() {
		return mMessages;
	}

	@Override
	public int zNewMessageCount() {
		return mNewCount.get();
	}

	@Override
	public void zCleanNewMessage() {
		mNewCount.set(0);
		mProxy.zNotifyChanged();
	}

	/**
	 * @return true when delivered now; false when it waits for the next exchange
	 */
	@Override
	public synchronized boolean zSendMessageImmediately(zMessage message) {
		// Queued first, under the same lock as the exchange; when delivery fails the message stays
		// queued for the next exchange.
		mWaiting.add(message);
		return zExchangeMessages();
	}

	@Override
	public void zDeleteAllUserMessage() {
		// Set before the list is emptied and the exchange queued, so the queued exchange carries
		// it. The screen shows an empty list before the server confirms.
		mDeleteAll = true;
		mMessages = new zMessage[0];
		mProxy.zNotifyChanged();
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				zExchangeMessages();
			}
		});
	}

	/**
	 * The channel with those ids becomes the current one, stored before this returns, so the next ZChannelManager
	 * opens it; the closed manager still fetches its contents. False with no ids or no work folder. The manager's
	 * stations answer through handlers, so it is made on the main thread, which a caller off it waits for.
	 */
	@Override
	public boolean zOnXReaderChannel(final int[] ids) {
		if (ids == null || zIO.zGetPathData() == null) {
			return false;
		}
		// With a result of true, get returns true only when the task ran without throwing; a
		// thrown exception becomes ExecutionException and false.
		FutureTask<Boolean> open = new FutureTask<Boolean>(new Runnable() {
			@Override
			public void run() {
				ZChannelManager manager = new ZChannelManager(mContext, null);
				manager.zOpenChannels(new ZChannelItem(ids, null, null));
				manager.zClose();
			}
		}, true);
		// On the main thread the task runs inline: posting it and then blocking in get would wait
		// for a thread that is itself waiting.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			open.run();
		} else {
			new Handler(Looper.getMainLooper()).post(open);
		}
		try {
			return open.get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that get cleared, for the caller's thread.
			Thread.currentThread().interrupt();
			return false;
		} catch (ExecutionException e) {
			return false;
		}
	}

	@Override
	public ZPay_V3.OrderInfo[] zGetProducts() {
		return mProducts;
	}

	@Override
	public ZPay_V3.MMInfo zGetMMInfo() {
		return mMM;
	}

	@Override
	public void zPayStart(ZPay_V3.OrderInfo order) {
		// Stored before posting so the later success or cancel report names this order.
		mOrder = order;
		zPostPay(ZPay_V3.ZTYPE_START, order, null);
	}

	@Override
	public void zPaySucces() {
		zPostPay(ZPay_V3.ZTYPE_SUCCESS, mOrder, null);
	}

	@Override
	public void zPayCannel() {
		zPostPay(ZPay_V3.ZTYPE_CANCEL, mOrder, null);
	}

	@Override
	public void zPaySuccesByMM(ZPay_V3.OrderInfo order, String info) {
		zPostPay(ZPay_V3.ZTYPE_SUCCESS_MM, order, info);
	}

	/**
	 * One exchange, waited for on the calling thread.
	 */
	private class zStation extends zCommStation {
		/**
		 * Released once, by OnCallBack.
		 */
		private final CountDownLatch mDone = new CountDownLatch(1);
		/**
		 * Stays -1 when no callback arrives, so a timeout counts as failure; only 0 means success.
		 */
		private volatile int mErrId = -1;

		zStation(ZPackage p) {
			super(mContext, p);
		}

		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			mErrId = ErrId;
			mDone.countDown();
		}

		boolean zExchange() {
			try {
				// A 0 id from zSendPackage means nothing was sent. Otherwise the call waits up to
				// ZWAIT_MS, and success needs the callback's error to be 0.
				return zSendPackage() != 0 && mDone.await(ZWAIT_MS, TimeUnit.MILLISECONDS) && mErrId == 0;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			} finally {
				// Released on every path, so a reply arriving after a timeout is dropped by
				// zCommStation instead of calling back.
				zRelease();
			}
		}
	}
}
