/*
 * Carries a keyword search. The request writes the key string and a maximum item count, and the
 * reply returns an array of ZItem objects written as one serialized object. Client code sets the
 * key and limit, and after the exchange reads the items with zClientGetItems.
 */
package com.caldara.zpackage.brower;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ZBooksSearch_V1 extends ZPackage
{
	public static final String NAME = "ZBooksSearch_V1";
	final ZRe mZRe = new ZRe();
	final ZRes mZRes = new ZRes();
	
	public void zClientSetKeyString(String KeyString)
	{
		mZRe.mKeyString = KeyString;
	}
	
	/**
	 * default 50
	 * @param Max
	 */
	public void zClientSetItemMaxCount(int Max)
	{
		mZRe.mMaxCount = Max;
	}
	
	/**
	 * Returns the stored array itself, which is null when no array was read or the reply carried
	 * null.
	 */
	public ZItem[] zClientGetItems()
	{
		return mZRes.mItems;
	}
	
	 class ZRe extends ZRequest
	{
		String mKeyString;
		//default 50
		int mMaxCount = 50;
		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				dos.writeUTF(mKeyString);
				dos.writeInt(mMaxCount);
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
				mKeyString = dis.readUTF();
				mMaxCount = dis.readInt();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}		
	}
	
	 class ZRes extends ZResponse
	{
		ZItem[] mItems = null;
		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				// The whole array goes through Java object serialization, so ZItem must stay
				// Serializable with a matching serialVersionUID on both ends.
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
				mItems = (ZItem[])dis.readObject();
				return true;
			} catch (Exception e) {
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
	
	public static class ZItem implements Serializable
	{
		/**
		 * Fixed so that items serialized by one build still deserialize in another while the
		 * fields stay compatible.
		 */
		private static final long serialVersionUID = -2847463802080837875L;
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
}
