/*
 * Lists products that can be bought from ZRemoteInit and starts payment for one through either the
 * UPPayAssistEx plugin or the Purchase SMS billing SDK. onCreate fills the list once, then polls
 * zOnUpdateUI every second through ZHandler. Each poll refreshes the product array, the billing
 * app info and the new-message count on the ZViewBar, and closes the screen if no product array
 * comes back. Both buy buttons in a row share one ZBuyClick bound to that row's product. The
 * plugin's outcome is read from the pay_result extra in onActivityResult, SMS outcomes arrive in
 * onBillingFinish, and both end in ZRemoteInit calls.
 */
package com.evsalio.activity.z6;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;
import com.zlog.ZLog;
import com.zrmi.ZProxy;
import com.zrmi.android.ZProxyActivity;
import com.evsalio.activity.b.R;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.zview.ZViewBar;
import com.caldara.terminal.io.ZHandler;
import com.caldara.zpackage.payment.ZPay_V3;

import java.text.DecimalFormat;
import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class ZActivityProduct extends ZUIActivity {

    private final ZListAppsAdapter mZListAppsAdapter = new ZListAppsAdapter();

    /**
     * Non-null while polling runs. onDestroy clears it, and the next pending tick sees null and
     * stops rescheduling.
     */
    private ZHandler mUpdateHandler = null;

    private Button mButtonFree = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.zui_products);

        mButtonFree = (Button) findViewById(R.id.zmenu_button_free);

        ListView listview = (ListView)findViewById(R.id.lists);
        listview.setAdapter(mZListAppsAdapter);

        ZViewBar vr = (ZViewBar)findViewById(R.id.z_bar);
        ZLog.info(vr);

        zOnUpdateUI();

        mUpdateHandler = new ZHandler() {
            @Override
            public void handleMessage(Message msg) {
                if (mUpdateHandler != null) {
                    zOnUpdateUI();
                    // Schedules itself again 1000 ms later, so the list refreshes once a second
                    // while the screen lives.
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        };
        mUpdateHandler.handler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    protected void onDestroy() {
        mUpdateHandler = null;
        super.onDestroy();
    }

    /**
     * Swaps mItems while holding the adapter's monitor, the same lock taken by the synchronized
     * getCount and getView, so a swap and list rendering do not interleave.
     */
    @Override
    public void zOnUpdateUI() {
        ZProxy proxy = ZProxyActivity.zGet();
        if (proxy != null && mButtonFree != null) {
            ZRemoteInit ri = proxy.zLookup(ZRemoteInit.class);
            mButtonFree.setVisibility(View.GONE);
            ZPay_V3.OrderInfo[] its = ri.zGetProducts();
            // A null product array closes the screen.
            if (its == null) {
                finish();
            } else {
                synchronized(mZListAppsAdapter) {
                    // its.equals可以判断是否需要更新UI.
                    if (its.equals(mZListAppsAdapter.mItems)) {
                        ZLog.info("no update.");
                    } else {
                        mZListAppsAdapter.mItems = its;
                        mZListAppsAdapter.zSetMM(ri.zGetMMInfo());
                        mZListAppsAdapter.notifyDataSetChanged();
                    }
                }
                zUpdateZViewBar((ZViewBar)findViewById(R.id.z_bar), ri);
            }
        }
    }

    private void zUpdateZViewBar(ZViewBar view, ZRemoteInit ri) {
        if (view != null && ri != null) {
            int count = ri.zNewMessageCount();
            view.zSetMessageCount(count);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ZLog.info(data);
        // When request 112 returns ZFINISH_OPEN_XREADER_CHANNEL, the result is passed on to this
        // screen's caller and this screen finishes too. A successful channel open therefore closes
        // both screens.
        if (112 == requestCode) {
            if (ZActivityMessage_z6.ZFINISH_OPEN_XREADER_CHANNEL == resultCode) {
                setResult(resultCode, data);
                finish();
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Any other request code is treated as a payment result. A pay_result extra equal to
            // "success" reports success, and any other value, including a missing extra, reports
            // cancellation; the list is then refreshed. A null intent reports nothing.
            if( data != null ){
                String str = data.getStringExtra("pay_result");
                ZLog.info(str);
                ZProxy proxy = ZProxyActivity.zGet();
                if (proxy == null) {
                    return;
                }
                ZRemoteInit ri = proxy.zLookup(ZRemoteInit.class);
                if (ri == null) {
                    return;
                }

                if( "success".equals(str)){
                    ri.zPaySucces();
                }else {
                    ri.zPayCannel();
                }
                zOnUpdateUI();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Renders one row per OrderInfo in mItems, which zOnUpdateUI replaces.
     */
    class ZListAppsAdapter extends BaseAdapter {

        private ZPay_V3.OrderInfo[] mItems = null;

        private ZPay_V3.MMInfo mMM = null;
        /**
         * Created the first time zSetMM gets billing info, then reused for every SMS order.
         */
        Purchase mSMSPurchase = null;

        /**
         * Stores the latest billing info on every call. The Purchase SDK is set up only on the
         * first call that has non-null info. Exceptions from setup are printed and swallowed.
         */
        public void zSetMM(ZPay_V3.MMInfo mm) {
            mMM = mm;
            // 只能初始化一次.
            try {
                if (mSMSPurchase == null && mMM != null) {
                    mSMSPurchase = Purchase.getInstance();
                    mSMSPurchase.setAppInfo(mMM.appId, mMM.appKey);
                    mSMSPurchase.init(ZActivityProduct.this, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public synchronized int getCount() {
            return mItems == null ? 0 : mItems.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public synchronized View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                view = LayoutInflater.from(ZActivityProduct.this).inflate(R.layout.zview_product_item, null);
            }

            ZPay_V3.OrderInfo pd = mItems[i];
            TextView tv = (TextView)view.findViewById(R.id.name);
            tv.setText(pd.name);
            // money_fen is in hundredths, so 1999 becomes 19.99 and is shown as "￥ 19.99" with two
            // decimals.
            DecimalFormat df = new DecimalFormat("##.00");
            df.setMaximumFractionDigits(2);
            tv = (TextView)view.findViewById(R.id.price);
            tv.setText("￥ " + df.format(pd.money_fen / 100.0));
            tv = (TextView)view.findViewById(R.id.desc1);
            tv.setText(pd.desc1);
            tv = (TextView)view.findViewById(R.id.desc2);
            tv.setText(pd.desc2);
            ImageButton ib = (ImageButton)view.findViewById(R.id.buttonbuy);
            ZBuyClick bc = new ZBuyClick(pd);
            // Each button is hidden and unhooked before it may be shown again. Recycled rows would
            // otherwise keep the last product's button state.
            ib.setVisibility(View.GONE);
            ib.setOnClickListener(null);
            // The plugin button appears only when the product has a non-empty tn, which is the
            // value passed to the payment plugin.
            if (pd.tn != null && pd.tn.length() > 0) {
                ib.setVisibility(View.VISIBLE);
                ib.setOnClickListener(bc);
            }

            ib = (ImageButton)view.findViewById(R.id.buttonbuy_mm);
            ib.setVisibility(View.GONE);
            ib.setOnClickListener(null);
            // The SMS button needs billing info both on the adapter and on this product.
            if (mMM != null && pd.mMM != null) {
                ib.setVisibility(View.VISIBLE);
                ib.setOnClickListener(bc);
            }

            return view;
        }

        /**
         * One instance serves both buttons of a row and picks the payment by view id. Exceptions
         * from either path are printed and swallowed.
         */
        class ZBuyClick implements View.OnClickListener {

            final ZPay_V3.OrderInfo mProductInfo;

            public ZBuyClick(ZPay_V3.OrderInfo pi) {
                mProductInfo = pi;
            }

            @Override
            public void onClick(View view) {
                if (view != null) {
                    try {
                        if (R.id.buttonbuy == view.getId()) {
                            zOnClickYinLian();
                        } else if (R.id.buttonbuy_mm == view.getId()) {
                            zOnClickMM();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void zOnClickYinLian() {

                // Starts the payment plugin with the product's tn, then calls zPayStart so
                // ZRemoteInit knows which product is being paid.
                UPPayAssistEx.startPayByJAR(
                        ZActivityProduct.this,
                        PayActivity.class,
                        null,
                        null,
                        mProductInfo.tn,
                        "00"
                );
                ZProxy proxy = ZProxyActivity.zGet();
                if (proxy != null) {
                    ZRemoteInit ri = proxy.zLookup(ZRemoteInit.class);
                    if (ri != null) {
                        ri.zPayStart(mProductInfo);
                    }
                }
            }

            private final OnPurchaseListener mMMListener = new OnPurchaseListener() {

                @Override
                public void onAfterApply() {

                }

                @Override
                public void onAfterDownload() {

                }

                @Override
                public void onBeforeApply() {

                }

                @Override
                public void onBeforeDownload() {

                }

                // Only onBillingFinish does anything. The other callbacks are empty.
                @Override
                public void onBillingFinish(int code, HashMap arg1) {

                    try {
                        zOnBySS(code, arg1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                private void zOnBySS(int code, HashMap arg1) {

                    ZLog.info("billing finish, status code = " + code);
                    String result = "订购结果：订购成功";
                    // Codes 102 and 104 take the success path. Any other code only logs the SDK's
                    // reason text for it.
                    switch (code) {
                        case 102:
                        case 104:
                            // With a null result map nothing is reported to ZRemoteInit.
                            if (arg1 != null) {
                                String paycode = (String) arg1.get("Paycode");
                                if (paycode != null && paycode.trim().length() != 0) {
                                    result += ",Paycode:" + paycode;
                                }

                                String tradeID = (String) arg1.get("TradeID");
                                if (tradeID != null && tradeID.trim().length() != 0) {
                                    result += ",tradeid:" + tradeID;
                                }

                                String netType = (String) arg1.get("OrderId");
                                if (netType != null && netType.trim().length() != 0) {
                                    result += ",NetType:" + netType;
                                }
                                // 到这里就算交易成功.
                                ZProxy proxy = ZProxyActivity.zGet();
                                ZRemoteInit ri = proxy.zLookup(ZRemoteInit.class);
                                // Joins trade id, the product's exdata, paycode and the OrderId
                                // value (held in netType) with '#'. "T1", "E", "P", "O" give
                                // "T1#E#P#O", and a missing value appears as "null". The string
                                // becomes the first field of a copied OrderInfo, which is passed
                                // with the same string to zPaySuccesByMM.
                                String info = tradeID + "#" + mProductInfo.mMM.exdata + "#" + paycode + "#" + netType;
                                ZPay_V3.OrderInfo oi = new ZPay_V3.OrderInfo(info, null, mProductInfo.productId, mProductInfo.money_fen, mProductInfo.name, mProductInfo.desc1, mProductInfo.desc2, mProductInfo.mMM);
                                ri.zPaySuccesByMM(oi, info);
                            }
                            break;

                        default:
                            result = "订购结果：" + Purchase.getReason(code);
                            break;
                    }
                    System.out.println(result);
                    ZLog.info(result);
                }

                @Override
                public void onInitFinish(int paramInt) {

                }

                @Override
                public void onQueryFinish(int arg0, HashMap arg1) {

                }

                @Override
                public void onUnsubscribeFinish(int arg0) {

                }
            };

            /**
             * Orders quantity 1 of the product's paycode with its exdata. The outcome arrives in
             * mMMListener.
             */
            private void zOnClickMM() {
                if (mMM != null) {
                    mSMSPurchase.order(ZActivityProduct.this, mProductInfo.mMM.paycode, 1, mProductInfo.mMM.exdata, true, mMMListener);
                }
            }
        }
    }
}
