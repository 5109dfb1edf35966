// Part of the book-server stand-in (com.caldara.server.ZBookServer), standing in for the reader's server: sign-in,
// which only hands out a user name.
package com.caldara.zpackage.login;

import com.caldara.server.ZBookServer;
import com.caldara.zpackage.base.ZPackage;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class zLoginHandler implements ZBookServer.ZPackageHandler {
	private final AtomicInteger mNext = new AtomicInteger(1);

	@Override
	public ZPackage zNewPackage() {
		return new zLogin();
	}

	/**
	 * A user signed in before keeps the name; a new one gets "readerN".
	 */
	@Override
	public void zHandle(ZPackage pkg, File dataFolder) {
		zLogin p = (zLogin) pkg;
		String name = p.mZRe.mUserName;
		if (name == null || name.length() <= 0) {
			name = "reader" + mNext.getAndIncrement();
		}
		p.mZRes.mUserName = name;
		System.out.println("sign-in: " + name);
	}
}
