/*
 * Robolectric tests of the launcher's main menu: the start logo, the no-network and no-card
 * dialogs, the logo that follows orientation, back handling, and how ZUISystem swaps its panels as
 * the ZRemoteInit state changes. start() builds ZActivityMainMenu_z6 and pumps the looper until
 * the menu view exists; dialog() and text() read the showing dialog and its texts. Each test
 * begins with a mounted card, and stop() closes the shared ZProxyActivity proxy so the next test
 * starts a first run with fresh modules.
 */
package com.evsalio.activity.z6;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalio.activity.b.R;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.common.module.ZRemoteInit.ZModuleInitState;
import com.evsalio.foreground.ZUISystem;
import com.zrmi.ZProxy;
import com.zrmi.android.ZProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ZMainMenuTest {

	@Before
	public void card() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		ZProxyActivity.zClose();
	}

	/**
	 * Runs what the main looper has queued, then sleeps so background threads can post more;
	 * idle(0) is a single pass.
	 */
	public static void idle(long ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(ms);
	}

	/** Starts the launcher and waits for the main menu. */
	public static ActivityController<ZActivityMainMenu_z6> start() throws InterruptedException {
		ActivityController<ZActivityMainMenu_z6> c = Robolectric.buildActivity(ZActivityMainMenu_z6.class).setup();
		// Up to 250 rounds of 20 ms, until the menu layout has been inflated.
		for (int i = 0; i < 250 && c.get().findViewById(R.id.minit_main_menu) == null; ++i) {
			idle(20);
		}
		return c;
	}

	/** The ZDialog showing, or null. */
	public static Dialog dialog() {
		// The latest dialog may already be dismissed, so only a showing one counts.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public static String text(Object v, int id) {
		// v must be an Activity or a Dialog; anything else fails the cast.
		View root = v instanceof Activity ? ((Activity)v).getWindow().getDecorView() : ((Dialog)v).getWindow().getDecorView();
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	private static int logo(Activity a) {
		return a.findViewById(R.id.minit_image_log).getVisibility();
	}

	@Test
	public void startLogoNetworkDialogAndLaterStarts() throws Exception {
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network info is how the device reads as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<ZActivityMainMenu_z6> c = start();
		assertEquals(View.VISIBLE, logo(c.get()));
		assertNull(dialog());
		// Two seconds of looper time end the logo; only then does the no-network dialog come up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, logo(c.get()));
		assertEquals("No network", text(dialog(), R.id.zdialog_title));
		c.destroy();
		// a later start skips the logo; the dialog returns while its flag is set; "no" clears it
		c = start();
		assertEquals(View.GONE, logo(c.get()));
		// "No" on the dialog clears the flag, so the next start shows no dialog.
		dialog().findViewById(R.id.zdialog_button_negative).performClick();
		c.destroy();
		c = start();
		assertNull(dialog());
		// once the app stopped, the next start is a first run again; "yes" opens the wireless settings
		ZActivityMainMenu_z6.zStopApp(c.get());
		assertTrue(c.get().isFinishing());
		// Stopping the app closes the shared proxy, which is why the next start counts as a first
		// run and shows the logo again.
		assertNull(ZProxyActivity.zGet());
		c = start();
		assertEquals(View.VISIBLE, logo(c.get()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		dialog().findViewById(R.id.zdialog_button_positive).performClick();
		assertNull(dialog());
		// "Yes" dismisses the dialog and launches the wireless settings action.
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(c.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void noCardDialogStopsAppAndDownloadPanelShows() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityController<ZActivityMainMenu_z6> c = start();
		ZRemoteInit ri = ZProxyActivity.zGet().zLookup(ZRemoteInit.class);
		// Waits until init gives up on the missing card and moves to resource download.
		for (int i = 0; i < 250 && ri.zGetState() != ZModuleInitState.ZMIS_RESOURCE_DOWNLOAD; ++i) {
			idle(20);
		}
		// One more pass, so the state change reaches the views before they are checked.
		idle(0);
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.zres_download).getVisibility());
		assertEquals(View.GONE, c.get().findViewById(R.id.minit_main_menu).getVisibility());
		assertEquals("No storage card", text(dialog(), R.id.zdialog_title));
		// "No" on the no-card dialog finishes the screen and closes the shared proxy.
		dialog().findViewById(R.id.zdialog_button_negative).performClick();
		assertTrue(c.get().isFinishing());
		assertNull(ZProxyActivity.zGet());
	}

	@Test
	public void orientationSwapsLogoAndBackLeaves() throws Exception {
		ActivityController<ZActivityMainMenu_z6> c = start();
		ImageView log = (ImageView)c.get().findViewById(R.id.minit_image_log);
		// Copies the configuration, so the activity's own one is never mutated.
		Configuration cf = new Configuration(c.get().getResources().getConfiguration());
		cf.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(cf);
		// The drawable's resource id tells which logo was loaded after the change.
		assertEquals(R.drawable.ic_log_main_land, shadowOf(log.getDrawable()).getCreatedFromResId());
		cf = new Configuration(cf);
		cf.orientation = Configuration.ORIENTATION_PORTRAIT;
		c.configurationChange(cf);
		assertEquals(R.drawable.ic_log_main, shadowOf(log.getDrawable()).getCreatedFromResId());
		ZRemoteInit ri = ZProxyActivity.zGet().zLookup(ZRemoteInit.class);
		// Waits out decompression, since back is consumed in that state and would not finish the
		// screen.
		for (int i = 0; i < 250 && ri.zGetState() == ZModuleInitState.ZMIS_RESOURCE_DECOMPRESS; ++i) {
			idle(20);
		}
		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void initStatesSwapPanelsAndDecompressConsumesBack() throws Exception {
		final ZModuleInitState[] state = {null};
		ZProxy proxy = new ZProxy();
		// A dynamic ZRemoteInit answers zGetState with state[0] and zNewMessageCount with 2, and
		// every other method with null.
		proxy.zRegister(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ZRemoteInit.class}, new InvocationHandler() {
			@Override
			public Object invoke(Object p, Method m, Object[] a) {
				return m.getName().equals("zGetState") ? state[0] : m.getName().equals("zNewMessageCount") ? (Object)2 : null;
			}
		}));
		// The settings screen only hosts the views that ZUISystem finds by id.
		Activity a = Robolectric.buildActivity(ZActivitySettings_z6.class).setup().get();
		ZUISystem system = new ZUISystem(a, proxy);
		system.zSetState(ZDeclare.ZEnumState.ZSTATE_INIT);
		View menu = a.findViewById(R.id.minit_main_menu);
		View down = a.findViewById(R.id.zres_download);
		state[0] = ZModuleInitState.ZMIS_RESOURCE_DOWNLOAD;
		// Each state change is pushed with zNotifyChanged, and idle(0) lets the panel update run.
		proxy.zNotifyChanged();
		idle(0);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(View.VISIBLE, down.getVisibility());
		state[0] = ZModuleInitState.ZMIS_LOGINING;
		proxy.zNotifyChanged();
		idle(0);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(View.GONE, down.getVisibility());
		assertEquals("New messages: 2", text(a, R.id.zmenu_text_message));
		// While logging in, back is not consumed.
		assertFalse(system.zOnBackPressed());
		state[0] = ZModuleInitState.ZMIS_RESOURCE_DECOMPRESS;
		proxy.zNotifyChanged();
		idle(0);
		// Entering decompression shows the first-install toast; back is then consumed and shows
		// one more toast.
		assertEquals(a.getString(R.string.zfirst_install), ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		assertTrue(system.zOnBackPressed());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		state[0] = ZModuleInitState.ZMIS_DONE;
		// No notify is sent here, so back reads the current state directly: once done, back is no
		// longer consumed.
		assertFalse(system.zOnBackPressed());
		system.zClose();
	}
}
