/*
 * Runs one book search at a time. zSearch builds a search station carrying a ZBooksSearch_V1
 * package and sends it. The station's callback passes the error id to mZHandler, whose
 * handleMessage turns the returned items into ZChannelItem objects, reports them to the listener
 * and releases the station. A search is in progress while the station field is non-null, so a
 * second zSearch is refused until then. zClose releases the station early.
 */
package com.caldara.zpackage.brower;

import android.content.Context;
import android.os.Message;

import com.caldara.terminal.io.ZHandler;
import com.caldara.zpackage.base.zCommStation;

import java.util.LinkedList;

public class ZBooksSearchAction 
{
	private ZBooksSearchActionEvent mZBooksSearchActionEvent = null;
	private String mKeyString = null;
	private final LinkedList<ZChannelItem> mSearchResult = new LinkedList<ZChannelItem>();
	private ZChannelSearchStation mZChannelSearchStation = null;
	
	private final ZHandler mZHandler = new ZHandler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Ignores messages that arrive after zClose or after a finished search, since the
			// station is cleared in both cases.
			if(mZChannelSearchStation != null)
			{
				zProc(msg.what);
				// The listener is called before the station is released, so zIsSearching still
				// returns true inside the callback.
				if(mZBooksSearchActionEvent != null)
					mZBooksSearchActionEvent.zOnBooksSearcEnd(mKeyString, zGetResult());
				mZChannelSearchStation.zRelease();
				mZChannelSearchStation = null;
			}
		}
		
		// Only error id 0 adds results. Any other id leaves the list empty, so the listener
		// receives an empty array.
		void zProc(int ErrId)
		{
			// 0 means the request succeeded
			if(ErrId == 0)
			{
				ZBooksSearch_V1.ZItem[] items = mZChannelSearchStation.mPack.zClientGetItems();
				if(items != null && items.length > 0)
					for(ZBooksSearch_V1.ZItem item: items)
					{
						mSearchResult.add(new ZChannelItem(item.Ids, item.Name, item.Introduction));
					}
			}
		}
	};
	
	/**
	 * will give you a valued callback for search
	 * @param event
	 */
	public void zSetZBooksSearchActionEvent(ZBooksSearchActionEvent event)
	{
		mZBooksSearchActionEvent = event;
	}
	
	public boolean zSearch(String KeyString, int MaxCount)
	{
		// Returns false while a search is running or when the key is null. The key is trimmed
		// before it is stored and sent, and the previous results are cleared here.
		if(zIsSearching() == false && KeyString != null
				){
			mKeyString = KeyString.trim();
			mSearchResult.clear();
			mZChannelSearchStation = new ZChannelSearchStation(mContext);
			mZChannelSearchStation.mPack.mZRe.mKeyString = mKeyString;
			mZChannelSearchStation.mPack.mZRe.mMaxCount = MaxCount;
			mZChannelSearchStation.zSendPackage();
			return true;
		}
		return false;
	}

	public boolean zIsSearching()
	{
		return (mZChannelSearchStation != null);
	}
	
	public String zGetKeyString()
	{
		return mKeyString;
	}
	
	public ZChannelItem[] zGetResult()
	{
		return mSearchResult.toArray(new ZChannelItem[mSearchResult.size()]);
	}
	
	public void zClose()
	{
		if(mZChannelSearchStation != null)
		{
			mZChannelSearchStation.zRelease();
			mZChannelSearchStation = null;
		}
	}
	
	public ZBooksSearchAction(Context context){mContext = context;}
	
	class ZChannelSearchStation extends zCommStation
	{
		/**
		 * Initialised after zCommStation's constructor has returned, so it casts the package field
		 * that constructor set.
		 */
		private final ZBooksSearch_V1 mPack = (ZBooksSearch_V1)mPackage;
		public ZChannelSearchStation(Context ct)
		{
			super(ct, new ZBooksSearch_V1());
		}
		
		@Override
		protected void OnCallBack(int PackageID, int ErrId)
		{
			// Hands the error id to mZHandler as the message code, and handleMessage then
			// processes the reply.
			mZHandler.handler.sendEmptyMessage(ErrId);
		}		
	}
	
	public interface ZBooksSearchActionEvent
	{
		public void zOnBooksSearcEnd(String KeyString, ZChannelItem[] items);
	}
	
	private final Context mContext;
}
