/*
 * The view inflates its row layout into itself and is its own button listener. zSetMessage must
 * run before the button does anything, and the message's ids decide what a click does.
 */
package com.evsalio.zview;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsalio.activity.b.R;
import com.caldara.zpackage.message.zMessage_V1;

/**
 * One message of the message list: who sent it, the text, and a button that opens the channel
 * the message names, or replies to it when replies are allowed.
 */
public class ZViewMessageListItem extends LinearLayout implements View.OnClickListener {

	/**
	 * Callbacks for the button: a reply with the message, or opening the channel named by its ids.
	 */
	public interface zMessageReply {
		void zOnMessageReply(zMessage_V1.zMessage message);

		void zOnOpenChannel(int[] ids);
	}

	private final TextView mServer;
	private final TextView mMsg;
	private final Button mReply;
	private zMessageReply mReplyTo = null;
	private zMessage_V1.zMessage mMessage = null;

	public ZViewMessageListItem(Context context) {
		super(context);
		setOrientation(VERTICAL);
		inflate(context, R.layout.zview_message_list_item, this);
		mServer = (TextView) findViewById(R.id.zmsg_server);
		mMsg = (TextView) findViewById(R.id.zmsg_msg);
		mReply = (Button) findViewById(R.id.zmsg_reply);
		mReply.setOnClickListener(this);
	}

	public void zSetMessage(zMessageReply reply, zMessage_V1.zMessage message, boolean canReply) {
		mReplyTo = reply;
		mMessage = message;
		mServer.setText(getContext().getString(R.string.zmessage_comefrom, message.sender));
		mMsg.setText(message.message);
		// Shown first because the last branch may have hidden it on an earlier call for this view.
		mReply.setVisibility(VISIBLE);
		// A message with ids always gets the channel button, even when replies are allowed.
		if (message.ids != null) {
			mReply.setText(R.string.zmessage_xreader);
		} else if (canReply) {
			mReply.setText(R.string.zmessage_reply);
		} else {
			mReply.setVisibility(GONE);
		}
	}

	@Override
	public void onClick(View view) {
		// Clicks before zSetMessage, or with no callback, are ignored.
		if (mReplyTo != null && mMessage != null) {
			if (mMessage.ids != null) {
				mReplyTo.zOnOpenChannel(mMessage.ids);
			} else {
				mReplyTo.zOnMessageReply(mMessage);
			}
		}
	}
}
