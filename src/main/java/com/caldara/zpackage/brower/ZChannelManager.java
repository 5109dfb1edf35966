/*
 * Keeps in memory the current browsing channel, the latest and recommended channel lists and a
 * book-update list. Each is first loaded from zObject2 storage in package DPACKAGE and then
 * refreshed by a network station: ZChannelCommStation fetches one channel path together with the
 * latest and recommended lists, and ZChannelUpdateCommStation fetches book updates for the
 * collected channels. Each response is saved back to storage; unless zClose has been called, it
 * also replaces the in-memory copy and fires a ZChannelManagerEvent callback. The zGet methods
 * reload storage too, and swap in any stored copy whose items differ. Channels are addressed by id
 * paths such as [3,5], written "3-5" as a storage key and "/3/5" as a request path.
 */
package com.caldara.zpackage.brower;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;

import com.evsalio.activity.b.R;
import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.zCommStation;

import java.util.ArrayList;

/*
 * 频道管理类
 * */
public class ZChannelManager {
	public static final String DPACKAGE = "channe";//数据包名称
	/**
	 * The value stored under this key is the ids string (see zIds2String) of the current channel,
	 * and that string in turn keys the stored channel.
	 */
	private static final String DCURRCHANNEL = "lastchanne";//当前浏览数据包名称
	
	private final Context mContext;
	private final ZChannelManagerEvent mZChannelManagerEvent;//频道管理事件接口
	private ZChannelCommon mCurrChannel = null;//当前浏览的频道
	private ZChannelLatest mZChannelLatest = null;//最新专享频道数据
	private ZChannelRecommend mZChannelRecommend =null;//站方推荐频道数据
	private ZBooksUpdateChannel mZBooksUpdateChannel = null;//最新上传书籍数据
	/**
	 * Book-update station for the type chosen by zSetBookUpdateType; it is null before that call
	 * and after zClose, and while it is null zGetBooksUpdate returns null.
	 */
	private ZChannelUpdateCommStation mZChannelUpdateCommStation = null;

	public ZChannelManager(Context context,ZChannelManagerEvent zChannelManagerEvent){
		super();
		mContext = context;
		mZChannelManagerEvent = zChannelManagerEvent;
		
		//检查上一条最新推荐频道数据
		mZChannelRecommend = (ZChannelRecommend) zObject2.zLoad(ZChannelRecommend.class, DPACKAGE);
		if(mZChannelRecommend==null)
			mZChannelRecommend = new ZChannelRecommend(0, null);
		// Cached data can be shown at once but stays flagged as updating until the request started
		// at the end of the constructor answers or a getter finds a differing stored copy.
		mZChannelRecommend.zSetUpdating(true);
		
		//检查上一条最新专享频道数据
		mZChannelLatest=(ZChannelLatest) zObject2.zLoad(ZChannelLatest.class, DPACKAGE);
		if(mZChannelLatest==null) 
			mZChannelLatest = new ZChannelLatest(0, null);
		mZChannelLatest.zSetUpdating(true);
		
		//检查当前频道数据
		String lastchannel = (String)zObject2.zLoad(DCURRCHANNEL, DPACKAGE);
		// The current channel is found in two lookups: DCURRCHANNEL gives its ids string, and that
		// string gives the channel.
		if(lastchannel!=null)
			mCurrChannel = (ZChannelCommon) zObject2.zLoad(lastchannel, DPACKAGE);
		// With nothing stored, start at the root channel, ids [0] with version 0.
		if(mCurrChannel==null)
			mCurrChannel = new ZChannelCommon(new int[1], 0, "", false, null);
		mCurrChannel.zSetUpdating(true);
		// Latest and recommended must be loaded before this, because the station's constructor
		// reads their versions into the request and sends it at once.
		new ZChannelCommStation(mContext, mCurrChannel);
	}
	
	/*
	 * 释放占用资源，程序退出时需要调用此方法
	 * */
	volatile private boolean mIsExit = false;
	/**
	 * After this, channel responses are handled on the thread that delivers them rather than
	 * through the handler; they are still saved to storage but no longer replace fields or fire
	 * events.
	 */
	public void zClose(){
		mIsExit = true;
		if(mZChannelUpdateCommStation!=null){
			mZChannelUpdateCommStation.zRelease();
			mZChannelUpdateCommStation=null;
		}
	}
	
	/*
	 *更改今日或是昨日等书籍更新类型 
	 *@param TYPE——ZChannelUpdateCommStation定义的更新类型
	 */
	public void zSetBookUpdateType(int TYPE){
		if(mZChannelUpdateCommStation!=null){
			mZChannelUpdateCommStation.zRelease();
			mZChannelUpdateCommStation=null;
		}
		mZChannelUpdateCommStation = new ZChannelUpdateCommStation(mContext, TYPE);
		// The station must exist before this lookup because the key is the class name plus the
		// request type the station chose; zGetBooksUpdate and the update handler use the same key.
		mZBooksUpdateChannel = (ZBooksUpdateChannel) zObject2.zLoad(ZBooksUpdateChannel.class.getSimpleName()+mZChannelUpdateCommStation.mPack.mZReq.mType, DPACKAGE);
		if(mZBooksUpdateChannel==null)
			mZBooksUpdateChannel = new ZBooksUpdateChannel(0, mContext.getString(R.string.zUIBrower_UpdateToday), null);
		mZBooksUpdateChannel.zSetUpdating(true);
		// Sent last because OnSendMsg reads the version of mZBooksUpdateChannel; a new station has
		// no pending request and an expired timestamp, so it passes the throttle.
		mZChannelUpdateCommStation.zSendPackage();
	}
	
	/*
	 * 返回当前浏览的频道
	 * */
	public ZChannelCommon zGetChannelCurr(){
		// Polls storage for the channel under the current ids; when its items differ from the
		// in-memory copy, that copy is adopted as finished and the listener is notified. A stored
		// copy with equal items is ignored and the updating flag is left as it is.
		if(mCurrChannel != null){
			String sids = zIds2String(mCurrChannel.zGetIds());
			if(sids!=null){
				ZChannelCommon ch = (ZChannelCommon) zObject2.zLoad(sids, DPACKAGE);
				if(ch != null && !ch.ZItemsEquals(mCurrChannel)){
					ch.zSetUpdating(false);
					mCurrChannel = ch;
					if(mZChannelManagerEvent!=null)
						mZChannelManagerEvent.zOnCurrChannelUpdateComplete(ch);
				}
			}
		}
		return mCurrChannel;
	}
	
	/*
	 * 返回最新专享频道
	 * */
	public ZChannelLatest zGetChannelLatest(){
		// Same polling as zGetChannelCurr, keyed by class.
		ZChannelLatest ch = (ZChannelLatest) zObject2.zLoad(ZChannelLatest.class, DPACKAGE);
		if(ch!=null && (!ch.ZItemsEquals(mZChannelLatest))){
			ch.zSetUpdating(false);
			mZChannelLatest = ch;
			if(mZChannelManagerEvent!=null)
				mZChannelManagerEvent.zOnLatestUpdateComplete();
		}
		return mZChannelLatest;
	}
	
	/*
	 * 返回书籍更新
	 * */
	public ZBooksUpdateChannel zGetBooksUpdate(){
		// Returns null until zSetBookUpdateType has created a station.
		if(mZChannelUpdateCommStation==null)return null;
		ZBooksUpdateChannel ch = (ZBooksUpdateChannel) zObject2.zLoad(ZBooksUpdateChannel.class.getSimpleName()+mZChannelUpdateCommStation.mPack.mZReq.mType, DPACKAGE);
		if(ch!=null && (!ch.ZItemsEquals(mZBooksUpdateChannel))){
			ch.zSetUpdating(false);
			mZBooksUpdateChannel = ch;
			if(mZChannelManagerEvent!=null)
				mZChannelManagerEvent.zOnBooksUpdateComplete();
		}
		return mZBooksUpdateChannel;
	}
	
	/*
	 * 返回推荐频道
	 * */
	public ZChannelRecommend zGetZChannelRecommend(){
		ZChannelRecommend ch = (ZChannelRecommend) zObject2.zLoad(ZChannelRecommend.class, DPACKAGE);
		if(ch!=null && (!ch.ZItemsEquals(mZChannelRecommend))){
			ch.zSetUpdating(false);
			mZChannelRecommend = ch;
			if(mZChannelManagerEvent!=null)
				mZChannelManagerEvent.zOnRecommendUpdateComplete();
		}
		return mZChannelRecommend;
	}
	
	
	/*
	 * 打开当前频道上一级频道
	 * */
	public ZChannelCommon zOpenChannelParent(){
		// With no current channel, open the root and request it.
		if(mCurrChannel==null){
			mCurrChannel = new ZChannelCommon(new int[1], 0, "", false, null);
			new ZChannelCommStation(mContext, mCurrChannel);
			return mCurrChannel;
		}
		int[] ids = mCurrChannel.zGetIds();
		// At the root [0], or without ids, there is nothing to go up to, so the current channel
		// stays.
		if(ids == null || ids.length<1 ||(ids[0]==0 && ids.length<=1)){
			return mCurrChannel;
		}else{
			// Drop the last id, so [3,5,2] becomes [3,5]; a single non-root id such as [7] goes to
			// the root [0], since newids keeps its zero.
			int[] newids = new int[1];
			if(ids.length>1){
				newids = new int[ids.length-1];
				System.arraycopy(ids, 0, newids, 0, newids.length);
			}
			String sids = zIds2String(newids);
			// The parent is recorded before opening it, so the constructor reopens it on the next
			// start.
			zObject2.zSave(DCURRCHANNEL, sids, DPACKAGE);
			mCurrChannel = zOpenChannelsByIds(newids);
			return mCurrChannel;
		}
	}
	
	/*
	 * 将频道项设置为当前频道
	 * @param item 为频道项
	 * */
	public ZChannelCommon zOpenChannels(ZChannelItem item){
		// A null item returns null and leaves the current channel unchanged.
		if(item == null)return null;
		int[] ids = item.getIds();
		String sids = zIds2String(ids);
		zObject2.zSave(DCURRCHANNEL, sids, DPACKAGE);
		mCurrChannel = zOpenChannelsByIds(ids);
		return mCurrChannel;
	}
	
	/*
	 * 打开一个频道的Ids
	 * */
	private ZChannelCommon zOpenChannelsByIds(int[] ids){
		// Returns at once with the stored copy, or an empty channel marked updating, and starts a
		// request whose callback later replaces mCurrChannel and fires
		// zOnCurrChannelUpdateComplete.
		if(ids==null)
			ids = new int[]{0};
		String sids = zIds2String(ids);
		ZChannelCommon ch = null;
		if(sids!=null)ch = (ZChannelCommon) zObject2.zLoad(sids, DPACKAGE);
		if(ch==null){
			 ch=new ZChannelCommon(ids, 0, "", false, null);
		}
		ch.zSetUpdating(true);
		new ZChannelCommStation(mContext, ch);
		return ch;
	}
	
	/*
	 * 将id编号转为字符串
	 * @param ids为频道层次
	 * */
	public static String zIds2String(int[] ids){
		// [3,5,2] gives "3-5-2"; null or empty gives "0", the root's key.
		String r = "0";
		if(ids!=null && ids.length>0){
			r = ""+ids[0];
			for(int i=1; i<ids.length; i++){
				r += "-";
				r+=ids[i];
			}
		}
		return r;
	}
	
	
	/*
	 * 将路径转为id编号
	 * @param path为频道路径
	 * */
	public static int[] zPath2Ids(String path){
		// path must not be null. Leading slashes are stripped, then each '/'-separated segment is
		// cut at its first '-' and parsed, so "/3-Novel/5-Fantasy" gives [3,5].
		ArrayList<Integer> ids = new ArrayList<Integer>();
		int poss = 0;
		while (path.startsWith("/"))
			path = path.substring(1);
		while(poss<=path.length()){
			int pos = path.indexOf('/', poss);
			if(pos<=0){
				pos=path.length();
			}
			// Reached the end of the path, or hit an empty segment such as the one in "3//5",
			// which stops parsing there.
			if(pos<=poss)
				break;
			String str = path.substring(poss, pos);
			poss = pos+1;
			
			int pp = str.indexOf('-');
			if(pp>0)
				str = str.substring(0,pp);
			
			try{
				ids.add(Integer.parseInt(str));
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		int[] r = null;
		if(ids.size()>0){
			r = new int[ids.size()];
			for(int i=0; i<r.length; i++)
				r[i] = ids.get(i);
		}else{
			// If no id was parsed, as for "" or "/", the result is the root [0].
			r = new int[1];
		}
		return r;
	}
	
	/*
	 * 将字符串id转为id层次编号
	 * @param name为显示频道标识
	 * */
	public static int[] zStringIds2Ids(String name){
		// Splits on '-' into at most 100 ids, so "3-5-2" gives [3,5,2]; a piece that fails to
		// parse becomes 0. name must not be null.
		int[] tmp = new int[100];
		int pos = 0;
		int i;
		for(i=0; i<tmp.length-1;i++){
			int pe = name.indexOf('-',pos);
			// Stops splitting when there is no further '-' or the next piece is empty; the rest of
			// the string is then parsed as the last id.
			if(pe <=pos){
				break;
			}else{
				try {
					tmp[i]=Integer.parseInt(name.substring(pos,pe));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					tmp[i]= 0;
				}
			}
			pos = pe+1;
		}
		try {
			tmp[i]=Integer.parseInt(name.substring(pos));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			tmp[i]= 0;
		}
		// i counts the pieces before the last one, so the result has i+1 entries.
		int[] ret = new int[i+1];
		System.arraycopy(tmp, 0, ret, 0, ret.length );
		
		return ret;
	}
	
	/*
	 * 将id编号转为路径
	 * */
	static public String zStringIds2Path(String ids){
		String s;
		// null or "0" gives "/"; otherwise each '-' becomes '/', so "3-5" gives "/3/5" and "7"
		// gives "/7".
		if("0".equals(ids)||ids==null)
			s="/";
		else{
			String str = ids;
			if(str.indexOf('-')>0) str=ids.replace('-', '/');
			if(str==null)
				s="/";
			else
				s="/"+str;
		}
		return s;
	}
	
	/*
	 * 从路径中取被点击频道编号
	 * @param path为频道路径
	 * */
	static public int zGetIndexOfPath(String path){
		// Reads the number before the first '-', so "12-Romance" gives 12; no '-', a leading '-'
		// or a non-number gives 0.
		int i = 0;
		if(path!=null){
			int pos = path.indexOf('-');
			if(pos>0){
				try{
					i = Integer.parseInt(path.substring(0, pos));
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
				
			}
		}
		return i;
	}
	
	/*
	 * 对比两个Int数组是否相等
	 * */
	static public boolean zEqualsIds(int[] ids1, int[] ids2){
		// Unlike equalsInts, two null arrays are not equal here.
		if(ids1==null||ids2==null)
			return false;
		if(ids1.length!=ids2.length)
			return false;
		for(int i=0; i<ids1.length; i++)
			if(ids1[i]!=ids2[i])
				return false;
		return true;
	}
	
	/*
	 * 是否子频道
	 * @param parent为父Ids
	 * @param child为要判断的子Ids
	 * */
	static public boolean zIsSub(int[] parent, int[] child){
		// True when parent is a prefix of child, equal arrays included: [3] against [3,5] is true,
		// [3,5] against [3] is false.
		if(parent==null || child==null || child.length<parent.length)
			return false;
		for(int i=0; i<parent.length;i++)
			if(parent[i]!=child[i])
				return false;
		return true;
	}
	
	/*
	 * 频道管理消息回调接口
	 * */
	public interface ZChannelManagerEvent{
		/*
		 * 当前频道更新完成
		 * @param channel为已更新的频道
		 * */
		abstract void zOnCurrChannelUpdateComplete(ZChannelCommon channel);
		
		/*
		 * 书籍更新完成
		 * */
		abstract void zOnBooksUpdateComplete();
		
		/*
		 * 最新专享频道更新完成
		 * */
		abstract void zOnLatestUpdateComplete();
		
		/*
		 * 推荐频道更新完成
		 * */
		abstract void zOnRecommendUpdateComplete();
	}
	
	/*
	 * 频道数据通信类
	 * */
	class ZChannelCommStation extends zCommStation{
		private final ZBooksBrower_V3 mPack;
		private final ZChannelCommon mChannel;
		/**
		 * Posts results so zCallBack runs on this handler's thread, not on the thread that calls
		 * OnCallBack.
		 */
		private final ZSHandler mZHandler = new ZSHandler();
		/**
		 * Each station serves one request: it sends from its constructor and releases itself after
		 * the first callback.
		 */
		public ZChannelCommStation(Context context, ZChannelCommon channel) {
			super(context, new ZBooksBrower_V3());
			mPack = (ZBooksBrower_V3) mPackage;
			mChannel = channel;
			if(mChannel ==null)
				zRelease();
			else{
				// ids [3,5] become the request path "/3/5"; the root becomes "/".
				String path = zStringIds2Path(zIds2String(mChannel.zGetIds()));
				ZBooksBrower_V3.sRequest request = (ZBooksBrower_V3.sRequest) mPack.zGetRequestPackage();
				request.mDirBrower = path;
				request.mVersionInfo = mChannel.zGetVesion();
				
				// These getters may first swap in newer stored copies and fire their events, so
				// the versions sent are those of the freshest stored data.
				ZChannelLatest chlatest = zGetChannelLatest();
				ZChannelRecommend chrecommend = zGetZChannelRecommend();
				if(chlatest != null)
					request.mVersionChannelLatest = chlatest.zGetVesion();
				if(chrecommend != null)
					request.mVersionChannelRecommend = chrecommend.zGetVesion();
				
				
				zSendPackage();
			}
		}
		
		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			// Once closed, the result is handled right here so that it still reaches storage.
			if(mIsExit){
				zCallBackAndRelease(ErrId);
			}else{
				mZHandler.handler.sendEmptyMessage(ErrId);
			}
		}
		
		private void zCallBackAndRelease(int ErrId){
			zCallBack(ErrId);
			zRelease();
		}
		
		private void zCallBack(int ErrId){
			// A non-zero ErrId saves nothing and clears no flag, so the affected channels stay
			// marked updating.
			if(ErrId==0){
				ZBooksBrower_V3.SubResponse[] response = mPack.zClientGetResponse();
				if(response!=null && response.length>0){
					for(ZBooksBrower_V3.SubResponse sub : response){
						if(sub.mVersionInfo==sub.mVersionInfoRequest){//版本未变化，无需更新数据，只结束更新状态
							if(!mIsExit){
								if(ZBooksBrower_V3.zChannelRecommend.equals(sub.mDirBrower)){
									if(mZChannelRecommend!=null && mZChannelRecommend.zIsUpdating()){
										mZChannelRecommend.zSetUpdating(false);
										if(mZChannelManagerEvent!=null)
											mZChannelManagerEvent.zOnRecommendUpdateComplete();
									}
								}else if(ZBooksBrower_V3.zChannelLatest.equals(sub.mDirBrower)){
									if(mZChannelLatest!=null && mZChannelLatest.zIsUpdating()){
										mZChannelLatest.zSetUpdating(false);
										if(mZChannelManagerEvent!=null)
											mZChannelManagerEvent.zOnLatestUpdateComplete();
									}
								}else{
									// A plain channel is matched by the path it requested, so a
									// reply for a channel already left does not touch the current
									// one.
									int[] ids = zPath2Ids(sub.mDirBrowerRequest);
									if(mCurrChannel!=null && mCurrChannel.zIsUpdating() && zEqualsIds(mCurrChannel.zGetIds(), ids)){
										mCurrChannel.zSetUpdating(false);
										if(mZChannelManagerEvent!=null)
											mZChannelManagerEvent.zOnCurrChannelUpdateComplete(mCurrChannel);
									}
								}
							}
							continue;
						}
						if(ZBooksBrower_V3.zChannelLatest.equals(sub.mDirBrower) || ZBooksBrower_V3.zChannelRecommend.equals(sub.mDirBrower)){
							ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>();
							if(sub.mItems!=null)
							for(ZBooksBrower_V3.SubResponse.Item it : sub.mItems){
								String name = it.Name;
								int[] ids = new int[1];
								if(name!=null){
									// Latest and recommended item names carry ids as "3-5:Title"
									// and are split at the first ':'; a name without ':' (or one
									// that starts with it) keeps ids [0] and its full text.
									int pos = name.indexOf(':');
									if(pos>0){
										ids = zStringIds2Ids(name.substring(0,pos));
										name = name.substring(pos+1);
									}
								}
								items.add(new ZChannelItem(ids, name, it.Introduction));
							}
							if(ZBooksBrower_V3.zChannelLatest.equals(sub.mDirBrower)){
								ZChannelLatest ch = new ZChannelLatest(sub.mVersionInfo, items);
								ch.zSetUpdating(false);
								// Saved even after zClose, keyed by class as the getters read it.
								zObject2.zSave(ch, DPACKAGE);
								if(!mIsExit){
									mZChannelLatest = ch;
									if(mZChannelManagerEvent!=null)
										mZChannelManagerEvent.zOnLatestUpdateComplete();
								}
							}else if(ZBooksBrower_V3.zChannelRecommend.equals(sub.mDirBrower)){
								ZChannelRecommend ch = new ZChannelRecommend(sub.mVersionInfo, items);
								ch.zSetUpdating(false);
								zObject2.zSave(ch, DPACKAGE);
								if(!mIsExit){
									mZChannelRecommend = ch;
									if(mZChannelManagerEvent!=null)
										mZChannelManagerEvent.zOnRecommendUpdateComplete();
								}
							}
						}else{
							
							
							int[] ids = zPath2Ids(sub.mDirBrower);
							ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>();
							int subids[] = new int[1];
							if(ids!=null){
								// Items of an end channel share its ids. The root's children
								// replace its 0, so "12-X" gets [12]; any other channel adds one
								// level, so under [3,5] that item gets [3,5,12].
								if(sub.mIsChannelEnd || (1==ids.length && 0==ids[0]))
									subids = new int[ids.length];
								else
									subids = new int[ids.length+1];
								System.arraycopy(ids, 0, subids, 0, ids.length);
							}
							if(sub.mItems!=null)
							for(ZBooksBrower_V3.SubResponse.Item it: sub.mItems){
								String name = it.Name;
								// The same subids array is passed for every item, with its last
								// slot rewritten just before each one.
								if(!sub.mIsChannelEnd)
									subids[subids.length-1] = zGetIndexOfPath(name);
								items.add(new ZChannelItem(subids, name, it.Introduction));
							}
							String title;
							// The title is the last path segment, so "/3-Novel/5-Fantasy" gives
							// "5-Fantasy"; the root gives "".
							int pos = sub.mDirBrower.lastIndexOf('/');
							if(pos>0)
								title= sub.mDirBrower.substring(pos+1);
							else 
								title = "";
							ZChannelCommon ch = new ZChannelCommon(ids, sub.mVersionInfo, title, sub.mIsChannelEnd, items);
							ch.zSetUpdating(false);
							
							String sids = zIds2String(ids);
							if(sids!=null){
								// The DCURRCHANNEL pointer is rewritten only if this is still the
								// current channel.
								if(mCurrChannel!=null && zEqualsIds(mCurrChannel.zGetIds(), ids))
									zObject2.zSave(DCURRCHANNEL, sids, DPACKAGE);
								zObject2.zSave(sids, ch, DPACKAGE);
							}
							if(!mIsExit){
								ZChannelCommon tch = mCurrChannel;
								// Adopted as current only if the request was for the current ids,
								// so a reply for a channel the user already left is stored but not
								// shown.
								if(tch==null || zEqualsIds(zPath2Ids(sub.mDirBrowerRequest), tch.zGetIds())){
									mCurrChannel=ch;
									if(mZChannelManagerEvent!=null)
										mZChannelManagerEvent.zOnCurrChannelUpdateComplete(mCurrChannel);
								}
							}
						}
						
					}
				}
			}
		}
		
		class ZSHandler extends ZHandler{

			@Override
			public void handleMessage(Message msg) {
				// Handles the result on this handler's thread, then releases the station.
				zCallBackAndRelease(msg.what);
			}
		}
	}
	
	/*
	 * 书籍更新通信类
	 * */
	class ZChannelUpdateCommStation extends zCommStation{

		private final ZBooksUpdate_V1 mPack;
		public ZChannelUpdateCommStation(Context context, int TYPE){
			super(context, new ZBooksUpdate_V1());
			
			mPack = (ZBooksUpdate_V1) mPackage;
			// Type 2 is sent as TYPE_YESTERDAY; any other type keeps the package's own default.
			if(2==TYPE)
				mPack.mZReq.mType = ZBooksUpdate_V1.TYPE_YESTERDAY;
		}
		
		/*
		 * 判断两个Int数组是否相等
		 * @param is1
		 * @param is2
		 * */
		private boolean equalsInts(int[] is1, int[] is2){
			// Two null arrays count as equal here, unlike zEqualsIds.
			if(is1==null && is2==null)
				return true;
			else if(is1==null || is2==null)
				return false;
			else if(is1.length != is2.length)
				return false;
			else
				for(int i=0; i<is1.length; i++){
					if(is1[i]!=is2[i])
						return false;
				}
			return true;
		}
		
		/*
		 * 根据Ids组取父频道标识
		 * @param cls为收藏频道项
		 * @param item为更新书籍项
		 * */
		private String zParentIdsInfo(ZChannelItem[] cls, ZBooksUpdate_V1.ZItem item){
			
			// Uses the first collected item with the same ids to build a tag of two-digit ids,
			// then adds its title with a leading "N-" dropped when N>0; ids [3,15] with title
			// "3-Fantasy" give "【03-15】Fantasy". Returns null when nothing matches.
			if(cls==null || cls.length<=0 || item == null)return null;
			for(ZChannelItem cl : cls){
				if(equalsInts(item.Ids, cl.getIds())){
					String info = "【";
					for(int id : item.Ids){
						if(info.length()>1)
							info += '-';
						info += String.format("%02d", id);
					}
					info += "】";
					
					String str = cl.getTitle();
					if(str!=null){
						try{
							int pos = str.indexOf('-');
							if(pos>0){
								// If the prefix is not a number, the title is kept whole.
								int b = Integer.parseInt(str.substring(0, pos));
								if(b>0)
									str = str.substring(pos+1);
							}
						}catch(Exception e){
							
						}
					}
					if(str!=null)
						info += str;
					
					return info;
				}
					
			}
			
			return null;
		}
		
		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			// Handling always goes through mHandler, even after zClose; there the result is saved
			// but not adopted.
			mHandler.handler.sendEmptyMessage(ErrId);
		}
		
		/**
		 * True from a send until its response has been handled, which blocks overlapping requests.
		 */
		private volatile boolean mIsUpdate = false;
		// As if the last request finished longer than ZAUTO_UPDATE_MS ago, so the first one is sent.
		private long mLastUpdate = -ZAUTO_UPDATE_MS - 1;
		final static private int ZAUTO_UPDATE_MS = 1000*60*10;  //10分钟
		
		@Override
		public boolean OnSendMsg(int packageId, String packageName) {
			// Declines while a request is pending or within ten minutes after the last handled
			// response, whether it succeeded or failed.
			if(mIsUpdate || (SystemClock.uptimeMillis()-mLastUpdate)<=ZAUTO_UPDATE_MS)return false;
			ZChannelItem[] items = ZChannelCollection.zGetCollection();
			// With nothing collected, no request is sent: an empty response is posted as ErrId 0,
			// and handling it also stamps mLastUpdate, which starts the ten-minute wait.
			if(items==null||items.length<=0){
				mPack.mZResp.mVersion = 0;
				mPack.mZResp.mItems = null;
				OnCallBack(0,0);
				return false;
			}
			int[][] idss = new int[items.length][];
			for(int i=0; i<items.length; i++){
				idss[i] = items[i].getIds();
			}
			long ver = 0;
			if(mZBooksUpdateChannel!=null)
				ver = mZBooksUpdateChannel.zGetVesion();
			// The cached version goes with the request; the handler rebuilds the list only when
			// the returned version differs.
			mPack.zClientSet(ver, mPack.mZReq.mType, idss);
			mIsUpdate = true;
			return true;
		}
		

		@Override
		public int zSendPackage() {
			// Returns 0 and sends nothing while a request is pending or when OnSendMsg declines.
			if(mIsUpdate || !OnSendMsg(0, null))return 0;
			mIsUpdate = true;
			return super.zSendPackage();
		}

		private final ZHandler mHandler = new ZHandler(){
			@Override
			public void handleMessage(Message msg) {
				// The flag and the timestamp are updated after every response, errors included.
				onCall(msg.what);
				mIsUpdate = false;
				mLastUpdate = SystemClock.uptimeMillis();
			}
			void onCall(int ErrId){
				if(ErrId==0){
					mZBooksUpdateChannel.zSetUpdating(false);
					// The updating flag is cleared for every successful reply, but
					// zOnBooksUpdateComplete fires only when the version changed.
					if(mPack.zClientGetVersion()!=mZBooksUpdateChannel.zGetVesion()){
						ZChannelItem[] collecs = ZChannelCollection.zGetCollection();
						ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>();
						ZBooksUpdate_V1.ZItem[] updates= mPack.zClientGetItems();
						if(updates!=null && updates.length>0)
						for(ZBooksUpdate_V1.ZItem update : updates){
							String info = zParentIdsInfo(collecs, update);
							// The introduction and the parent tag are joined with CRLF when both
							// exist; otherwise whichever one exists is used.
							if(info==null)
								info = update.Introduction;
							else if(update.Introduction!=null && update.Introduction.length()>0)
								info = update.Introduction+"\r\n"+info;
							items.add(new ZChannelItem(update.Ids, update.Name, info));
						}
						// TYPE_DAY is titled as today; every other type as yesterday.
						int titleId=R.string.zUIBrower_UpdateYesterday;
						if(mPack.mZReq.mType==ZBooksUpdate_V1.TYPE_DAY)
							titleId=R.string.zUIBrower_UpdateToday;
						ZBooksUpdateChannel ch = new ZBooksUpdateChannel(mPack.zClientGetVersion(), mContext.getString(titleId), items);
						ch.zSetUpdating(false);
						// Same key as zSetBookUpdateType and zGetBooksUpdate use for lookup.
						zObject2.zSave(ch.getClass().getSimpleName()+mPack.mZReq.mType, ch, DPACKAGE);
						if(!mIsExit){
							mZBooksUpdateChannel = ch;
							if(mZChannelManagerEvent!=null)
								mZChannelManagerEvent.zOnBooksUpdateComplete();
						}
						
					}
				}
			
			}
			
		};
		
	}
}
