/*
 * Tests the book channel manager, the search action and the section reader end to end against a
 * ZBookServer serving a temporary folder of text files. start() writes a fixed tree under books/
 * with chosen modification times and a recommended.list, starts the server on port 0 and publishes
 * the address it reports under the "zserver" system property; stop() undoes both. The test class
 * implements both event interfaces itself: each callback stores its payload in curr or found and
 * appends a tag to ev. await() pumps the Robolectric main looper until that tag shows up and then
 * removes it, so each await needs a fresh event. exchange() sends a raw package through
 * zCommStation and blocks on a latch until its callback reports an error code.
 */
package com.caldara.zpackage.brower;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.caldara.server.ZBookServer;
import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.ZPackage;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.book.zBooksRead_V2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZBookServerJobsTest implements ZChannelManager.ZChannelManagerEvent, ZBooksSearchAction.ZBooksSearchActionEvent {
	/**
	 * A new root per test, so books written here or in a test never leak into the next test's
	 * server.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context ct = RuntimeEnvironment.getApplication();
	/**
	 * Tags of callbacks not yet consumed by await; the same tag can be queued twice, and each
	 * await removes only one of them.
	 */
	private final List<String> ev = new ArrayList<String>();
	/**
	 * The channel from the most recent zOnCurrChannelUpdateComplete; each await("curr") makes it
	 * the newly reported channel.
	 */
	private ZChannelCommon curr;
	private ZChannelItem[] found;
	private ZBookServer server;

	@Before
	public void start() throws Exception {
		// The card must read as mounted before any manager starts touching storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long now = System.currentTimeMillis();
		// The number before each dash becomes a channel id, so this book lives in the channel with
		// ids {1, 2}.
		book("1-Fiction/2-Mystery/Locked Room.txt", "A door.\n\nA key.\nThe end.", now);
		// Noon of the previous local day, so the "yesterday" update query matches it whatever the
		// hour of the run.
		book("1-Fiction/3-Sea/Island.txt", "Waves.", LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		// Five days old: still listed under latest, but outside both the today and the yesterday
		// update queries.
		book("2-Science/Stars.txt", "Light.", now - 5 * 86400000L);
		// A root-level list holding one relative path; the recommend channel then shows Stars with
		// the folder ids {2}.
		book("recommended.list", "2-Science/Stars.txt", now);
		// Port 0 is passed and the real port is read back with zGetPort, so parallel runs do not
		// clash.
		server = new ZBookServer(tmp.getRoot(), 0);
		server.zStart();
		System.setProperty("zserver", "127.0.0.1:" + server.zGetPort());
	}

	@After
	public void stop() {
		// The server stops before the property is cleared, so no client can still read an address
		// that points nowhere.
		server.zStop();
		System.clearProperty("zserver");
	}

	@Test
	public void browsesOpensGoesUpAndResumes() throws Exception {
		// Building a manager starts loading by itself; the first curr event is the root channel.
		ZChannelManager m = new ZChannelManager(ct, this);
		await("curr");
		assertEquals("1-Fiction,2-Science", titles(curr));
		assertArrayEquals(new int[]{2}, curr.zGetChannelItem(1).getIds());
		m.zOpenChannels(curr.zGetChannelItem(0));
		await("curr");
		assertEquals("1-Fiction", curr.zGetTitle());
		// Item ids carry the whole path: 3-Sea under 1-Fiction is {1, 3}, not {3}.
		assertArrayEquals(new int[]{1, 3}, curr.zGetChannelItem(1).getIds());
		m.zOpenChannels(curr.zGetChannelItem(0));
		await("curr");
		// 2-Mystery holds only a book, so it is an end channel, and the book item carries its
		// folder's ids {1, 2}.
		assertTrue(curr.zIsEnd());
		assertEquals("Locked Room", titles(curr));
		assertArrayEquals(new int[]{1, 2}, curr.zGetChannelItem(0).getIds());
		m.zOpenChannelParent();
		await("curr");
		assertArrayEquals(new int[]{1}, curr.zGetIds());
		assertFalse(curr.zIsUpdating());
		// A new manager resumes at the channel last opened, 1-Fiction, and lists its children
		// rather than the root.
		m.zClose();
		m = new ZChannelManager(ct, this);
		await("curr");
		assertEquals("2-Mystery,3-Sea", titles(curr));
		m.zOpenChannelParent();
		await("curr");
		// At the root, going up returns the same channel object at once, with no new event to
		// await.
		assertSame(curr, m.zOpenChannelParent());
		assertArrayEquals(new int[]{0}, curr.zGetIds());
	}

	@Test
	public void latestAndRecommendedSplitIdsAndTitles() throws Exception {
		ZChannelManager m = new ZChannelManager(ct, this);
		// One manager reports both latest and recommend; only latest is awaited, and recommend
		// must already be queued by then.
		await("latest");
		assertTrue(ev.contains("recommend"));
		// Newest first by modification time: today, yesterday, then five days ago.
		assertEquals("Locked Room,Island,Stars", titles(m.zGetChannelLatest()));
		assertArrayEquals(new int[]{1, 3}, m.zGetChannelLatest().zGetChannelItem(1).getIds());
		assertEquals("Stars", titles(m.zGetZChannelRecommend()));
		assertArrayEquals(new int[]{2}, m.zGetZChannelRecommend().zGetChannelItem(0).getIds());
	}

	@Test
	public void versionStaysUntilTheFolderChanges() throws Exception {
		// Each new manager reloads the root; the version stays equal while the books folder is
		// unchanged.
		new ZChannelManager(ct, this);
		await("curr");
		long v = curr.zGetVesion();
		new ZChannelManager(ct, this);
		await("curr");
		assertEquals(v, curr.zGetVesion());
		book("3-Poetry/Odes.txt", "Song.", System.currentTimeMillis());
		new ZChannelManager(ct, this);
		await("curr");
		// Adding a folder changes the version, and the new channel 3-Poetry sorts last by its
		// number.
		assertNotEquals(v, curr.zGetVesion());
		assertEquals("1-Fiction,2-Science,3-Poetry", titles(curr));
	}

	@Test
	public void noServerGivesErrorAndKeepsStoredData() throws Exception {
		new ZChannelManager(ct, this);
		await("curr");
		server.zStop();
		// A raw browse package to the stopped server must come back with a nonzero error.
		assertNotEquals(0, exchange(new ZBooksBrower_V3()));
		ZChannelManager m = new ZChannelManager(ct, this);
		// Fixed pumping instead of await, since the checks below read the manager's lists directly
		// and not a callback.
		settle();
		// All three lists come from what the first manager stored, as the server can no longer
		// answer.
		assertEquals("1-Fiction,2-Science", titles(m.zGetChannelCurr()));
		assertEquals("Locked Room,Island,Stars", titles(m.zGetChannelLatest()));
		assertEquals("Stars", titles(m.zGetZChannelRecommend()));
	}

	@Test
	public void updatesByDayOfCollectedChannelsFromTheStart() throws Exception {
		ZChannelManager m = new ZChannelManager(ct, this);
		m.zSetBookUpdateType(1);
		settle();
		// With nothing collected, the request is answered without a server call: not updating and
		// no update event.
		assertFalse("empty collection: answered here", m.zGetBooksUpdate().zIsUpdating());
		assertFalse(ev.contains("update"));
		// Collects the channels {1, 2} and {1, 3} under the key the manager reads for update type
		// 1.
		zObject2.zSave("ZChannelCollection", new ZChannelItem[]{new ZChannelItem(new int[]{1, 2}, "2-Mystery", ""),
				new ZChannelItem(new int[]{1, 3}, "3-Sea", "")}, ZChannelManager.DPACKAGE);
		m.zSetBookUpdateType(1);
		await("update");
		assertEquals("Updated today", m.zGetBooksUpdate().zGetTitle());
		assertEquals("Locked Room", titles(m.zGetBooksUpdate()));
		// The introduction is the text before the first blank line, CRLF, then the ids as two
		// digits and the title without its number: {1, 2} and 2-Mystery give 【01-02】Mystery.
		assertEquals("A door.\r\n【01-02】Mystery", m.zGetBooksUpdate().zGetChannelItem(0).getIntroduction());
		// Type 2 asks for yesterday, which matches only Island.
		m.zSetBookUpdateType(2);
		await("update");
		assertEquals("Updated yesterday", m.zGetBooksUpdate().zGetTitle());
		assertEquals("Island", titles(m.zGetBooksUpdate()));
	}

	@Test
	public void searchLimitsRefusesSecondAndDropsOnClose() throws Exception {
		ZBooksSearchAction a = new ZBooksSearchAction(ct);
		a.zSetZBooksSearchActionEvent(this);
		// The second argument caps the result count; a search is accepted only while none is
		// running.
		assertTrue(a.zSearch("S", 1));
		assertFalse(a.zSearch("room", 5));
		await("search");
		// The cap of 1 holds even though more than one book may match "S".
		assertEquals(1, found.length);
		// Matching ignores case, since "room" finds "Locked Room".
		a.zSearch("room", 5);
		await("search");
		assertEquals("Locked Room", found[0].getTitle());
		assertArrayEquals(new int[]{1, 2}, found[0].getIds());
		a.zSearch("zzz", 5);
		await("search");
		// No match yields an empty array, not null.
		assertEquals(0, found.length);
		a.zSearch("room", 5);
		// Closing with a search in flight drops its result: no search event is delivered.
		a.zClose();
		settle();
		assertFalse(ev.contains("search"));
	}

	@Test
	public void readsSectionsAndReportsMissingBookOrSection() throws Exception {
		// Ids {1, 2} become "1-2" and then "/1/2"; the book is then named without its .txt
		// extension.
		String path = ZChannelManager.zStringIds2Path(ZChannelManager.zIds2String(new int[]{1, 2})) + "/";
		zBooksRead_V2 p = read(path + "Locked Room", 1);
		assertNull(p.zClientGetErrInfo());
		assertEquals(3, p.zClientGetTotalCount());
		// Section 1 is the block after the blank line, returned one line per string.
		assertArrayEquals(new String[]{"A key.", "The end."}, p.zClientGetSection(1));
		assertNotEquals(0, p.zClientGetVersion());
		// Section 3 lies past the total of 3, so the package carries zErr_NOSECTION, while the
		// exchange itself still succeeds.
		assertEquals(zBooksRead_V2.zErr_NOSECTION, read(path + "Locked Room", 3).zClientGetErrInfo());
		assertEquals(zBooksRead_V2.zERR_NOFILE, read(path + "Nope", 0).zClientGetErrInfo());
	}

	@Test
	public void idsAndPathsConvert() {
		assertEquals("0-3-12", ZChannelManager.zIds2String(new int[]{0, 3, 12}));
		assertEquals("/3/12", ZChannelManager.zStringIds2Path("3-12"));
		assertEquals("/", ZChannelManager.zStringIds2Path("0"));
		assertArrayEquals(new int[]{3, 12}, ZChannelManager.zPath2Ids("/books/3-abc/12-def"));
		assertArrayEquals(new int[]{0}, ZChannelManager.zPath2Ids("/books"));
		assertArrayEquals(new int[]{3, 12}, ZChannelManager.zStringIds2Ids("3-12"));
		assertEquals(7, ZChannelManager.zGetIndexOfPath("7-Title"));
	}

	private zBooksRead_V2 read(String path, int start) throws Exception {
		zBooksRead_V2 p = new zBooksRead_V2();
		p.zClientSetRequest(path, 0, start, 10, 0, 0, 0, 0);
		// The exchange must succeed; read errors arrive only in the package's own error info.
		assertEquals(0, exchange(p));
		return p;
	}

	private int exchange(ZPackage p) throws Exception {
		// The array and the latch let the anonymous callback hand back a value; -1 marks "no
		// callback yet".
		final int[] err = {-1};
		final CountDownLatch done = new CountDownLatch(1);
		zCommStation st = new zCommStation(ct, p) {
			@Override
			protected void OnCallBack(int id, int e) {
				err[0] = e;
				done.countDown();
			}
		};
		// A zero return means the package was not sent, so there would be no callback to wait for.
		assertNotEquals(0, st.zSendPackage());
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return err[0];
	}

	private void book(String name, String text, long time) throws Exception {
		File f = new File(tmp.getRoot(), "books/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		// Set after the write, because writing the file updates its modification time.
		f.setLastModified(time);
	}

	/**
	 * Joins item titles with commas and no leading comma, for example "1-Fiction,2-Science".
	 */
	private static String titles(ZAbsChannel c) {
		StringBuilder b = new StringBuilder();
		for (ZChannelItem it : c.zGetChannelItems())
			b.append(b.length() > 0 ? "," : "").append(it.getTitle());
		return b.toString();
	}

	/** Runs the main looper until the event came, then forgets it. */
	private void await(String e) throws Exception {
		// At most 250 rounds of 20 ms, about five seconds; the sleep lets the server and worker
		// threads post their results.
		for (int i = 0; i < 250 && !ev.contains(e); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(e, ev.contains(e));
		ev.remove(e);
	}

	private void settle() throws Exception {
		// 25 rounds, about half a second, with no condition; used where no event is guaranteed.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Each callback stores its payload before queuing its tag, so await never sees a tag before
	 * the data.
	 */
	public void zOnCurrChannelUpdateComplete(ZChannelCommon c) {
		curr = c;
		ev.add("curr");
	}

	public void zOnBooksUpdateComplete() {
		ev.add("update");
	}

	public void zOnLatestUpdateComplete() {
		ev.add("latest");
	}

	public void zOnRecommendUpdateComplete() {
		ev.add("recommend");
	}

	/**
	 * A closed search action never reaches this callback, which
	 * searchLimitsRefusesSecondAndDropsOnClose relies on.
	 */
	public void zOnBooksSearcEnd(String key, ZChannelItem[] items) {
		found = items;
		ev.add("search");
	}
}
