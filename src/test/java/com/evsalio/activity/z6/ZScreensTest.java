/*
 * Drives the message and product screens against a ZBookServer over stubs/data and checks both the
 * widgets and what the server prints. setUp() sends System.out into mOut before starting the
 * server, so zWaitOut() can poll the server's output; tearDown() closes the shared proxy, stops
 * the server, clears the "zserver" property and restores stdout. The message tests build
 * ZActivityMessage_z6 on its own, so it creates its own proxy; the product tests first start the
 * launcher so ZActivityProduct finds signed-in products. All waits pump the main looper in 20 ms
 * rounds, at most 250 of them.
 */
package com.evsalio.activity.z6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldara.server.ZBookServer;
import com.evsalio.activity.b.R;
import com.evsalio.common.module.ZRemoteInit;
import com.unionpay.uppay.PayActivity;
import com.zrmi.android.ZProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import mm.purchasesdk.Purchase;

/**
 * The message and product screens, started as the host starts them, against the book server stand-in on stubs/data
 * (two messages, the second naming channel 1-1; a UnionPay product of 1250 fen and an MM product).
 * The server prints what it records; the tests read that.
 */
@RunWith(RobolectricTestRunner.class)
public class ZScreensTest {
	/**
	 * The real stdout, restored last in tearDown.
	 */
	private final PrintStream mStdout = System.out;
	private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
	private ZBookServer mServer;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Autoflush, so each println reaches mOut at once and zWaitOut can see it.
		System.setOut(new PrintStream(mOut, true));
		mServer = new ZBookServer(new File("stubs/data"), 0);
		mServer.zStart();
		System.setProperty("zserver", "127.0.0.1:" + mServer.zGetPort());
	}

	@After
	public void tearDown() {
		ZProxyActivity.zClose();
		mServer.zStop();
		System.clearProperty("zserver");
		System.setOut(mStdout);
	}

	private static void zIdle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	private static ListView zList(Activity a, int id, int count) throws InterruptedException {
		ListView list = (ListView) a.findViewById(id);
		// Waits until the list holds exactly count rows, then asserts it, so a timeout fails with
		// both counts.
		for (int i = 0; i < 250 && list.getCount() != count; i++) {
			zIdle();
		}
		assertEquals(count, list.getCount());
		return list;
	}

	private void zWaitOut(String s) throws InterruptedException {
		// Searches all output captured so far; a phrase printed earlier in the same test still
		// satisfies a later wait.
		for (int i = 0; i < 250 && !mOut.toString().contains(s); i++) {
			zIdle();
		}
		assertTrue(s, mOut.toString().contains(s));
	}

	private static String zText(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void zClick(View v, int id) {
		v.findViewById(id).performClick();
	}

	private static View zDialog() {
		// Takes the latest dialog even if dismissed; fails if none was ever shown.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static ActivityController<ZActivityMessage_z6> zMessages() throws InterruptedException {
		ActivityController<ZActivityMessage_z6> c = Robolectric.buildActivity(ZActivityMessage_z6.class).setup();
		// Waits for the two messages the server holds, so every message test starts with a full
		// list.
		zList(c.get(), R.id.zmessage_list, 2);
		return c;
	}

	@Test
	public void messagesListFollowsChangesWithOwnProxy() throws Exception {
		ActivityController<ZActivityMessage_z6> c = zMessages();
		View screen = c.get().getWindow().getDecorView();
		ListView list = (ListView) screen.findViewById(R.id.zmessage_list);
		// Builds a fresh row view from the adapter rather than reading a laid-out child.
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("From: X-Reader", zText(item, R.id.zmsg_server));
		assertEquals("Welcome to X-Reader. Write to us with the message button.", zText(item, R.id.zmsg_msg));
		// The first message names no channel, so it has no reply button; the second one does.
		assertEquals(View.GONE, item.findViewById(R.id.zmsg_reply).getVisibility());
		zClick(screen, R.id.zmesage_deleteall);
		// "No" on the confirm dialog keeps both messages.
		zClick(zDialog(), R.id.zdialog_button_negative);
		assertEquals(2, list.getCount());
		zClick(screen, R.id.zmesage_deleteall);
		zClick(zDialog(), R.id.zdialog_button_positive);
		// "Yes" empties the list, and the server then prints that the messages were deleted.
		zList(c.get(), R.id.zmessage_list, 0);
		zWaitOut("deleted");
		c.pause().stop().destroy();
		// Destroying the screen closes the proxy it created itself.
		assertNull(ZProxyActivity.zGet());
	}

	@Test
	public void messagesSendErrorsThenSentOrLater() throws Exception {
		ZActivityMessage_z6 a = zMessages().get();
		View screen = a.getWindow().getDecorView();
		TextView msg = (TextView) screen.findViewById(R.id.zmessage_sendmessage);
		TextView receiver = (TextView) screen.findViewById(R.id.zedit_receiver);
		zClick(screen, R.id.zmesage_writemsg);
		// The send form opens with the receiver filled in.
		assertEquals("X-Reader", receiver.getText().toString());
		// Rows of message, receiver and expected dialog text: an empty message fails first, then a
		// receiver with a comma or one made only of spaces.
		String[][] errors = {{"", "X-Reader", a.getString(R.string.zmessage_err_message)},
				{"hi", "abc,name", a.getString(R.string.zmessage_err_receiver)},
				{"hi", "  ", a.getString(R.string.zmessage_err_receiver)}};
		for (String[] e : errors) {
			msg.setText(e[0]);
			receiver.setText(e[1]);
			zClick(screen, R.id.zmessage_button_send);
			assertEquals(e[2], zText(zDialog(), R.id.zdialog_content));
			zClick(zDialog(), R.id.zdialog_button_positive);
		}
		// The message is still "hi" from the last row; with a valid receiver it is sent, and the
		// server prints the recipient and the text.
		receiver.setText("X-Reader");
		zClick(screen, R.id.zmessage_button_send);
		assertEquals(a.getString(R.string.zmessage_notice_sendmsg), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.messageLinearLayout).getVisibility());
		assertEquals("", msg.getText().toString());
		zWaitOut("to X-Reader: hi");
		mServer.zStop();
		zClick(screen, R.id.zmesage_writemsg);
		msg.setText("later");
		zClick(screen, R.id.zmessage_button_send);
		// With the server stopped, the send is kept for later and a different toast says so.
		assertEquals(a.getString(R.string.zmessage_notice_sendmsg_later), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messagesDraftKeptAndExit() throws Exception {
		ActivityController<ZActivityMessage_z6> c = zMessages();
		View screen = c.get().getWindow().getDecorView();
		zClick(screen, R.id.zmesage_writemsg);
		((TextView) screen.findViewById(R.id.zmessage_sendmessage)).setText("draft");
		// Exit hides the form but keeps the typed text.
		zClick(screen, R.id.zmesage_exit);
		assertEquals(View.GONE, screen.findViewById(R.id.messageLinearLayout).getVisibility());
		c.pause().stop().destroy();
		ZActivityMessage_z6 a = zMessages().get();
		screen = a.getWindow().getDecorView();
		// A new screen reopens the form with the draft.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.messageLinearLayout).getVisibility());
		assertEquals("draft", zText(screen, R.id.zmessage_sendmessage));
		zClick(screen, R.id.zmesage_exit);
		// The first exit only closes the form; the second finishes the screen.
		assertFalse(a.isFinishing());
		zClick(screen, R.id.zmesage_exit);
		assertTrue(a.isFinishing());
	}

	@Test
	public void messagesOpenChannelOrToast() throws Exception {
		ZActivityMessage_z6 a = zMessages().get();
		ListView list = (ListView) a.findViewById(R.id.zmessage_list);
		View item = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, item.findViewById(R.id.zmsg_reply).getVisibility());
		// With no card the channel cannot be opened: an error toast shows and the screen stays.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		zClick(item, R.id.zmsg_reply);
		for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
			zIdle();
		}
		assertEquals(a.getString(R.string.zmessage_open_xreader_err), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<Runnable> worker = new ArrayList<Runnable>();
		// AsyncTask work is queued in worker instead of running, which proves the open is handed
		// off the main thread.
		ShadowPausedAsyncTask.overrideExecutor(worker::add);
		zClick(item, R.id.zmsg_reply);
		zIdle();
		assertEquals("the open is handed to a worker, not run on the main thread", 1, worker.size());
		assertFalse(a.isFinishing());
		// Running the queued task on its own thread lets it finish the screen with the
		// open-channel result.
		new Thread(worker.get(0)).start();
		for (int i = 0; i < 250 && !a.isFinishing(); i++) {
			zIdle();
		}
		assertEquals(ZActivityMessage_z6.ZFINISH_OPEN_XREADER_CHANNEL, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	/** Started from the running app: the launcher signed in and has the products. */
	private static ZActivityProduct zProducts() throws InterruptedException {
		// The launcher creates the shared proxy and signs in; the product screen then uses its
		// products.
		Robolectric.buildActivity(ZActivityMainMenu_z6.class).setup();
		ZRemoteInit ri = ZProxyActivity.zGet().zLookup(ZRemoteInit.class);
		for (int i = 0; i < 250 && ri.zGetProducts() == null; i++) {
			zIdle();
		}
		ZActivityProduct a = Robolectric.buildActivity(ZActivityProduct.class).setup().get();
		zList(a, R.id.lists, 2);
		return a;
	}

	/** name|price|desc1|desc2|visibility of the UnionPay and MM buttons (0 shown, 8 gone) */
	private static String zItem(ListView list, int i) {
		View v = list.getAdapter().getView(i, null, list);
		return zText(v, R.id.name) + "|" + zText(v, R.id.price) + "|" + zText(v, R.id.desc1) + "|" + zText(v, R.id.desc2)
				+ "|" + v.findViewById(R.id.buttonbuy).getVisibility() + v.findViewById(R.id.buttonbuy_mm).getVisibility();
	}

	@Test
	public void productsListBarAndChannelFromMessages() throws Exception {
		ZActivityProduct a = zProducts();
		ListView list = (ListView) a.findViewById(R.id.lists);
		// A stored price of 1250 is shown divided by 100 with two decimals: 12.50.
		assertEquals("Month of reading|￥ 12.50|All channels for 30 days|Paid by UnionPay|08", zItem(list, 0));
		assertEquals("Ten chapters|￥ 6.00|Ten chapters of any book|Paid by MM|80", zItem(list, 1));
		View screen = a.getWindow().getDecorView();
		// The bar shows the new message count, 2 from the server.
		assertEquals(a.getString(R.string.zbar_new_msg, 2), zText(screen, R.id.zbasebar_newmsg));
		zClick(screen, R.id.zbasebar_newmsg);
		ShadowActivity.IntentForResult m = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(112, m.requestCode);
		// A message screen that finished with the open-channel result makes the product screen
		// finish with that same result.
		shadowOf(a).receiveResult(m.intent, ZActivityMessage_z6.ZFINISH_OPEN_XREADER_CHANNEL, null);
		assertEquals(ZActivityMessage_z6.ZFINISH_OPEN_XREADER_CHANNEL, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	private static void zPayUnion(ZActivityProduct a, ListView list) {
		// The buy button starts the pay screen for a result; its "tn" extra has to match what the
		// server issued.
		zClick(list.getAdapter().getView(0, null, list), R.id.buttonbuy);
		Intent pay = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("201603120000000001", pay.getStringExtra("tn"));
		PayActivity p = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		// Runs the pay screen with that intent and feeds its result code and intent back to the
		// product screen.
		shadowOf(a).receiveResult(pay, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	@Test
	public void productsPayResults() throws Exception {
		ZActivityProduct a = zProducts();
		ListView list = (ListView) a.findViewById(R.id.lists);
		zPayUnion(a, list);
		// With no result set beforehand, payment ends as cancelled, and the server prints that.
		zWaitOut("pay cancel from");
		// Only the next pay screen ends in success.
		PayActivity.zSetNextResult("success");
		zPayUnion(a, list);
		zWaitOut("pay success from");
		zClick(list.getAdapter().getView(1, null, list), R.id.buttonbuy_mm);
		// The second product's purchase ends unpaid; its reason is printed and no success line
		// appears.
		zWaitOut(Purchase.getReason(Purchase.BILL_NOT_PAID));
		assertFalse(mOut.toString().contains("MM success"));
	}

	@Test
	public void productsWithOwnProxyFinishWhenNoProducts() throws Exception {
		// Stopped first, so no products can load.
		mServer.zStop();
		ActivityController<ZActivityProduct> c = Robolectric.buildActivity(ZActivityProduct.class).setup();
		zIdle();
		// Opened alone with no products, the screen finishes at once and closes the proxy it
		// created.
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertNull(ZProxyActivity.zGet());
	}
}
