package com.evsalio.activity.z6;

import android.os.Bundle;

import com.evsalio.activity.b.R;
import com.evsalio.zview.ZActivity;

/**
 * The settings screen, opened by the bar's set button.
 */
public class ZActivitySettings_z6 extends ZActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zui_settings);
	}
}
