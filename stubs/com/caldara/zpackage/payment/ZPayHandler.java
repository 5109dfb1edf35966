// Part of the book-server stand-in (com.caldara.server.ZBookServer), standing in for the reader's server and its
// billing: the products of data/products.txt; pay reports are printed and never confirmed as paid.
package com.caldara.zpackage.payment;

import com.caldara.server.ZBookServer;
import com.caldara.zpackage.base.ZPackage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ZPayHandler implements ZBookServer.ZPackageHandler {
	private static final String[] TYPES = {"products", "start", "success", "cancel", "MM success"};

	@Override
	public ZPackage zNewPackage() {
		return new ZPay_V3();
	}

	/**
	 * File lines: "mm|appId|appKey" for the app's MM billing; products
	 * "id|price in fen|name|desc1|desc2|UnionPay tn or empty|MM paycode or empty|MM exdata"; "#" starts a comment.
	 */
	@Override
	public void zHandle(ZPackage pkg, File dataFolder) throws IOException {
		ZPay_V3 p = (ZPay_V3) pkg;
		ZPay_V3.MMInfo mm = null;
		List<ZPay_V3.OrderInfo> products = new ArrayList<ZPay_V3.OrderInfo>();
		for (String line : Files.readAllLines(new File(dataFolder, "products.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (line.startsWith("mm|")) {
				mm = new ZPay_V3.MMInfo(f[1], f[2], "", "");
			} else if (f.length >= 8 && !line.startsWith("#")) {
				ZPay_V3.MMInfo pm = f[6].length() > 0 && mm != null ? new ZPay_V3.MMInfo(mm.appId, mm.appKey, f[6], f[7]) : null;
				products.add(new ZPay_V3.OrderInfo("", f[5], Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2], f[3], f[4], pm));
			}
		}
		p.mZRes.mProducts = products.toArray(new ZPay_V3.OrderInfo[products.size()]);
		p.mZRes.mMM = mm;
		ZPay_V3.OrderInfo o = p.mZRe.mOrder;
		if (p.mZRe.mType != ZPay_V3.ZTYPE_PRODUCTS) {
			System.out.println("pay " + TYPES[p.mZRe.mType] + " from " + p.mZRe.mUser + ": product "
					+ (o == null ? "none" : o.productId + " " + o.name + " " + o.money_fen + " fen")
					+ (p.mZRe.mInfo == null ? "" : ", " + p.mZRe.mInfo) + " (recorded, no payment confirmed)");
		}
	}
}
