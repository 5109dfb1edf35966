/*
 * Holds a snapshot of one channel: its ids, version, title, end flag and item list, all fixed at
 * construction. It also keeps a volatile updating flag that can change later. Index lookups
 * outside the list return null. Two channels count as having equal items when their versions
 * match.
 */
package com.caldara.zpackage.brower;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class ZAbsChannel implements Serializable, Cloneable
{
	private static final long serialVersionUID = 6313972228404952724L;
	
	private final long mVersion;
	private final String mTitle;
	private final boolean mIsEnd;
	private final List<ZChannelItem> mItems;
	/**
	 * volatile so that a change made on one thread is seen by readers on another. It starts true
	 * until zSetUpdating clears it.
	 */
	private volatile boolean mIsUpdating = true;
	private final int[] mIds;
	
	public ZAbsChannel(int[] _Ids, long _Version, String _Title, boolean _IsEnd, List<ZChannelItem> _Items)
	{
		mIds = _Ids;
		mVersion = _Version;
		mTitle = _Title;
		mIsEnd = _IsEnd;
		
		// A null list becomes an empty one, so zSize and lookups never meet null. A non-null list
		// is kept as given and stays shared with the caller.
		if(_Items == null)mItems = new ArrayList<ZChannelItem>();
		else mItems = _Items;
	}
	
	public boolean zIsUpdating(){return mIsUpdating;}
	
	public void zSetUpdating(boolean Value)
	{
		mIsUpdating = Value;
	}
	
	public int[] zGetIds(){return mIds;}
	
	public long zGetVesion(){return mVersion;}
	public String zGetTitle(){return mTitle;}
	public boolean zIsEnd(){return mIsEnd;}
	public int zSize(){return mItems.size();}	
	public ZChannelItem zGetChannelItem(int Index)
	{
		if(Index < 0 || Index >= mItems.size())
			return null;
		
		return mItems.get(Index);
	}
	
	public ZChannelItem[] zGetChannelItems()
	{
		// Returns a new array each call, whereas zGetChannelItemsList hands out the live list
		// itself.
		return mItems.toArray(new ZChannelItem[mItems.size()]);
	}
	
	public List<ZChannelItem> zGetChannelItemsList()
	{
		return mItems;
	}
	
	/**
	 * super.clone is shallow, so the clone shares mIds and mItems with this object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	/**
	 * Compare the channel version
	 * @param Channel
	 * @return
	 */
	public boolean ZItemsEquals(ZAbsChannel Channel)
	{
		// Only versions are compared; titles, ids and items are never examined.
		if(Channel == null)return false;
		if(Channel == this)return true;		
		if(zGetVesion() == Channel.zGetVesion())		
			return true;
		
		return false;
	}
}
