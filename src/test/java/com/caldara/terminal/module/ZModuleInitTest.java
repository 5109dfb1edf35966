/*
 * Each test starts a book server, builds an activity, starts the init module through
 * ZProxyActivity, and idles the main looper until ZRemoteInit reaches a target state. The tests
 * then drive the module through that remote interface: messages, products and pay reports, and
 * channel opening. Teardown closes the proxy before stopping the server and clears the address
 * property.
 */
package com.caldara.terminal.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.caldara.server.ZBookServer;
import com.caldara.zpackage.brower.ZBooksBrower_V3;
import com.caldara.zpackage.brower.ZChannelManager;
import com.caldara.zpackage.login.zLogin;
import com.caldara.zpackage.message.zMessage_V1.zMessage;
import com.caldara.zpackage.payment.ZPay_V3;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.common.module.ZRemoteInit.ZModuleInitState;
import com.tts.zRoleInfo;
import com.zrmi.ZProxy;
import com.zrmi.android.ZProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/**
 * The init module through ZProxyActivity, against the book server stand-in on stubs/data.
 */
@RunWith(RobolectricTestRunner.class)
public class ZModuleInitTest {
	private ZBookServer mServer;
	private Activity mActivity;
	/**
	 * Set by the ready callback, which runs on the main looper.
	 */
	private ZProxy mReady;
	private int mChanges;
	private ZRemoteInit mInit;

	@Before
	public void setUp() {
		// Port 0 lets the server choose its port.
		mServer = zServer(0);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		ZProxyActivity.zClose();
		mServer.zStop();
		System.clearProperty("zserver");
	}

	private static ZBookServer zServer(int port) {
		ZBookServer server = new ZBookServer(new File("stubs/data"), port);
		server.zStart();
		// Built from zGetPort rather than the argument, so the address follows the port the server
		// reports.
		System.setProperty("zserver", "127.0.0.1:" + server.zGetPort());
		return server;
	}

	private static void zIdle() throws InterruptedException {
		// Runs the tasks posted to the main looper, such as proxy notifications and the ready
		// callback, then sleeps so background work can advance.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	private void zStart(String card, ZModuleInitState until) throws InterruptedException {
		// Set before zCreate, so the module sees this card state from its start.
		ShadowEnvironment.setExternalStorageState(card);
		ZProxyActivity.zCreate("ui_main", mActivity, "com.caldara.xreader.b", new ZProxyActivity.ZOnProxyActivityReady() {
			@Override
			public void zOnProxyActivityReady(ZProxy proxy) {
				mReady = proxy;
			}
		});
		ZProxyActivity.zGet().zAddListener(new ZProxy.ZProxyListener() {
			@Override
			public void zOnProxyChanged() {
				mChanges++;
			}
		});
		mInit = ZProxyActivity.zGet().zLookup(ZRemoteInit.class);
		// Waits at most 250 rounds, each at least 20 ms, before leaving it to the assert below.
		for (int i = 0; i < 250 && mInit.zGetState() != until; i++) {
			zIdle();
		}
		// One more round delivers notifications posted when the state was reached.
		zIdle();
		assertEquals(until, mInit.zGetState());
	}

	private zMessage zToMe(String text) {
		// A message from reader1 addressed to the signed-in user, so a send shows up in this
		// user's list.
		return new zMessage(0, "reader1", zLogin.zGetUserName(mActivity), 0, null, text);
	}

	@Test
	public void startUnpacksSignsInAndLoads() throws InterruptedException {
		zStart(Environment.MEDIA_MOUNTED, ZModuleInitState.ZMIS_DONE);
		assertSame(ZProxyActivity.zGet(), mReady);
		assertTrue(mChanges > 0);
		assertNotNull(zRoleInfo.zListRoles());
		assertEquals("reader1", zLogin.zGetUserName(mActivity));
		assertEquals(2, mInit.zGetUserMessages().length);
		assertEquals(2, mInit.zGetProducts().length);
		ZProxyActivity.zClose();
		assertNull(ZProxyActivity.zGet());
	}

	@Test
	public void noCardAsksForDownload() throws InterruptedException {
		// With no card, the module stops at resource download, before signing in or loading
		// messages.
		zStart(Environment.MEDIA_REMOVED, ZModuleInitState.ZMIS_RESOURCE_DOWNLOAD);
		assertNull(zLogin.zGetUserName(mActivity));
		assertNull(mInit.zGetUserMessages());
	}

	@Test
	public void messagesCountSendAndDelete() throws InterruptedException {
		zStart(Environment.MEDIA_MOUNTED, ZModuleInitState.ZMIS_DONE);
		zMessage[] ms = mInit.zGetUserMessages();
		assertNull(ms[0].ids);
		assertArrayEquals(new int[] {1, 1}, ms[1].ids);
		// Both loaded messages count as new until zCleanNewMessage.
		assertEquals(2, mInit.zNewMessageCount());
		mInit.zCleanNewMessage();
		assertEquals(0, mInit.zNewMessageCount());

		assertTrue(mInit.zSendMessageImmediately(zToMe("hi")));
		ms = mInit.zGetUserMessages();
		// The sent message comes back appended as the third and counts as one new message.
		assertEquals(3, ms.length);
		assertEquals("hi", ms[2].message);
		assertEquals("reader1", ms[2].sender);
		assertEquals(1, mInit.zNewMessageCount());

		mInit.zDeleteAllUserMessage();
		assertEquals(0, mInit.zGetUserMessages().length);
		// After deleting all, a send leaves only that message, so the delete reached the server.
		assertTrue(mInit.zSendMessageImmediately(zToMe("again")));
		assertEquals("again", mInit.zGetUserMessages()[0].message);
		assertEquals(1, mInit.zGetUserMessages().length);
	}

	@Test
	public void whileServerDownSendAndDeleteWaitForNextExchange() throws InterruptedException {
		zStart(Environment.MEDIA_MOUNTED, ZModuleInitState.ZMIS_DONE);
		int port = mServer.zGetPort();
		// The port is kept so the restarted server answers at the same address.
		mServer.zStop();
		mInit.zDeleteAllUserMessage();
		// With the server down, the send fails and the list stays empty.
		assertFalse(mInit.zSendMessageImmediately(zToMe("later")));
		assertEquals(0, mInit.zGetUserMessages().length);

		mServer = zServer(port);
		// Once the server is back, the delete and the earlier message go through: the two loaded
		// messages stay gone, and "later" comes before "now".
		assertTrue(mInit.zSendMessageImmediately(zToMe("now")));
		zMessage[] ms = mInit.zGetUserMessages();
		assertEquals(2, ms.length);
		assertEquals("later", ms[0].message);
		assertEquals("now", ms[1].message);
	}

	@Test
	public void productsAndPayReports() throws InterruptedException {
		zStart(Environment.MEDIA_MOUNTED, ZModuleInitState.ZMIS_DONE);
		ZPay_V3.OrderInfo[] ps = mInit.zGetProducts();
		assertEquals("201603120000000001", ps[0].tn);
		assertEquals(1250, ps[0].money_fen);
		// The first product has an order number and price but no mMM data; the second has mMM data
		// and an empty order number.
		assertNull(ps[0].mMM);
		assertEquals("", ps[1].tn);
		assertEquals("30000800000101", ps[1].mMM.paycode);
		assertEquals("300008000001", mInit.zGetMMInfo().appId);

		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Pay reports are read from standard output. Autoflush puts each line in the buffer at
		// once, and the finally block restores the stream.
		System.setOut(new PrintStream(log, true));
		try {
			mInit.zPayStart(ps[0]);
			mInit.zPayCannel();
			mInit.zPaySuccesByMM(ps[1], "t1#xreader-ten#30000800000101#n");
			// Waits until the MM success line is logged and a reload has replaced the product
			// array.
			for (int i = 0; i < 250 && (!log.toString().contains("MM success") || mInit.zGetProducts() == ps); i++) {
				zIdle();
			}
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("pay start from reader1: product 1 "));
		assertTrue(log.toString().contains("pay cancel from reader1: product 1 "));
		assertTrue(log.toString().contains("pay MM success from reader1: product 2 Ten chapters 600 fen, t1#"));
		assertNotSame(ps, mInit.zGetProducts());
	}

	@Test
	public void xreaderChannelOpensInTheNextManager() throws InterruptedException {
		zStart(Environment.MEDIA_MOUNTED, ZModuleInitState.ZMIS_DONE);
		assertTrue(mInit.zOnXReaderChannel(new int[] {1, 1}));
		// The closed manager still fetches and stores the channel on its exchange threads, named by the package.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Joined so the channel is stored before the new manager below reads it.
			if (ZBooksBrower_V3.NAME.equals(t.getName())) {
				t.join();
			}
		}
		ZChannelManager manager = new ZChannelManager(mActivity, null);
		assertArrayEquals(new int[] {1, 1}, manager.zGetChannelCurr().zGetIds());
		manager.zClose();

		// Null ids are refused, and so are any ids once the card is removed.
		assertFalse(mInit.zOnXReaderChannel(null));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(mInit.zOnXReaderChannel(new int[] {2}));
	}
}
