/*
 * On start it wires the local-books button and finds the message text. Each update reads the
 * new-message count from the init module found on the proxy.
 */
package com.evsalio.foreground.init;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zlog.ZLog;
import com.evsalio.activity.b.R;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;

/**
 * The main menu: the local-books button opens the local browser; the new-message count shows
 * when there are new messages.
 */
public class ZUIModuleExSubMainMenu extends ZUIModuleExSub implements View.OnClickListener {

	private TextView mTextMessage = null;

	public ZUIModuleExSubMainMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void zOnStart(ZUIModuleEx module) {
		super.zOnStart(module);
		findViewById(R.id.zmenu_button_local).setOnClickListener(this);
		mTextMessage = (TextView)findViewById(R.id.zmenu_text_message);
	}

	@Override
	protected void zOnUpdateUI() {
		// Looked up on every update. With no init module registered, the count is 0 and the text
		// is hidden.
		ZRemoteInit ri = zGetModule().zProxy().zLookup(ZRemoteInit.class);
		int count = ri == null ? 0 : ri.zNewMessageCount();
		mTextMessage.setText(getContext().getString(R.string.Main_menu_message, count));
		mTextMessage.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		try {
			// This is the only click source wired here, so there is no id check. The system closes
			// this module, and this sub with it, before the local browser starts. A failure is
			// logged and the menu stays.
			zGetModule().zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_LOCAL_BROWER);
		} catch (ZUIException e) {
			ZLog.error(e);
		}
	}
}
