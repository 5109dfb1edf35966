/*
 * Walks through the first start of the launcher and prints the init state, the message and product
 * counts and the visible view tree, asserting nothing.
 */
package com.evsalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsalio.activity.z6.ZActivityMainMenu_z6;
import com.evsalio.common.module.ZRemoteInit;
import com.zrmi.android.ZProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start: the device's part (a mounted card; Robolectric's default network is up), then the launcher
 * against the book server that runs at the address in assets data/zserver, and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ZAppExample {

	@Test
	public void start() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(ZActivityMainMenu_z6.class).setup().get();
		ZRemoteInit init = ZProxyActivity.zGet().zLookup(ZRemoteInit.class);
		// Up to 250 rounds of 20 ms waiting for ZRemoteInit to reach ZMIS_DONE; it goes on even if
		// that never happens.
		for (int i = 0; i < 250 && init.zGetState() != ZRemoteInit.ZModuleInitState.ZMIS_DONE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Advances the looper clock by three seconds so delayed posts, such as hiding the logo,
		// have run before printing.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		System.out.println("state: " + init.zGetState() + ", messages: " + init.zGetUserMessages().length
				+ ", new: " + init.zNewMessageCount() + ", products: " + init.zGetProducts().length);
		zPrint(activity.getWindow().getDecorView(), "");
	}

	private static void zPrint(View view, String indent) {
		// An invisible view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Only views with a positive id get a resource name, since views without an id would make
		// the lookup fail.
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Each level of nesting adds two spaces of indent.
				zPrint(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
