/*
 * Asks for book updates of a given type since a version, sending a set of id arrays, and receives
 * a new version together with an array of ZItem objects. In both directions the primitive fields
 * come first and the arrays follow as serialized objects. The read order in each zDeserialize must
 * therefore match its zSerialize.
 */
package com.caldara.zpackage.brower;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ZBooksUpdate_V1 extends ZPackage
{
	public static final String NAME = "ZBooksUpdate_V1";
	/**
	 * Values sent in the request's type field; the request defaults to TYPE_DAY.
	 */
	public static final int TYPE_DAY = 1;
	public static final int TYPE_LASTEST = 2;
	public static final int TYPE_YESTERDAY = 3;
	
	final ZReq mZReq = new ZReq();
	
	final ZResp mZResp = new ZResp();
	
	@Override
	public String zGetPackageName(){return NAME;}
	
	/**
	 * The item limit cannot be set here and stays at 100.
	 */
	public void zClientSet(long Version, int Type, int[][] _Idss)
	{
		mZReq.mVersion = Version;
		mZReq.mType = Type;
		mZReq.mIdss = _Idss;
	}
	public long zClientGetVersion(){return mZResp.mVersion;}
	public ZItem[] zClientGetItems(){return mZResp.mItems;}

	@Override
	public ZRequest zGetRequestPackage() {return mZReq;}

	@Override
	public ZResponse zGetResponsePackage() {return mZResp;}
	
	public static class ZItem implements Serializable
	{
		private static final long serialVersionUID = -277005034963527090L;
		public final int[] Ids;
		public final String Name;
		public final String Introduction;
		public ZItem(int[] ids, String name, String introduction) {
			super();
			Ids = ids;
			Name = name;
			Introduction = introduction;
		}
	}
	
	 class ZReq extends ZRequest
	{
		/**
		 * Starts at -1 until zClientSet supplies a version, and the response version likewise
		 * reads -1 until a reply arrives.
		 */
		long mVersion = -1;
		/**
		 * update type the client requests from the server
		 */
		int mType = TYPE_DAY;
		
		int mMax_items = 100;
		
		int[][] mIdss = null;
		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				dos.writeLong(mVersion);
				dos.writeInt(mType);
				dos.writeInt(mMax_items);
				// writeObject accepts a null array, so an unset mIdss is sent as null and read
				// back as null.
				dos.writeObject(mIdss);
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
				mVersion = dis.readLong();
				mType = dis.readInt();
				mMax_items = dis.readInt();
				// Catches Exception to cover ClassNotFoundException from readObject and a failed
				// cast to int[][].
				mIdss = (int[][]) dis.readObject();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return false;
		}		
	}
	
	 class ZResp extends ZResponse
	{
		 long mVersion = -1;
		ZItem[] mItems = null;
		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				dos.writeLong(mVersion);
				dos.writeObject(mItems);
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
				mVersion = dis.readLong();
				// The version is read before the item array, in the order zSerialize writes them.
				// A failed read or cast returns false.
				mItems = (ZItem[])dis.readObject();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
