/*
 * Robolectric tests of zIO's work-folder setup on external storage, and of object storage through
 * zObject2 and zObject. zIO.zFileDirXReader builds the folder from the assets, from a zip on the
 * card or from an older folder found one level down. zRoleInfo.zListRoles then reads the role
 * folder back to show which source was used.
 */
package com.caldara.terminal.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.tts.zRoleInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class zIOTest {
	private File mCard;
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Each test starts with a mounted card; noCardNoWorkFolder switches it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mCard = Environment.getExternalStorageDirectory();
	}

	/**
	 * Directory entries, with a trailing slash, stay empty. Each file entry holds its own name as
	 * bytes.
	 */
	private void zZip(File zip, String... names) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : names) {
			out.putNextEntry(new ZipEntry(name));
			if (!name.endsWith("/")) {
				out.write(name.getBytes());
			}
			out.closeEntry();
		}
		out.close();
	}

	@Test
	public void emptyCardGetsTheAssetsWorkFolder() {
		// Nothing is set up yet, so the role folder is missing and the list is null.
		assertNull(zRoleInfo.zListRoles());
		assertTrue(zIO.zFileDirXReader(mApp));
		assertArrayEquals(new String[] {"zrole_default"}, zRoleInfo.zListRoles());
		assertEquals("X-Reader", zIO.zGetLabel(mApp));
	}

	@Test
	public void oldFolderOneLevelDownIsMovedToTheRoot() {
		assertTrue(new File(mCard, "old/.xreader/tts/zrole_old").mkdirs());
		assertTrue(zIO.zFileDirXReader(mApp));
		assertTrue(new File(mCard, ".xreader/tts/zrole_old").isDirectory());
		// The old folder is moved, not copied: its old place is gone.
		assertFalse(new File(mCard, "old/.xreader").exists());
	}

	@Test
	public void cardZipIsPreferredAndEntriesOutsideTheCardAreSkipped() throws IOException {
		// The third entry climbs two levels from the card. The last assert checks that nothing
		// landed beside the card's parent directory.
		zZip(new File(mCard, "res.zip"), ".xreader/", ".xreader/tts/zrole_card", ".xreader/../../zslip");
		assertTrue(zIO.zFileDirXReader(mApp));
		// Only the zip's role is listed, so the assets were not used as well.
		assertArrayEquals(new String[] {"zrole_card"}, zRoleInfo.zListRoles());
		assertFalse(new File(mCard.getParentFile(), "zslip").exists());
	}

	@Test
	public void noCardNoWorkFolder() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(zIO.zFileDirXReader(mApp));
		assertNull(zObject2.zLoad("any", null));
	}

	@Test
	public void objectsAreStoredEncryptedAndDeleted() throws IOException {
		zObject2.zSave("name", "the stored text", "pkg");
		assertEquals("the stored text", zObject2.zLoad("name", "pkg"));
		// Without a package, an object is saved and loaded by its class.
		zObject2.zSave(Integer.valueOf(7), null);
		assertEquals(7, zObject2.zLoad(Integer.class, null));
		assertNull(zObject2.zLoad("never", "pkg"));

		byte[] stored = zObject.zReadFile(new File(zIO.zGetPathData(), "pkg/name"));
		byte[] raw = new byte[stored.length];
		System.arraycopy(stored, 0, raw, 0, raw.length);
		new zObject.zEncodeKey(zIO.zObjectKey).zEncrypt(raw);
		// Encrypts a copy of the stored file with zIO.zObjectKey, then checks that decrypting it
		// with another key does not give back the stored bytes.
		assertFalse(java.util.Arrays.equals(stored, new zObject.zEncodeKey("other").zDecrypt(raw)));

		zObject field = new zObject() {
			protected String zName() {
				return "name";
			}

			protected String zCreatePackage() {
				return "pkg";
			}

			protected boolean zSerialize(DataOutputStream s) {
				return true;
			}

			protected boolean zDeserialize(DataInputStream s) {
				return true;
			}
		};
		// Deletes through a zObject that names the same entry and package as the save above.
		field.zDelete();
		assertNull(zObject2.zLoad("name", "pkg"));
	}
}
