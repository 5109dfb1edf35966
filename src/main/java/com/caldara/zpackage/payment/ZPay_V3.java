/*
 * Carries one payment exchange. The request names a ZTYPE_* action, the user, an optional order
 * and optional extra info. The response always brings back the product list and the MM details,
 * whatever the action. OrderInfo and MMInfo travel as serialized objects, so their fields and
 * serialVersionUID must match on both ends. Each side writes and reads its fields in one fixed
 * order.
 */
package com.caldara.zpackage.payment;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The products on offer, and the reports of a payment: each exchange brings the products back.
 */
public class ZPay_V3 extends ZPackage
{
	public static final String NAME = "ZPay_V3";

	/**
	 * Sent as a plain int, so these values must match the numbers the server expects for each
	 * action.
	 */
	public static final int ZTYPE_PRODUCTS = 0;
	public static final int ZTYPE_START = 1;
	public static final int ZTYPE_SUCCESS = 2;
	public static final int ZTYPE_CANCEL = 3;
	public static final int ZTYPE_SUCCESS_MM = 4;

	final ZRe mZRe = new ZRe();
	final ZRes mZRes = new ZRes();

	/**
	 * @param type one of ZTYPE_*
	 * @param order the product paid for, null for ZTYPE_PRODUCTS
	 */
	public void zClientSetRequest(int type, String user, OrderInfo order, String info)
	{
		mZRe.mType = type;
		// writeUTF cannot take null, so a request made before sign-in carries "" as the user.
		mZRe.mUser = user == null ? "" : user;
		mZRe.mOrder = order;
		mZRe.mInfo = info;
	}

	public OrderInfo[] zClientGetProducts()
	{
		return mZRes.mProducts;
	}

	public MMInfo zClientGetMMInfo()
	{
		return mZRes.mMM;
	}

	class ZRe extends ZRequest
	{
		int mType = ZTYPE_PRODUCTS;
		String mUser = "";
		OrderInfo mOrder = null;
		String mInfo = null;
		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				// The order is type, user, order, info; zDeserialize reads them back in the same
				// sequence.
				dos.writeInt(mType);
				dos.writeUTF(mUser);
				// Written as an object, so a null order, as in a product request, passes through
				// as null.
				dos.writeObject(mOrder);
				// Written with writeObject rather than writeUTF so that a null info passes
				// through.
				dos.writeObject(mInfo);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public boolean zDeserialize(ObjectInputStream dis)
		{
			try {
				mType = dis.readInt();
				mUser = dis.readUTF();
				mOrder = (OrderInfo)dis.readObject();
				mInfo = (String)dis.readObject();
				return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	class ZRes extends ZResponse
	{
		OrderInfo[] mProducts = null;
		MMInfo mMM = null;
		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				// Products first, then the MM details, matching the reads in zDeserialize.
				dos.writeObject(mProducts);
				dos.writeObject(mMM);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public boolean zDeserialize(ObjectInputStream dis)
		{
			try {
				// Either value may come back null when the server sends none.
				mProducts = (OrderInfo[])dis.readObject();
				mMM = (MMInfo)dis.readObject();
				return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	@Override
	public String zGetPackageName(){return NAME;}

	@Override
	public ZRequest zGetRequestPackage() {return mZRe;}

	@Override
	public ZResponse zGetResponsePackage() {return mZRes;}

	public static class OrderInfo implements Serializable
	{
		/**
		 * Fixed so that serialized orders from the other end still match this class.
		 */
		private static final long serialVersionUID = 1L;
		public final String info;
		/** the UnionPay trade number, empty when UnionPay is not offered */
		public final String tn;
		public final int productId;
		public final int money_fen;
		public final String name;
		public final String desc1;
		public final String desc2;
		/** null when MM is not offered */
		public final MMInfo mMM;
		public OrderInfo(String info, String tn, int productId, int money_fen, String name, String desc1, String desc2, MMInfo mMM) {
			this.info = info;
			this.tn = tn;
			this.productId = productId;
			this.money_fen = money_fen;
			this.name = name;
			this.desc1 = desc1;
			this.desc2 = desc2;
			this.mMM = mMM;
		}
	}

	public static class MMInfo implements Serializable
	{
		/**
		 * Fixed so that serialized MM details match on both ends.
		 */
		private static final long serialVersionUID = 1L;
		public final String appId;
		public final String appKey;
		public final String paycode;
		public final String exdata;
		public MMInfo(String appId, String appKey, String paycode, String exdata) {
			this.appId = appId;
			this.appKey = appKey;
			this.paycode = paycode;
			this.exdata = exdata;
		}
	}
}
