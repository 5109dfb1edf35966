/*
 * Robolectric tests that open the local book browser from the main menu and check what it shows on
 * a mocked external storage card, using the start, text and dialog helpers imported statically
 * from ZMainMenuTest. The setup builds a fixed books folder on that card before each test, and the
 * tests then walk it through the browser's list, bar buttons, tabs and exit dialog. The last test
 * checks ZRootDisk and the browser's file filter directly, without the UI.
 */
package com.evsalio.foreground.localbrower;

import static com.evsalio.activity.z6.ZMainMenuTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.evsalio.activity.b.R;
import com.evsalio.activity.z6.ZActivityMainMenu_z6;
import com.evsalio.activity.z6.ZActivityMessage_z6;
import com.evsalio.activity.z6.ZActivitySettings_z6;
import com.evsalio.common.module.ZRemoteInit;
import com.zrmi.android.ZProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZLocalBrowerTest {

	private File sd;

	@Before
	public void card() throws Exception {
		// Marks the shadow storage as mounted before its directory is read, so the folders created
		// below sit under the path the root list is expected to contain as sd.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		new File(sd, "books/sub").mkdirs();
		// Three files that differ in case and extension, so the listing check in
		// browseAndBackAtEachLevel shows the filter's effect: both .txt spellings appear and c.pdf
		// does not.
		for (String name : new String[]{"books/a.txt", "books/B.TXT", "books/c.pdf"}) {
			new File(sd, name).createNewFile();
		}
	}

	/**
	 * JUnit runs this after every test, including a failing one.
	 */
	@After
	public void stop() {
		ZProxyActivity.zClose();
	}

	/**
	 * The browser's views are then looked up in the same main menu activity, so the activity
	 * returned is the one the click was made on.
	 */
	private static Activity open(ActivityController<ZActivityMainMenu_z6> c) {
		c.get().findViewById(R.id.zmenu_button_local).performClick();
		return c.get();
	}

	/**
	 * Collects the adapter's items in adapter order, each cast to File, so lists can be compared
	 * with equals against expected File objects.
	 */
	private static List<File> items(Activity a) {
		ListView list = (ListView)a.findViewById(R.id.zlocal_brower_list);
		List<File> r = new ArrayList<File>();
		for (int i = 0; i < list.getAdapter().getCount(); ++i) {
			r.add((File)list.getAdapter().getItem(i));
		}
		return r;
	}

	/**
	 * Finds the row by File equality and passes a view freshly built by the adapter for that row,
	 * with the position also used as the row id.
	 */
	private static void click(Activity a, File f) {
		ListView list = (ListView)a.findViewById(R.id.zlocal_brower_list);
		int i = items(a).indexOf(f);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static void bar(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * Walks down root, then sd, then books, and back up one level per back press: books title,
	 * then sd title, then "Local books". Only a back press at the root list opens the Exit dialog,
	 * where negative keeps the browser and positive returns to the main menu layout.
	 */
	@Test
	public void browseAndBackAtEachLevel() throws Exception {
		Activity a = open(start());
		assertTrue(items(a).contains(sd));
		click(a, sd);
		click(a, new File(sd, "books"));
		// The sub folder is listed before the files, and c.pdf is missing.
		assertEquals(Arrays.asList(new File(sd, "books/sub"), new File(sd, "books/a.txt"), new File(sd, "books/B.TXT")), items(a));
		assertEquals(new File(sd, "books").getAbsolutePath(), text(a, R.id.zlocal_brower_title));
		bar(a, R.id.zbasebar_back);
		assertEquals(sd.getAbsolutePath(), text(a, R.id.zlocal_brower_title));
		bar(a, R.id.zbasebar_back);
		assertEquals("Local books", text(a, R.id.zlocal_brower_title));
		assertNull(dialog());
		bar(a, R.id.zbasebar_back);
		assertEquals("Exit", text(dialog(), R.id.zdialog_title));
		dialog().findViewById(R.id.zdialog_button_negative).performClick();
		assertNull(dialog());
		assertNotNull(a.findViewById(R.id.zlocal_brower_list));
		bar(a, R.id.zbasebar_back);
		dialog().findViewById(R.id.zdialog_button_positive).performClick();
		assertNotNull(a.findViewById(R.id.minit_main_menu));
	}

	@Test
	public void tabsKeptAndExitDialogReturns() throws Exception {
		// The same controller is kept so the browser can be reopened in the same activity and
		// shown to have kept its tab.
		ActivityController<ZActivityMainMenu_z6> c = start();
		Activity a = open(c);
		assertEquals(View.GONE, shown(a, R.id.zlocal_brower_tab_history));
		bar(a, R.id.radio_history);
		assertEquals(View.VISIBLE, shown(a, R.id.zlocal_brower_tab_history));
		assertEquals(View.GONE, shown(a, R.id.zlocal_brower_tab_dir));
		// Back from the history tab returns to the folder tab instead of opening the Exit dialog.
		bar(a, R.id.zbasebar_back);
		assertEquals(View.VISIBLE, shown(a, R.id.zlocal_brower_tab_dir));
		bar(a, R.id.radio_history);
		a.onBackPressed();
		dialog().findViewById(R.id.zdialog_button_positive).performClick();
		open(c);
		assertEquals(View.VISIBLE, shown(a, R.id.zlocal_brower_tab_history));
		a.onBackPressed();
		// The activity is destroyed while its Exit dialog is still open; the dialog is expected to
		// be shown again when a new activity opens the browser.
		c.destroy();
		assertNull(dialog());
		open(start());
		assertEquals("Exit", text(dialog(), R.id.zdialog_title));
	}

	@Test
	public void barOpensSettingsAndMessages() throws Exception {
		Activity a = open(start());
		ZRemoteInit ri = ZProxyActivity.zGet().zLookup(ZRemoteInit.class);
		assertEquals(a.getString(R.string.zbar_new_msg, ri.zNewMessageCount()), text(a, R.id.zbasebar_newmsg));
		bar(a, R.id.zbasebar_set);
		Intent set = shadowOf(a).getNextStartedActivity();
		assertEquals(ZActivitySettings_z6.class.getName(), set.getComponent().getClassName());
		// getIntExtra's default 0 makes a missing extra fail this check as well as a wrong mode.
		assertEquals(2, set.getIntExtra("ZMODE_SET", 0));
		bar(a, R.id.zbasebar_newmsg);
		ShadowActivity.IntentForResult msg = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(112, msg.requestCode);
		assertEquals(ZActivityMessage_z6.class.getName(), msg.intent.getComponent().getClassName());
	}

	@Test
	public void rootDiskAndFilter() throws Exception {
		ZRootDisk disk = new ZRootDisk();
		List<File> roots = disk.zGetRoot();
		assertEquals(sd, roots.get(roots.size() - 1));
		// Reads /proc/mounts of the machine running the test, where fields are separated by
		// spaces, so each root except the last must appear there as a whole field.
		String mounts = new String(Files.readAllBytes(Paths.get("/proc/mounts")));
		for (File f : roots.subList(0, roots.size() - 1)) {
			assertTrue(mounts.contains(" " + f.getPath() + " "));
		}
		// Going up from sd or from null is expected to reach the root list, while a folder below
		// sd is not.
		assertTrue(disk.zIsRootWhenOpenParent(sd));
		assertTrue(disk.zIsRootWhenOpenParent(null));
		assertFalse(disk.zIsRootWhenOpenParent(new File(sd, "books")));
		assertFalse(disk.zCanOpenParent(sd.getParentFile()));
		assertTrue(disk.zCanOpenParent(sd));
		assertFalse(disk.zCanOpenParent(null));
		// The filter accepts an upper-case .TXT name and rejects a .pdf one.
		assertTrue(ZUIModuleExSubLocalBrower.mFileFilter.accept(new File(sd, "books/B.TXT")));
		assertFalse(ZUIModuleExSubLocalBrower.mFileFilter.accept(new File(sd, "books/c.pdf")));
	}
}
