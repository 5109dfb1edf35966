/*
 * Locates and prepares the app's working folder, named by mRootPath, at the root of external
 * storage, and returns paths beneath it for logs, ads, speech roles, data and resources. Each path
 * getter returns null when storage is not mounted, and some also create their folder.
 * zFileDirXReader sets the folder up in stages: it moves an existing copy up from a subfolder,
 * unpacks a zip found in storage, then unpacks a zip bundled in assets. After each stage it asks
 * zRoleInfo.zListRoles() for a non-null result and stops at the first one. zGetLabel reads a
 * single line from the app's assets.
 */
package com.caldara.terminal.io;

import android.content.Context;
import android.os.Environment;

import com.tts.zRoleInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class zIO {

	private static final String mRootPath = ".xreader";
	
	public static final String zObjectKey = "Xreader-book-XNet-book-ZLocal-82743595";
	public static final String zXReaderDevelopers = "xReaderDevelopers";

	public static final String zXReader_Zh = "X-Reader";
	
	public static class KEYS {
		public static final String sKeyNetIds = "sKeyNetIds";
		public static final String sKeyNetUserName = "sKeyNetUserName";
		
	}
	
	/**
	 * Returns the first line of asset data/zlabel, or "" when the context is null, the file is
	 * empty, or opening or reading fails.
	 */
	public static final String zGetLabel(Context _Context) {
		String LabelString = "";
		if (_Context != null) {
			try {
				InputStream is = _Context.getAssets().open("data/zlabel");
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = br.readLine();
				if (line != null) {
					LabelString += line;
				}
				br.close();
				isr.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				LabelString = "";
			}
		}
		return LabelString;
	}
	
	/**
	 * Returns the external storage root, or null when it is not mounted, so callers must check for
	 * null.
	 */
	public final static File zGetSDFile() {
		File mSdDir = null;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// 其实Environment.getExternalStorageDirectory()是SDCard的根目录
			mSdDir = Environment.getExternalStorageDirectory(); // 外部存储器下的目录
		}
		return mSdDir;
	}

	/**
	 * Gives the log folder path only when the root folder already exists. The log folder itself is
	 * not created here.
	 */
	public static String zGetCrashExceptiionPath() {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// 其实Environment.getExternalStorageDirectory()是SDCard的根目录
			File FSD = Environment.getExternalStorageDirectory(); // 外部存储器下的目录
			if (FSD != null) {
				if (new File(FSD.getPath() + "/" + mRootPath).exists()) {
					return FSD.getPath() + "/" + mRootPath+"/data/log";
				}
			}
		}
		return null;
	}
	
	/**
	 * Resolves pName inside the advertisement folder and returns the File only if it exists as a
	 * regular file. It returns null for a null name, a missing folder, or a directory of that
	 * name.
	 */
	public static File zGetPathAdvertisement(String pName) {
		String pp = zIO.zGetPathAdvertisement();
		if (pp != null && pName != null) {
			File rr = new File(pp + "/" + pName);
			if (rr.exists() && rr.isFile()) {
				return rr;
			}
		}
		return null;
	}
	
	/**
	 * Creates data/adv on demand, but only once the root folder already exists. Unlike
	 * zGetPathData, it never creates the root itself.
	 */
	public static String zGetPathAdvertisement() {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// 其实Environment.getExternalStorageDirectory()是SDCard的根目录
			File FSD = Environment.getExternalStorageDirectory(); // 外部存储器下的目录
			if (FSD != null) {
				if (new File(FSD.getPath() + "/" + mRootPath).exists()) {
					File ret = new File(FSD.getPath() + "/" + mRootPath+"/data/adv");
					if (!ret.exists())
						ret.mkdirs();
					if (ret.exists() && ret.getPath() != null) {
						return ret.getPath();
					}
				}
			}
		}
		return null;
	}

	// 朗读角色目录
	public static String zGetPathRole() {
		// The speech role path is returned without checking or creating the tts folder; only the
		// root folder must exist.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// 其实Environment.getExternalStorageDirectory()是SDCard的根目录
			File FSD = Environment.getExternalStorageDirectory(); // 外部存储器下的目录
			if (FSD != null) {
				if (new File(FSD.getPath() + "/" + mRootPath).exists()) {
					return FSD.getPath() + "/" + mRootPath + "/tts";
				}
			}
		}
		return null;
	}

	// 读书数据工作目录
	public static File zGetPathData() {
		// mkdirs also creates the root folder when it is missing, so this call can bring the whole
		// working tree into existence. It returns null if the folder still does not exist
		// afterwards.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// 其实Environment.getExternalStorageDirectory()是SDCard的根目录
			File FSD = Environment.getExternalStorageDirectory(); // 外部存储器下的目录
			if (FSD != null) {
				File ret = new File(FSD.getPath() + "/" + mRootPath + "/data");
				if (!ret.exists()) {
					ret.mkdirs();
				}
				if (ret.exists() && ret.getPath() != null) {
					return ret;
				}
			}
		}
		return null;
	}
	
	public static File zGetPathDataResource(){
		
		// Works like zGetPathData but for data/res, again creating any missing parents.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// 其实Environment.getExternalStorageDirectory()是SDCard的根目录
			File FSD = Environment.getExternalStorageDirectory(); // 外部存储器下的目录
			if (FSD != null) {
				File ret = new File(FSD.getPath() + "/" + mRootPath + "/data/res");
				if (!ret.exists()) {
					ret.mkdirs();
				}
				if (ret.exists() && ret.getPath() != null) {
					return ret;
				}
			}
		}
		
		return null;
	}

	public static class zListArray<T> {
		/**
		 * Copies min(list size, array length) items into ContainArray and returns that same array.
		 * For example, 5 items into a 3-slot array copies the first 3, while 2 items into a 4-slot
		 * array leaves slots 2 and 3 as they were. Either input being null gives null.
		 */
		public T[] zList2Array(ArrayList<T> _List, T[] ContainArray) {
			if (_List == null || ContainArray == null)
				return null;
			int minSize = _List.size() > ContainArray.length ? ContainArray.length
					: _List.size();
			for (int i = 0; i < minSize; i++) {
				ContainArray[i] = _List.get(i);
			}
			return ContainArray;
		}
	}

	/**
	 * Returns true as soon as zRoleInfo.zListRoles() is non-null, checking before any work and
	 * again after each setup stage. Returns false if storage is unmounted, the root is
	 * unavailable, or every stage leaves the result null.
	 */
	public static boolean zFileDirXReader(Context context) {
		// 工作目录
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return false;
		}
		// 其实Environment.getExternalStorageDirectory()是SDCard的根目录
		File FSD = Environment.getExternalStorageDirectory(); // 外部存储器下的目录
		if (FSD == null) {
			return false;
		}
		if (FSD.getPath() == null) {
			return false;
		}
		String CheckFSD = FSD.getPath() + "/" + mRootPath;
		if (zRoleInfo.zListRoles() != null) {
			return true;
		}
		// One listing of the storage root is reused by both the folder search and the zip search
		// below.
		File ListFSD[] = FSD.listFiles();
		if (ListFSD == null) {
			return false;
		}
		// 查询是否存在旧格式
		for (File file : ListFSD) {
			// Only the first subfolder that holds a directory named mRootPath is moved up to the
			// storage root. The role check that follows decides whether this stage succeeded.
			if (file.isDirectory()) {
				File tFile = new File(file.getAbsolutePath() + "/" + mRootPath);
				if (tFile.isDirectory()) {
					tFile.renameTo(new File(CheckFSD));
					break;
				}
			}
		}
		// 再次查询是否存在工作目录
		if (zRoleInfo.zListRoles() != null) {
			return true;
		}
		// 查找压缩包，解压
		String zipPath = null;
		// Picks the first zip in the root whose entries include a directory entry under mRootPath
		// + "/". Archives without explicit directory entries are not chosen, and zips that cannot
		// be opened are logged and skipped.
		for (File file : ListFSD) {
			if (zipPath != null) {
				break;
			}
			if (file.isFile()) {
				if (!file.getPath().endsWith(".zip")) {
					continue;
				}
				try (ZipFile zipFile = new ZipFile(file)) {
					Enumeration<? extends ZipEntry> entries = zipFile
							.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						if (!entry.isDirectory()) {
							continue;
						}
						if (entry.getName().startsWith(mRootPath + "/")) {
							zipPath = file.getPath();
							break;
						}
					}
				} catch (ZipException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (zipPath != null) { // 存在可解压的Zip包
			// Extracts only file entries whose names start with mRootPath. Each is written
			// relative to the storage root, and parent folders are created as needed.
			try (ZipFile zipFile = new ZipFile(zipPath)) {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				byte[] buffer = new byte[8192];
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if (entry.isDirectory()) {
						continue;
					}
					if (entry.getName().startsWith(mRootPath)) {
						File file = new File(FSD.getPath(), entry.getName());
						// Skips entries whose canonical target would land outside the storage
						// root, such as names containing "../".
						if (!zIsInside(FSD, file)) {
							continue;
						}
						InputStream input = zipFile.getInputStream(entry);

						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}
						try (BufferedOutputStream output = new BufferedOutputStream(
								new FileOutputStream(file))) {
							int length = 0;
							while ((length = input.read(buffer)) != -1) {
								output.write(buffer, 0, length);
							}
						}
						input.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 查询是否存在工作目录
		if (zRoleInfo.zListRoles() != null) {
			return true;
		}
		// Assets 包有压缩包
		if (context != null) {
			// Falls back to the zip bundled in assets. Unlike the stage above, every file entry is
			// extracted regardless of prefix, as long as it stays under the storage root.
			String ZipName = "xreader.zip";
			try (InputStream inputStream = context.getAssets().open(ZipName);
					ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
				ZipEntry zipEntry = null;
				byte[] buffer = new byte[8192];
				while ((zipEntry = zipInputStream.getNextEntry()) != null) {
					if (zipEntry.isDirectory()) {
						continue;
					}

					File file = new File(FSD.getPath(), zipEntry.getName());
					if (!zIsInside(FSD, file)) {
						continue;
					}

					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					try (BufferedOutputStream output = new BufferedOutputStream(
							new FileOutputStream(file))) {
						int length = 0;
						while ((length = zipInputStream.read(buffer)) != -1) {
							output.write(buffer, 0, length);
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (zRoleInfo.zListRoles() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Canonicalises both paths and does a prefix test. The separator appended to base keeps a
	 * sibling like /sdcard2 from matching base /sdcard. Example: base /sdcard with entry ../etc/x
	 * resolves to /etc/x, which is not inside.
	 */
	private static boolean zIsInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

}
