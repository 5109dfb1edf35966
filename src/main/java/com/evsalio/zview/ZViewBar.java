/*
 * The bar inflates its own layout into itself and handles all three buttons in one click method.
 * The back and set actions are plugged in by the screen.
 */
package com.evsalio.zview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evsalio.activity.b.R;
import com.evsalio.activity.z6.ZActivityMessage_z6;

/**
 * The bar of a screen: back, the new-message count (opens the messages for result 112) and set.
 * With no back action set, back is the activity's back.
 */
public class ZViewBar extends LinearLayout implements View.OnClickListener {

	public interface zBarViewBackButtonClick {
		void zOnClickBarViewBackButton();
	}

	public interface zBarViewSetButtonClick {
		void zOnClickBarViewSetButton();
	}

	private zBarViewBackButtonClick mBackAction = null;
	private zBarViewSetButtonClick mSetAction = null;
	private final Button mNewMsg;

	public ZViewBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.zview_bar, this, true);
		findViewById(R.id.zbasebar_back).setOnClickListener(this);
		findViewById(R.id.zbasebar_set).setOnClickListener(this);
		mNewMsg = (Button)findViewById(R.id.zbasebar_newmsg);
		mNewMsg.setOnClickListener(this);
		// Fills the count text at construction, before any count is known.
		zSetMessageCount(0);
	}

	public void zSetOnBackAction(zBarViewBackButtonClick action) {
		mBackAction = action;
	}

	public void zSetOnMenuAction(zBarViewSetButtonClick action) {
		mSetAction = action;
	}

	public void zSetMessageCount(int count) {
		mNewMsg.setText(getContext().getString(R.string.zbar_new_msg, count));
	}

	@Override
	public void onClick(View v) {
		// The bar's context must be an Activity, or every click fails on this cast.
		Activity activity = (Activity)getContext();
		switch (v.getId()) {
		case R.id.zbasebar_back:
			// With no action set, back falls to the activity's onBackPressed; setting an action
			// replaces that default.
			if (mBackAction != null) {
				mBackAction.zOnClickBarViewBackButton();
			} else {
				activity.onBackPressed();
			}
			break;
		case R.id.zbasebar_set:
			// Without an action, the set button does nothing.
			if (mSetAction != null) {
				mSetAction.zOnClickBarViewSetButton();
			}
			break;
		case R.id.zbasebar_newmsg:
			// Request code 112 is what the activity's onActivityResult sees when the message
			// screen returns.
			activity.startActivityForResult(new Intent(activity, ZActivityMessage_z6.class), 112);
			break;
		}
	}
}
