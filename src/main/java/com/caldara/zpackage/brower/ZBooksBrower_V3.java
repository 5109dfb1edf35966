/*
 * Exchanges a browse request, holding version numbers and a directory path, for a reply made of
 * any number of SubResponse blocks, each describing one directory listing. The request writes and
 * reads its four fields in a fixed order. The reply writes a count and then passes each block to
 * SubResponse's own zSerialize and zDeserialize, so blocks are read back in the order they were
 * written. Client code reads the blocks with zClientGetResponse, and server code supplies them
 * with zServerSetResponse.
 */
package com.caldara.zpackage.brower;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public final class ZBooksBrower_V3 extends ZPackage
{
	public static final String NAME = "zBB_V3";	
	private final sRequest request = new sRequest();
	private final sResponse response = new sResponse();
	
	/**
	 * Fixed directory path constants for callers; nothing in this class reads them.
	 */
	public static final String zChannelLatest = "/0/0";
	public static final String zChannelRecommend = "/0/1";
	
	/**
	 * Returns the array itself, which is null when the reply carried no blocks.
	 */
	public SubResponse[] zClientGetResponse() {return response.mSubResponse;}
	
	/**
	 * Stores the array as given. A null array and an empty one both go out as a count of zero.
	 */
	public void zServerSetResponse(SubResponse[] Response)
	{
		response.mSubResponse = Response;
	}
	
	

	@Override
	public String zGetPackageName() {return ZBooksBrower_V3.NAME;}

	@Override
	public ZRequest zGetRequestPackage() {return request;}

	@Override
	public ZResponse zGetResponsePackage() {return response;}
	
	 public final class sRequest extends ZRequest
	{
		public long mVersionInfo = 0l;
		public long mVersionChannelLatest = 0l;
		public long mVersionChannelRecommend = 0l;
		public String mDirBrower = "/";
		
		@Override
		public boolean zDeserialize(ObjectInputStream dis)
		{
			// Reads in the order zSerialize writes: three longs, then the directory path.
			try {
				mVersionInfo = dis.readLong();
				mVersionChannelLatest = dis.readLong();
				mVersionChannelRecommend = dis.readLong();
				mDirBrower = dis.readUTF();
				
				return true;
			} catch (IOException e) {e.printStackTrace();}
			return false;
		}

		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				dos.writeLong(mVersionInfo);
				dos.writeLong(mVersionChannelLatest);
				dos.writeLong(mVersionChannelRecommend);
				dos.writeUTF(mDirBrower);
				
				return true;
			} catch (IOException e) {e.printStackTrace();}
			return false;
		}
	}
	
	public final class sResponse extends ZResponse
	{
		private SubResponse[] mSubResponse = null;
		
		@Override
		public boolean zDeserialize(ObjectInputStream dis)
		{
			try {
				
				int count = dis.readInt();
				// A count of zero or less leaves mSubResponse null rather than an empty array, so
				// callers of zClientGetResponse must check for null.
				if(count <= 0){mSubResponse = null;}
				else
				{
					mSubResponse = new SubResponse[count];
					for(int i = 0; i< mSubResponse.length; i++)
					{
						mSubResponse[i] = new SubResponse();
						// A failure in any block stops reading and returns false, leaving the
						// slots after it null.
						if(!mSubResponse[i].zDeserialize(dis))
							return false;
					}
				}
				return true;
			} catch (IOException e) {e.printStackTrace();}
			return false;
		}

		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				// Null and empty arrays both write 0, which zDeserialize turns back into null.
				if(mSubResponse == null || mSubResponse.length <= 0)
					dos.writeInt(0);
				else
				{
					dos.writeInt(mSubResponse.length);
					for(SubResponse sub : mSubResponse)
					{
						// A block that fails to write ends the reply with false, and blocks
						// already written stay in the stream.
						if(!sub.zSerialize(dos))
							return false;
					}
				}
				return true;
			} catch (IOException e) {e.printStackTrace();}
			return false;
		}		
	}
	
	/**
	 * Per-directory data: the version and directory the request asked for, the version and
	 * directory answered, whether the channel has ended, and its items. Fields are written in
	 * declaration order, followed by the item count and then the name and introduction of each
	 * item.
	 */
	public static class SubResponse
	{
		public long mVersionInfoRequest = 0l;
		public String mDirBrowerRequest = "";
		
		public long mVersionInfo = 0l;
		public String mDirBrower = "/";	
		public boolean mIsChannelEnd = false;
		public ArrayList<Item> mItems = new ArrayList<Item>();
		
		public final class Item
		{
			public String Name = "";
			public String Introduction = "";
		}
		
		/**
		 * Item is a non-static inner class, so outside code needs a SubResponse instance to create
		 * one. This method provides it.
		 */
		public Item zNewItem()
		{
			return new Item();
		}
		
		
		public boolean zDeserialize(ObjectInputStream dis)
		{
			try {
				this.mVersionInfoRequest = dis.readLong();
				this.mDirBrowerRequest = dis.readUTF();
				this.mVersionInfo = dis.readLong();
				this.mDirBrower = dis.readUTF();
				this.mIsChannelEnd = dis.readBoolean();
				
				int count = dis.readInt();
				// The list is replaced so that a reused block holds only the items just read.
				this.mItems = new ArrayList<Item>();
				
				while(count-->0)
				{
					Item it = new Item();
					it.Name = dis.readUTF();
					it.Introduction = dis.readUTF();
					this.mItems.add(it);
				}
				
				return true;
			} catch (IOException e) {e.printStackTrace();}
			return false;
		}
		
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try
			{
				dos.writeLong(this.mVersionInfoRequest);
				dos.writeUTF(this.mDirBrowerRequest);
				dos.writeLong(this.mVersionInfo);
				dos.writeUTF(this.mDirBrower);
				dos.writeBoolean(this.mIsChannelEnd);
				
				// A null item list is written as a count of zero, matching a reader that then
				// reads no items.
				int count = 0;
				if(this.mItems != null)
				{
					count = this.mItems.size();
				}
				
				dos.writeInt(count);
				
				if(this.mItems != null)
					for(Item it: this.mItems)
					{
						dos.writeUTF(it.Name);
						dos.writeUTF(it.Introduction);
					}
				return true;
			} catch (IOException e) {e.printStackTrace();}
			return false;
		}
	}	
}
