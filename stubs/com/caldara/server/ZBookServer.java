/*
 * Stands in for the reader's book server: a plain Java program answering the app's packages over
 * TCP (package name by writeUTF, then the request's zSerialize; the answer is the response's
 * zSerialize) from a data folder. Run: ZBookServer <dataFolder> <port>.
 */
package com.caldara.server;

import com.caldara.zpackage.base.ZPackage;
import com.caldara.zpackage.brower.ZBookHandlers;
import com.caldara.zpackage.login.zLoginHandler;
import com.caldara.zpackage.message.zMessageHandler;
import com.caldara.zpackage.payment.ZPayHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class ZBookServer {
	public interface ZPackageHandler {
		ZPackage zNewPackage();

		void zHandle(ZPackage pkg, File dataFolder) throws IOException;
	}

	private final File mDataFolder;
	private final int mPort;
	private final Map<String, ZPackageHandler> mHandlers = new HashMap<String, ZPackageHandler>();
	private volatile ServerSocket mSocket;
	private volatile Thread mAccept;

	public ZBookServer(File dataFolder, int port) {
		mDataFolder = dataFolder;
		mPort = port;
		ZPackageHandler[] hs = {new ZBookHandlers.ZBrowerHandler(), new ZBookHandlers.ZSearchHandler(),
				new ZBookHandlers.ZUpdateHandler(), new ZBookHandlers.ZReadHandler(),
				new zLoginHandler(), new zMessageHandler(), new ZPayHandler()};
		for (ZPackageHandler h : hs)
			mHandlers.put(h.zNewPackage().zGetPackageName(), h);
	}

	public int zGetPort() {
		return mSocket == null ? mPort : mSocket.getLocalPort();
	}

	public void zStart() {
		try {
			mSocket = new ServerSocket(mPort);
		} catch (IOException e) {
			throw new IllegalStateException("ZBookServer: can't listen on port " + mPort, e);
		}
		final ServerSocket ss = mSocket;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						Thread c = new Thread(new Runnable() {
							@Override
							public void run() {
								zServe(s);
							}
						});
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						if (!ss.isClosed())
							System.out.println("ZBookServer: " + e);
					}
				}
			}
		}, "ZBookServer");
		t.setDaemon(true);
		mAccept = t;
		t.start();
	}

	/**
	 * Returns once the server accepts no more: a closed socket still accepts until its accept thread has ended.
	 */
	public void zStop() {
		try {
			if (mSocket != null)
				mSocket.close();
			if (mAccept != null)
				mAccept.join();
		} catch (IOException e) {
			System.out.println("ZBookServer: " + e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void zServe(Socket s) {
		try {
			s.setSoTimeout(10000);
			ObjectInputStream in = new ZPackage.ZPackageInputStream(new BufferedInputStream(s.getInputStream()));
			String name = in.readUTF();
			ZPackageHandler h = mHandlers.get(name);
			if (h == null) {
				System.out.println("ZBookServer: unknown package " + name);
				return;
			}
			ZPackage p = h.zNewPackage();
			if (!p.zGetRequestPackage().zDeserialize(in))
				return;
			h.zHandle(p, mDataFolder);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			p.zGetResponsePackage().zSerialize(out);
			out.flush();
			System.out.println("ZBookServer: answered " + name);
		} catch (Exception e) {
			System.out.println("ZBookServer: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				System.out.println("ZBookServer: " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "stubs/data");
		ZBookServer server = new ZBookServer(data, args.length > 1 ? Integer.parseInt(args[1]) : 8090);
		server.zStart();
		System.out.println("ZBookServer: serving " + data.getAbsolutePath() + " on port " + server.zGetPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
