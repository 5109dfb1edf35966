// Stands in for the MM billing SDK's Purchase: takes no payment (app info and init are accepted and
// unused); every order is answered, on the main thread, with the not-paid code BILL_NOT_PAID.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Purchase {

	public static final int BILL_NOT_PAID = 401;

	private static final Purchase sInstance = new Purchase();

	public static Purchase getInstance() {
		return sInstance;
	}

	public static String getReason(int code) {
		return code == BILL_NOT_PAID ? "not paid: MM billing is not available" : "billing code " + code;
	}

	public void setAppInfo(String appId, String appKey) {
	}

	public void init(Context context, OnPurchaseListener listener) {
	}

	public void order(Context context, String paycode, int count, String exdata, boolean needInput, final OnPurchaseListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingFinish(BILL_NOT_PAID, null);
			}
		});
	}
}
