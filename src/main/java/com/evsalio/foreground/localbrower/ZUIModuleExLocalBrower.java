/*
 * Hosts the local file browser with a directory tab and a history tab, each backed by a
 * sub-module, and a title bar whose back and menu buttons call back into this class. A cached
 * MYSTATE keeps the selected tab tag and whether the exit dialog is open. zOnUpdateUI restores
 * both and shows the init remote's new-message count on the bar. The first back press opens an
 * exit confirmation and a later one, while it is held, goes to the base handler; confirming sets
 * the UI system to its init state.
 */
package com.evsalio.foreground.localbrower;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.evsalio.activity.b.R;
import com.evsalio.activity.z6.ZActivitySettings_z6;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.ZModuleRemote;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.common.module.ZRemoteLocalBrower;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZDialog;
import com.evsalio.zview.ZTabHost;
import com.evsalio.zview.ZViewBar;

import java.io.Serializable;

public class ZUIModuleExLocalBrower extends ZUIModuleEx
implements ZViewBar.zBarViewBackButtonClick,ZViewBar.zBarViewSetButtonClick, ZTabHost.ZOnTabChangeListener{

	/**
	 * mTab defaults to the directory tag, so fresh state selects the directory tab.
	 */
	public static class MYSTATE implements Serializable{
		private static final long serialVersionUID = -8823483672848175577L;
		boolean isExitDialogShow = false;
		String mTab = ZUIModuleExLocalBrower.DTAB_MAIN_DIR;
	}
	
	public ZUIModuleExLocalBrower(ZUISystem system) {
		super(system);
	}
	
	/**
	 * zOnClickBarViewBackButton looks up the directory sub-module by class, so it must stay listed
	 * here.
	 */
	private final static Class<?>[] mSubClass = {
		ZUIModuleExSubLocalBrower.class,
		ZUIModuleExSubLocalHistory.class
	};
	/**
	 * These tags must match those passed to zAddTab and those compared by the back button.
	 */
	private final static String DTAB_MAIN_DIR = "dir";
	private final static String DTAB_HISTORY = "history";
	
	
	@Override
	protected Class<? extends Serializable> zGetClassCacheType() {
		return MYSTATE.class;
	}
	
	@Override
    protected Class<? extends ZModuleRemote> zGetClassModuleRemote() {
        return ZRemoteLocalBrower.class;
    }

	@Override
	protected Class<? extends ZUIModuleExSub>[] zGetClassSubs() {
		return (Class<? extends ZUIModuleExSub>[])mSubClass;
	}

	@Override
	public int zGetViewResourceId() {
		return R.layout.zui_local_brower;
	}

	private ZDialog mZDialogExit = null;
	private ZViewBar mZViewBar = null;
	private ZTabHost mZTabHost = null;
	
	@Override
	protected void zOnStart(View view) {
		mZViewBar = (ZViewBar)view.findViewById(R.id.zlocal_brower_bar);
		mZViewBar.zSetOnBackAction(this);
		mZViewBar.zSetOnMenuAction(this);
		
		// zOnUpdateUI and the back button use mZTabHost, which is created only here.
		mZTabHost = new ZTabHost(view);
		mZTabHost.zAddTab(DTAB_MAIN_DIR,R.id.radio_brower,R.id.zlocal_brower_tab_dir);
		mZTabHost.zAddTab(DTAB_HISTORY,R.id.radio_history,R.id.zlocal_brower_tab_history);
		mZTabHost.zSetZOnTabChangeListener(this);
		
		super.zOnStart(view);
	}

	@Override
	public void zOnClose() {
		// Only the dialog is dropped; a cached isExitDialogShow of true lets zOnUpdateUI show it
		// again on the next update.
		if(mZDialogExit != null){
			mZDialogExit.dismiss();
			mZDialogExit = null;
		}
		super.zOnClose();
	}
	
	@Override
	public void zOnTabChanged(String tabstring) {
		MYSTATE state = (MYSTATE) zGetCache();
		if(state == null){
			state = new MYSTATE();
		}
		// The tag is recorded only once the tab host exists, and the cache is saved either way.
		if(mZTabHost != null){
			state.mTab = tabstring;
		}
		zSetCache(state);
	}

	@Override
	public void zOnUpdateUI() {
		// Recreates the exit dialog only when none is held and the cache says it was open, such as
		// after zOnClose dropped it.
		if(mZDialogExit == null){
			MYSTATE state = (MYSTATE) zGetCache();
			if(state != null){
				if(state.isExitDialogShow){
					mZDialogExit = zCreateExitDialog();
					mZDialogExit.show();
				}
			}
		}
		MYSTATE state = (MYSTATE) zGetCache();
		if(state != null){
			// Puts back the tab saved by zOnTabChanged, or the directory tab for default state.
			mZTabHost.zSetCurrentTabByTag(state.mTab);
		}
		// The count comes from the init remote, not this module's own remote; a null bar or remote
		// skips it.
		zUpdateZViewBar(mZViewBar,zProxy().zLookup(ZRemoteInit.class));
		super.zOnUpdateUI();
	}
	
	private void zUpdateZViewBar(ZViewBar view,ZRemoteInit ri){
		if(view == null || ri == null){
			return;
		}
		view.zSetMessageCount(ri.zNewMessageCount());
	}

	@Override
	public void zOnClickBarViewBackButton() {
		// From the history tab, back returns to the directory tab; on the directory tab it first
		// tries to go up one folder and acts as a back press only when the sub-module is missing
		// or zOnOpenParentDir returns false.
		if(mZTabHost != null && !DTAB_MAIN_DIR.equals(mZTabHost.zGetCurrentTabTag())){
			mZTabHost.zSetCurrentTabByTag(DTAB_MAIN_DIR);
		}else{
			ZUIModuleExSubLocalBrower sub = zGetZUIModuleExSub(ZUIModuleExSubLocalBrower.class);
			if (sub == null || !sub.zOnOpenParentDir()) {
				zOnBackPressed();
			}
		}
	}

	@Override
	public void zOnClickBarViewSetButton() {
		Intent intent = new Intent();
		intent.setClass(zGetActivity(), ZActivitySettings_z6.class);
		intent.putExtra("ZMODE_SET", 2);

		// If the settings activity is already in the task, the activities above it are cleared
		// instead of starting a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		zGetActivity().startActivity(intent);
	}

	@Override
	public boolean zOnBackPressed() {
		// With no dialog held, back is consumed by showing it and caching the flag; once it is
		// held, the base handler decides.
		if(mZDialogExit == null){
			mZDialogExit = zCreateExitDialog();
			mZDialogExit.show();
			MYSTATE state = (MYSTATE) zGetCache();
			if(state == null){
				state = new MYSTATE();
			}
			state.isExitDialogShow = true;
			zSetCache(state);
		}else{
			return super.zOnBackPressed();
		}
		return true;
	}
	
	private ZDialog zCreateExitDialog(){
		ZDialog dlg = new ZDialog(zGetActivity());
		dlg.setTitle(zGetActivity().getText(R.string.ztishi_exit_title));
		dlg.setMessage(R.string.ztishi_exit_local);
		dlg.setPositiveButton(zGetActivity().getText(R.string.ztishi_exit_yes), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons drop the reference and clear the flag so the next back press builds
				// a fresh dialog; confirming also moves to ZSTATE_INIT, and a ZUIException is only
				// printed.
				mZDialogExit = null;
				MYSTATE state = (MYSTATE) zGetCache();
				if(state == null){
					state = new MYSTATE();
				}
				state.isExitDialogShow = false;
				zSetCache(state);
				try{
					zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_INIT);
				}catch(ZUIException e){e.printStackTrace();}
			}
		});
		dlg.setNegativeButton(zGetActivity().getText(R.string.ztishi_exit_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mZDialogExit = null;
				MYSTATE state = (MYSTATE) zGetCache();
				if(state == null){
					state = new MYSTATE();
				}
				state.isExitDialogShow = false;
				zSetCache(state);
			}
		});
		return dlg;
	}

}
