package com.evsalio.zview;

import android.app.Activity;

/**
 * The app's base activity.
 */
public class ZActivity extends Activity {
}
