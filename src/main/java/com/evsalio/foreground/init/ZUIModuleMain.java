/*
 * Runs the start-up main screen. On start, if storage is present it shows the logo on the first
 * run and posts a message that fires 2000 ms later; the message hides the logo and, when no
 * network info is available, shows a no-network dialog. Without storage, or with the no-card flag
 * set, it shows a dialog that stops the app. Dialog flags live in a cached mystate read with
 * zGetCache and written with zSetCache, so a pending no-network dialog is shown again on later
 * starts. zOnUpdateUI switches between the main-menu and resource-download sub views by the init
 * remote's state, and zOnClose cancels the pending message and dismisses both dialogs.
 */
package com.evsalio.foreground.init;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zlog.ZLog;
import com.evsalio.activity.b.R;
import com.evsalio.activity.z6.ZActivityMainMenu_z6;
import com.evsalio.common.ZModuleRemote;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZDialog;
import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zIO;
import com.caldara.terminal.ksoap2.zKSoap2;

import java.io.Serializable;

public class ZUIModuleMain extends ZUIModuleEx {
	
	/**
	 * isAppFistRun starts true, so only the first zOnStart shows the logo and schedules the
	 * network check; the two dialog flags record which dialog should come back.
	 */
	public static class mystate implements Serializable{
		private static final long serialVersionUID = -8247084791102408186L;
		boolean isAppFistRun = true;
		boolean isDialogNoCardShow = false;
		boolean isDialogUnNetShow = false;
	};

	public ZUIModuleMain(ZUISystem system) {
		super(system);
	}
	
	@Override
	protected Class<? extends Serializable> zGetClassCacheType() {
		return ZUIModuleMain.mystate.class;
	}
	
	@Override
    protected Class<? extends ZModuleRemote> zGetClassModuleRemote() {
        return ZRemoteInit.class;
    }
	/**
	 * zOnUpdateUI looks up both of these sub views by class through zGetSubView, so each must stay
	 * listed here.
	 */
	private final Class<?>[] mClassSub = {
		ZUIModuleExSubMainMenu.class,
		ZUIModuleExSubResDown.class
	};

	@Override
	protected Class<? extends ZUIModuleExSub>[] zGetClassSubs() {
			// The cast is unchecked: generics are erased, so it cannot fail at runtime and the
			// element types are not verified here.
			return (Class<? extends ZUIModuleExSub>[]) mClassSub;
	}

	@Override
	public int zGetViewResourceId() {
		return R.layout.zui_main_menu;
	}

	private ImageView mViewLog = null;
	private ZDialog mZDialogNoCard = null;
	private ZDialog mZDialogUnNet = null;
	
	@Override
	protected void zOnStart(View view){
		super.zOnStart(view);
		mViewLog = (ImageView)view.findViewById(R.id.minit_image_log);
		// With no cache, the fresh state is treated as a first run.
		ZUIModuleMain.mystate mmystate = (ZUIModuleMain.mystate)zGetCache();
		if(mmystate == null){
			ZLog.error("can't get cache.");
			mmystate = new ZUIModuleMain.mystate();
		}
		//首次进入软件
		if(zIO.zGetSDFile() != null && !mmystate.isDialogNoCardShow){
			if(mmystate.isAppFistRun){
				mViewLog.setVisibility(View.VISIBLE);
				mStartHandler.handler.sendEmptyMessageDelayed(0,2000);
			}else{
				mViewLog.setVisibility(View.GONE);
				if(mmystate.isDialogUnNetShow){
					if(mZDialogUnNet == null){
						mZDialogUnNet = zCreateUnNetDialog();
					}
					if(mZDialogUnNet != null){
						mZDialogUnNet.show();
					}
				}
			}
			// Cleared and saved so later starts take the else branch above and skip the logo and
			// the delayed check.
			mmystate.isAppFistRun = false;
			zSetCache(mmystate);
		}else{
			// Reached when storage is missing or the no-card flag is already set; the dialog's
			// only button clears the flag and stops the app.
			mZDialogNoCard = zCreateNoCardDialog();
			mmystate.isDialogNoCardShow = true;
			mZDialogNoCard.show();			
		}
	}
	
	/**
	 * Runs 2 s after zOnStart, unless zOnClose removed it first.
	 * A null NetworkInfo means no network, and the flag is cached so the dialog returns on the
	 * next start.
	 */
	private final ZHandler mStartHandler = new ZHandler(){
		@Override
		public void handleMessage(Message msg) {
			if(null != mViewLog){
				mViewLog.setVisibility(View.GONE);
			}
			// Only a null result shows the dialog; any non-null NetworkInfo passes with no further
			// check.
			NetworkInfo nif = zKSoap2.zGetNetworkInfo(zGetActivity());
			if(nif == null){
				if(mZDialogUnNet == null){
					mZDialogUnNet = zCreateUnNetDialog();
				}
				// Unlike zOnStart, no fresh state is made here, so without a cache the flag is not
				// recorded.
				ZUIModuleMain.mystate mmystate = (mystate) zGetCache();
				if(mmystate != null){
					mmystate.isDialogUnNetShow = true;
					zSetCache(mmystate);
				}
				if(mZDialogUnNet != null){
					// An exception from show is printed and swallowed, so it never leaves the
					// message handler.
					try{
						mZDialogUnNet.show();
					}catch(Exception e){e.printStackTrace();}
				}
			}
		}
	};

	@Override
	public void zOnClose() {
		// The pending network check and the dialogs do not outlive this module's view.
		mStartHandler.handler.removeMessages(0);
		if(mZDialogNoCard != null){
			mZDialogNoCard.dismiss();
			mZDialogNoCard = null;
		}
		if(mZDialogUnNet != null){
			mZDialogUnNet.dismiss();
			mZDialogUnNet = null;
		}
		// Cleared so the handler and zOnConfigurationChanged, which both null-check it, leave it
		// alone until the next zOnStart looks it up again.
		mViewLog = null;
		super.zOnClose();
	}

	@Override
	public void zOnConfigurationChanged(Configuration newConfig) {
		if(newConfig != null){
			// Portrait selects ic_log_main and every other orientation the landscape image; a null
			// configuration changes nothing here but still reaches super.
			if(Configuration.ORIENTATION_PORTRAIT == newConfig.orientation){
				if(null != mViewLog){
					mViewLog.setImageResource(R.drawable.ic_log_main);
				}
			} else {
				if(null != mViewLog){
					mViewLog.setImageResource(R.drawable.ic_log_main_land);
				}
			}
		}
		super.zOnConfigurationChanged(newConfig);
	}
	
	
	@Override
	public boolean zOnBackPressed() {
		//是否已处理返回
		boolean isExit = true;
		ZRemoteInit ri = zProxy().zLookup(ZRemoteInit.class);
		if(ri == null){
			isExit = super.zOnBackPressed();
		}else{
			ZRemoteInit.ZModuleInitState istate = ri.zGetState();
			if(istate == null){
				isExit = super.zOnBackPressed();
			}else{
				//正在解压资源
				if(ZRemoteInit.ZModuleInitState.ZMIS_RESOURCE_DECOMPRESS == istate){
					// isExit stays true and super is skipped, so back is consumed and the module
					// stays open while resources decompress.
					Toast.makeText(zGetActivity(), R.string.zfirst_install, Toast.LENGTH_LONG).show();
				}else{
					isExit = super.zOnBackPressed();
				}
			}
		}
		return isExit;
	}
	
	@Override
	public void zOnUpdateUI() {
		ZLog.info("");
		ZRemoteInit ri = zProxy().zLookup(ZRemoteInit.class);
		if(ri == null){
			return;
		}
		ZRemoteInit.ZModuleInitState istate = ri.zGetState();
		if(istate == null){
			return;
		}
		// Only three states change the UI: download swaps the main menu for the download view,
		// logging-in swaps them back, and decompression shows a toast only when storage exists.
		switch(istate){
		case ZMIS_RESOURCE_DECOMPRESS:
			if(zIO.zGetSDFile() != null){
				Toast.makeText(zGetActivity(), R.string.zfirst_install, Toast.LENGTH_LONG).show();
			}
			break;
		case ZMIS_RESOURCE_DOWNLOAD:
			zGetSubView(ZUIModuleExSubMainMenu.class).setVisibility(View.GONE);
			zGetSubView(ZUIModuleExSubResDown.class).setVisibility(View.VISIBLE);
			break;
		case ZMIS_LOGINING:
			zGetSubView(ZUIModuleExSubResDown.class).setVisibility(View.GONE);
			zGetSubView(ZUIModuleExSubMainMenu.class).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
		// Reached only when both the remote and its state were found; the early returns above skip
		// the base update.
		super.zOnUpdateUI();
	}
	
	private ZDialog zCreateNoCardDialog(){
		ZDialog dlg = new ZDialog(zGetActivity());
		dlg.setTitle(zGetActivity().getText(R.string.ztishi_no_sdcard_title));
		dlg.setMessage(R.string.ztishi_no_sdcard);
		dlg.setNegativeButton(zGetActivity().getText(R.string.ztishi_exit_yes), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no cache the click neither clears the flag nor stops the app.
				mystate mmystate = (mystate) zGetCache();
				if(mmystate != null){
					mmystate.isDialogNoCardShow = false;
					zSetCache(mmystate);
					ZActivityMainMenu_z6.zStopApp(zGetActivity());					
				}
			}
		});
		return dlg;
	}
	private ZDialog zCreateUnNetDialog(){
		ZDialog dlg = new ZDialog(zGetActivity());
		dlg.setTitle(zGetActivity().getText(R.string.Main_menu_dialogunnet_title));
		dlg.setMessage(R.string.Main_menu_dialogunnet_message);
		dlg.setPositiveButton(zGetActivity().getText(R.string.Main_menu_dialogunnet_yes), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ZUIModuleMain.mystate mmystate = (mystate) zGetCache();
				if(mmystate != null){
					mmystate.isDialogUnNetShow = false;
					zSetCache(mmystate);
					// The flag is cleared before opening the system wireless settings, so the
					// dialog does not come back on the next start.
					zGetActivity().startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));	
				}
			}
		});
		dlg.setNegativeButton(zGetActivity().getText(R.string.Main_menu_dialogunnet_no),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining also clears the flag, so the dialog stays away on later starts.
				mystate mmystate = (mystate) zGetCache();
				if(mmystate != null){
					mmystate.isDialogUnNetShow = false;
					zSetCache(mmystate);
				}
			}});
		return dlg;
	}
};
