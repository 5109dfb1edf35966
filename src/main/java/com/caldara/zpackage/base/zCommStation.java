/*
 * Runs one request and response round trip per zSendPackage on a daemon thread named after the
 * package. The result goes to OnCallBack with the package id and an error code: 0 on success,
 * ZERR_NET when anything throws, ZERR_DATA when the package's own serializer or deserializer
 * returns false. The server address is read again for each exchange. zRelease stops new sends and
 * silences the callbacks of exchanges already running, and the socket is closed on every path.
 */
package com.caldara.zpackage.base;

import android.content.Context;

import com.zlog.ZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends its package to the server on a background thread, one TCP exchange per send: the package
 * name, then the request; the server answers with the response.
 */
public abstract class zCommStation {
	private static final String ZSERVER = "zserver";
	/**
	 * Used for both the connect and each blocking read, so a silent server fails the exchange
	 * after 5 s.
	 */
	private static final int ZTIMEOUT_MS = 5000;
	private static final int ZERR_NET = 1;
	private static final int ZERR_DATA = 2;
	/**
	 * Shared by all stations and incremented before use, so ids start at 1 and 0 can mean "not
	 * sent".
	 */
	private static final AtomicInteger sPackageIds = new AtomicInteger();

	protected final ZPackage mPackage;
	private final Context mContext;
	private volatile boolean mReleased = false;

	public zCommStation(Context ct, ZPackage p) {
		mContext = ct;
		mPackage = p;
	}

	public int zSendPackage() {
		// 0 tells the caller that no exchange was started.
		if (mReleased)
			return 0;
		final int id = sPackageIds.incrementAndGet();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				int err = zExchange();
				// After zRelease the result is dropped and OnCallBack is not called.
				if (!mReleased)
					OnCallBack(id, err);
			}
		}, mPackage.zGetPackageName());
		// Daemon so a pending exchange does not keep the process alive.
		t.setDaemon(true);
		t.start();
		return id;
	}

	protected void OnCallBack(int PackageID, int ErrId) {
	}

	public boolean OnSendMsg(int packageId, String packageName) {
		return true;
	}

	public void zRelease() {
		mReleased = true;
	}

	private int zExchange() {
		Socket s = new Socket();
		try {
			String address = zServerAddress();
			// The last colon splits host and port: "srv:9000" gives host "srv" and port 9000. With
			// no colon the substring throws and the exchange ends as ZERR_NET.
			int colon = address.lastIndexOf(':');
			s.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), ZTIMEOUT_MS);
			s.setSoTimeout(ZTIMEOUT_MS);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			// The name goes first so the server knows which package's request follows.
			out.writeUTF(mPackage.zGetPackageName());
			if (!mPackage.zGetRequestPackage().zSerialize(out))
				return ZERR_DATA;
			// The output is buffered; without the flush the request may never leave and both sides
			// would wait until the read timeout.
			out.flush();
			// The response is read through the package stream, which accepts only the package
			// types.
			ObjectInputStream in = new ZPackage.ZPackageInputStream(new BufferedInputStream(s.getInputStream()));
			return mPackage.zGetResponsePackage().zDeserialize(in) ? 0 : ZERR_DATA;
		} catch (Exception e) {
			ZLog.warn(mPackage.zGetPackageName() + ": " + e);
			return ZERR_NET;
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				ZLog.warn(e);
			}
		}
	}

	/**
	 * "host:port": the system property zserver when set, else the asset data/zserver.
	 */
	private String zServerAddress() throws IOException {
		String address = System.getProperty(ZSERVER);
		if (address == null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open("data/" + ZSERVER), "UTF-8"));
			try {
				address = reader.readLine();
			} finally {
				reader.close();
			}
		}
		// Trimmed for a trailing newline or spaces. An empty asset gives null here, and the
		// resulting exception is reported by zExchange as ZERR_NET.
		return address.trim();
	}
}
