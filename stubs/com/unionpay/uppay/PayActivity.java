// Stands in for the UnionPay SDK's PayActivity: takes no payment and answers pay_result "cancel",
// unless a test has called zSetNextResult("success") for the next payment.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

	private static String sNextResult = "cancel";

	public static synchronized void zSetNextResult(String result) {
		sNextResult = result;
	}

	private static synchronized String zTakeResult() {
		String result = sNextResult;
		sNextResult = "cancel";
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("pay_result", zTakeResult());
		setResult(RESULT_OK, data);
		finish();
	}
}
