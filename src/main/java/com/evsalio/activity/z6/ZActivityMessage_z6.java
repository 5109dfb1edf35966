/*
 * Shows the user's message inbox from the remote ZRemoteInit service and lets the user write and
 * send a message. onCreate builds the views, then either creates the shared proxy (and records
 * that it owns it) or reuses the existing one. Once a proxy is ready, zInit starts a
 * ZUISimpleSystem whose zOnUpdateUI callback reloads the whole message array into zAdapter.
 * Sending, deleting all messages and opening a channel each look up ZRemoteInit through the proxy
 * at call time, and they quietly do nothing if the proxy or the service is absent. An unsent draft
 * is kept in zObject2 storage: onDestroy saves it and onCreate restores it.
 */
package com.evsalio.activity.z6;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.zlog.ZLog;
import com.zrmi.ZProxy;
import com.zrmi.android.ZProxyActivity;
import com.evsalio.activity.b.R;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUISimpleSystem;
import com.evsalio.zview.ZActivity;
import com.evsalio.zview.ZDialog;
import com.evsalio.zview.ZViewMessageListItem;
import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.login.zLogin;
import com.caldara.zpackage.message.zMessage_V1;

public class ZActivityMessage_z6 extends ZActivity implements ZProxyActivity.ZOnProxyActivityReady, ZUISimpleSystem.ZUISimpleSystemEvent, ZViewMessageListItem.zMessageReply, View.OnClickListener {

    public static final String DPARENT_CLASS_NAME = "DPARENT_CLASS_NAME";

    /**
     * Storage key for the unsent draft text. onDestroy saves the draft under it, onCreate reads it
     * back, and a handed-off send resets it to an empty string.
     */
    private static final String DMESSAGE_S= "message_tmp";

    /**
     * Result code set when ZOpenChannel succeeds. RESULT_FIRST_USER is 1, so this is 2.
     * ZActivityProduct checks for this value so it can close itself as well.
     */
    public static final int ZFINISH_OPEN_XREADER_CHANNEL = RESULT_FIRST_USER + 1;

    /**
     * True only when this instance created the shared proxy. onDestroy closes the proxy only in
     * that case and leaves a proxy created elsewhere open.
     */
    private boolean mIsCreateZProxyActivityFromMe = false;
    private ZUISimpleSystem mZUISimpleSystem = null;
    private GifView mGifViewLoading = null;

    private ListView mList = null;
    private Button mWriteMsg = null;
    private ImageButton mDeleteAll = null;

    private Button mSend = null;
    private View mUIMessageWrite = null;
    private EditText mEditMessage = null;
    private EditText mEditReceiver = null;

    private final zAdapter mzAdapter = new zAdapter();
    /**
     * Set first thing in onDestroy and checked by zOnUpdateUI, so updates that arrive during or
     * after teardown leave the adapter alone. It is volatile so the flag is seen if the callback
     * runs on another thread.
     */
    private volatile boolean mIsExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.zui_message);

        mGifViewLoading = (GifView)findViewById(R.id.z_loading);
        mGifViewLoading.setGifImage(R.drawable.ig_loading);
        mGifViewLoading.setVisibility(View.GONE);

        mList = (ListView)findViewById(R.id.zmessage_list);
        mList.setAdapter(mzAdapter);

        mWriteMsg = (Button)findViewById(R.id.zmesage_writemsg);
        mWriteMsg.setOnClickListener(this);

        mDeleteAll = (ImageButton) findViewById(R.id.zmesage_deleteall);
        mDeleteAll.setOnClickListener(this);

        mSend = (Button)findViewById(R.id.zmessage_button_send);
        mSend.setOnClickListener(this);

        ImageButton exit = (ImageButton)findViewById(R.id.zmesage_exit);
        exit.setOnClickListener(this);

        mUIMessageWrite = findViewById(R.id.messageLinearLayout);
        mEditMessage = (EditText)findViewById(R.id.zmessage_sendmessage);
        mEditMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean DRet = false;
                // The keyboard's search action also sends, but only when the text is not empty.
                // Returning false in the other cases lets the editor handle the action normally.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = mEditMessage.getText().toString();
                    if (key != null && key.length() > 0) {
                        zOnClickSend();
                        DRet = true;
                    }
                }
                return DRet;
            }
        });
        mEditReceiver = (EditText)findViewById(R.id.zedit_receiver);

        // With no proxy yet, zInit runs later through zOnProxyActivityReady. With an existing one
        // it runs at once.
        if (ZProxyActivity.zGet() == null) {
            ZProxyActivity.zCreate("ui_main", this, "com.caldara.xreader.b", this);
            mIsCreateZProxyActivityFromMe = true;
            ZLog.info("CreateZProxyActivityFromMe");
        } else {
            zInit(ZProxyActivity.zGet());
        }

        // 读缓存中的消息文本.
        String tmp = (String)zObject2.zLoad(DMESSAGE_S, null);
        // A non-empty cached draft is put back into the editor. zOnClickWriteMsg toggles the
        // compose panel, which opens it if it is hidden.
        if (tmp != null && tmp.length() > 0) {
            mEditMessage.setText(tmp);
            zOnClickWriteMsg();
        }
    }

    /**
     * Builds the ZUISimpleSystem only once, and later calls do nothing while it exists. If
     * construction throws ZUIException, the activity finishes. Otherwise the message list is
     * filled at once through zOnUpdateUI.
     */
    private void zInit(ZProxy proxy) {

        if (mZUISimpleSystem == null) {
            try {
                mZUISimpleSystem = new ZUISimpleSystem(this, proxy, this);
            } catch (ZUIException e) {
                e.printStackTrace();
                finish();
                return;
            }
            zOnUpdateUI();
        }
    }

    /**
     * The order of teardown matters. First the exit flag stops list updates. Then the draft is
     * saved while the EditText still holds it, and the remote new-message state is cleared through
     * zCleanNewMessage. Last, the UI system and, if this screen owns it, the proxy are closed
     * before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        ZLog.info(" exit.");
        mIsExit = true;
        String tmp = mEditMessage.getText().toString();
        zObject2.zSave(DMESSAGE_S, tmp, null);
        ZProxy proxy = ZProxyActivity.zGet();
        if (proxy != null) {
            ZRemoteInit ri = proxy.zLookup(ZRemoteInit.class);
            if (ri != null) {
                ri.zCleanNewMessage();
            }
        }
        if (mZUISimpleSystem != null) {
            mZUISimpleSystem.zClose();
            mZUISimpleSystem = null;
        }
        if (mIsCreateZProxyActivityFromMe) {
            ZProxyActivity.zClose();
        }
        super.onDestroy();
    }

    @Override
    public void zOnUpdateUI() {
        if (mIsExit == false) {
            ZProxy proxy = ZProxyActivity.zGet();
            if (proxy != null) {
                ZRemoteInit ri = proxy.zLookup(ZRemoteInit.class);
                if (ri != null) {
                    mzAdapter.mItems = ri.zGetUserMessages();
                    mzAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void zOnMessageReply(zMessage_V1.zMessage message) {
    }

    @Override
    public void zOnOpenChannel (final int[] ids) {
        if (ids != null) {
            new ZOpenChannel().execute(ids);
        }
    }

    /**
     * Only the first array passed to execute is used. The loading animation is shown during the
     * call. On success the screen sets ZFINISH_OPEN_XREADER_CHANNEL and finishes. On failure, or
     * when the proxy or service is missing, it stays open and shows a toast.
     */
    class ZOpenChannel extends AsyncTask<int[], Void, Boolean> {

        @Override
        protected Boolean doInBackground(int[]... idss) {
            ZProxy proxy = ZProxyActivity.zGet();
            if (proxy != null) {
                ZRemoteInit ri = proxy.zLookup(ZRemoteInit.class);
                if (ri != null) {
                    if (ri.zOnXReaderChannel(idss[0])) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            mGifViewLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mGifViewLoading.setVisibility(View.GONE);
            if (result) {
                setResult(ZFINISH_OPEN_XREADER_CHANNEL);
                finish();
            } else {
                Toast.makeText(ZActivityMessage_z6.this, R.string.zmessage_open_xreader_err, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void zOnProxyActivityReady(ZProxy proxy) {
        zInit(proxy);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.zmesage_writemsg:
                zOnClickWriteMsg();
                break;
            case R.id.zmesage_exit:
                // While the compose panel is open, the exit button only closes the panel. A second
                // press then leaves the screen.
                if (mUIMessageWrite.getVisibility() == View.VISIBLE) {
                    zOnClickWriteMsg();
                } else {
                    onBackPressed();
                }
                break;
            case R.id.zmesage_deleteall:
                zOnClickDeleteAll();
                break;
            case R.id.zmessage_button_send:
                zOnClickSend();
                break;
        }
    }

    /**
     * The receiver field may start with a numeric id and a comma. "12,Alice" gives receiverId 12
     * and name "Alice", while "abc,Bob" fails parseInt and shows the receiver error. A comma at
     * index 0 does not count as a prefix, and with no comma receiverId stays 0.
     */
    private void zOnClickSend() {
        String msg = mEditMessage.getText().toString();
        if (msg != null && msg.length() > 0) {
            String name = mEditReceiver.getText().toString();
            int receiverId = 0;
            int pos = name.indexOf(',');
            if (pos > 0) {
                String tmpId = name.substring(0, pos);
                try {
                    receiverId = Integer.parseInt(tmpId);
                    name = name.substring(pos + 1);
                } catch (NumberFormatException e) {
                    zShowErrDialog(getText(R.string.zmessage_err).toString(), getText(R.string.zmessage_err_receiver).toString());
                    e.printStackTrace();
                    return;
                }
            }
            if (name != null) {
                // All spaces are removed, so "Al ice" becomes "Alice". A receiver made only of
                // spaces ends up empty and is rejected below.
                name = name.replace(" ", "");
            }
            if (name != null && name.length() > 0) {
                ZProxy proxy = ZProxyActivity.zGet();
                if (proxy != null) {
                    ZRemoteInit ri = proxy.zLookup(ZRemoteInit.class);
                    if (ri != null) {
                        zMessage_V1.zMessage MSG = new
                                zMessage_V1.zMessage(0, name, zLogin.zGetUserName(this), receiverId, null, msg);
                        // Both results count as handed off: true shows the sent notice and false
                        // the send-later notice. Either way the compose panel is reset and the
                        // cached draft cleared. If the proxy or service is missing, nothing is
                        // sent and the typed text stays.
                        if (ri.zSendMessageImmediately(MSG)) {
                            Toast.makeText(this, R.string.zmessage_notice_sendmsg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, R.string.zmessage_notice_sendmsg_later, Toast.LENGTH_SHORT).show();
                        }
                        // 消息发送完毕后, 要恢复发件的输入窗口.
                        mUIMessageWrite.setVisibility(View.GONE);
                        mWriteMsg.setText(R.string.zmessage_wrtiemsg);
                        mWriteMsg.setVisibility(View.VISIBLE);
                        mEditMessage.setText("");
                        zObject2.zSave(DMESSAGE_S, "", null);
                        zOnUpdateUI();
                    }
                }
            } else {
                zShowErrDialog(getText(R.string.zmessage_err).toString(), getText(R.string.zmessage_err_receiver).toString());
            }
        } else {
            zShowErrDialog(getText(R.string.zmessage_err).toString(), getText(R.string.zmessage_err_message).toString());
        }
    }

    private void zShowErrDialog(String title, String content) {

        ZDialog dlg = new ZDialog(this);
        dlg.setTitle(title);
        dlg.setMessage(content);
        dlg.setPositiveButton(R.string.ztishi_exit_yes, null);
        dlg.show();
    }

    /**
     * Toggles the compose panel. Opening it hides the write button, fills the receiver with a
     * fixed default name and focuses the message field. Closing it brings the button back with its
     * write label.
     */
    private void zOnClickWriteMsg() {
        if (mUIMessageWrite.getVisibility() == View.VISIBLE) {
            mUIMessageWrite.setVisibility(View.GONE);
            mWriteMsg.setText(R.string.zmessage_wrtiemsg);
            mWriteMsg.setVisibility(View.VISIBLE);
        } else {
            mUIMessageWrite.setVisibility(View.VISIBLE);
            mWriteMsg.setVisibility(View.GONE);
            mWriteMsg.setText(R.string.zmessage_closewrtiemsg);
            mEditReceiver.setText("X-Reader");
            mEditMessage.requestFocus();
        }
    }

    private void zOnClickDeleteAll() {
        zShowDeleteAllDialog();
    }

    private void zShowDeleteAllDialog() {
        ZDialog dlg = new ZDialog(this);
        dlg.setTitle(getText(R.string.zmessage_notice));
        dlg.setMessage(R.string.zmessage_notice_deleteall);
        // Remote messages are deleted only after the user confirms. Cancel just closes the dialog.
        dlg.setPositiveButton(R.string.ztishi_exit_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 通知远端删除收到的消息.
                ZProxy proxy = ZProxyActivity.zGet();
                if (proxy != null) {
                    ZRemoteInit ri = proxy.zLookup(ZRemoteInit.class);
                    if (ri != null) {
                        ri.zDeleteAllUserMessage();
                    }
                }
            }
        });
        dlg.setNegativeButton(getText(R.string.ztishi_exit_cancel), null);
        dlg.show();
    }

    /**
     * Shows the message array that zOnUpdateUI sets. A null array gives an empty list.
     */
    class zAdapter extends BaseAdapter {

        private zMessage_V1.zMessage[] mItems = null;

        @Override
        public int getCount() {
            return mItems != null ? mItems.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mItems != null && position < mItems.length ? mItems[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View DRet = null;
            zMessage_V1.zMessage msg = (zMessage_V1.zMessage)getItem(position);
            if (msg == null) {
                DRet = convertView;
            } else {
                // Recycled rows are cast to ZViewMessageListItem, so every row this adapter
                // returns must be of that type.
                ZViewMessageListItem ui = (ZViewMessageListItem)(convertView == null ?
                        new ZViewMessageListItem(ZActivityMessage_z6.this) : convertView);
                ui.zSetMessage(ZActivityMessage_z6.this, msg, false);
                DRet = ui;
            }
            return DRet;
        }
    }
}
