/*
 * Stands in for the book server's side of the book packages (browse, search, updates, reading):
 * every answer is computed from dataFolder/books, whose channel folders are named "N-Title", whose
 * leaf channels hold the books as .txt files (a section a line), and whose recommended.list names
 * the recommended books by their path below books/.
 */
package com.caldara.zpackage.brower;

import com.caldara.server.ZBookServer;
import com.caldara.zpackage.base.ZPackage;
import com.caldara.zpackage.book.zBooksRead_V2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

public final class ZBookHandlers {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int LATEST_COUNT = 5;

	private static final Comparator<File> BY_NUMBER_NAME = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			int c = Integer.compare(zId(a.getName()), zId(b.getName()));
			return c != 0 ? c : a.getName().compareTo(b.getName());
		}
	};

	private static final Comparator<File> BY_NEWEST = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			int c = Long.compare(b.lastModified(), a.lastModified());
			return c != 0 ? c : a.getPath().compareTo(b.getPath());
		}
	};

	static File zBooks(File data) {
		return new File(data, "books");
	}

	static int zId(String name) {
		int p = name.indexOf('-');
		try {
			return p > 0 ? Integer.parseInt(name.substring(0, p)) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The sub channel folders (dirs) or the books of a folder, in order. */
	static List<File> zList(File dir, boolean dirs) {
		List<File> r = new ArrayList<File>();
		File[] fs = dir.listFiles();
		if (fs != null)
			for (File f : fs)
				if (dirs ? f.isDirectory() && zId(f.getName()) >= 0 : f.isFile() && f.getName().endsWith(".txt"))
					r.add(f);
		Collections.sort(r, BY_NUMBER_NAME);
		return r;
	}

	static void zAllBooks(File dir, List<File> out) {
		out.addAll(zList(dir, false));
		for (File d : zList(dir, true))
			zAllBooks(d, out);
	}

	/** "/1/2" (or "/1-Fiction/2-Mystery") gives [1,2]; "/" gives [0]. */
	static int[] zPathIds(String path) {
		List<Integer> l = new ArrayList<Integer>();
		for (String s : path.split("/")) {
			int p = s.indexOf('-');
			try {
				l.add(Integer.parseInt(p > 0 ? s.substring(0, p) : s));
			} catch (NumberFormatException e) {
				// a segment without a number names no channel
			}
		}
		int[] r = new int[l.isEmpty() ? 1 : l.size()];
		for (int i = 0; i < l.size(); i++)
			r[i] = l.get(i);
		return r;
	}

	/** The channel folder of ids, null when there is none; [0] is the root. */
	static File zFolder(File books, int[] ids) {
		File dir = books;
		if (ids == null || (ids.length == 1 && ids[0] == 0))
			return dir;
		for (int id : ids) {
			File next = null;
			for (File d : zList(dir, true))
				if (zId(d.getName()) == id)
					next = d;
			if (next == null)
				return null;
			dir = next;
		}
		return dir;
	}

	static int[] zIdsOf(File books, File dir) {
		List<Integer> l = new ArrayList<Integer>();
		for (File d = dir; d != null && !d.equals(books); d = d.getParentFile())
			l.add(0, zId(d.getName()));
		int[] r = new int[l.isEmpty() ? 1 : l.size()];
		for (int i = 0; i < l.size(); i++)
			r[i] = l.get(i);
		return r;
	}

	static String zIdsString(int[] ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() > 0 ? "-" : "").append(id);
		return b.toString();
	}

	static String zName(File book) {
		String n = book.getName();
		return n.substring(0, n.length() - 4);
	}

	static List<String> zSections(File book) throws IOException {
		List<String> r = new ArrayList<String>();
		for (String l : Files.readAllLines(book.toPath(), UTF8))
			if (l.trim().length() > 0)
				r.add(l.trim());
		return r;
	}

	static String zIntro(File book) throws IOException {
		List<String> s = zSections(book);
		return s.isEmpty() ? "" : s.get(0);
	}

	static String zStamp(File f) {
		return f.getName() + "|" + f.lastModified() + "|" + f.length() + ";";
	}

	/** Never 0: 0 is what a client sends before it has any data. */
	static long zVersion(String s) {
		CRC32 c = new CRC32();
		c.update(s.getBytes(UTF8));
		return c.getValue() + 1;
	}

	/** A list of books as the latest ("/0/0") or recommended ("/0/1") channel: items "ids:title". */
	static ZBooksBrower_V3.SubResponse zBookList(File books, String path, long requestVersion, List<File> list) throws IOException {
		ZBooksBrower_V3.SubResponse s = new ZBooksBrower_V3.SubResponse();
		s.mDirBrowerRequest = path;
		s.mDirBrower = path;
		s.mVersionInfoRequest = requestVersion;
		s.mIsChannelEnd = true;
		StringBuilder v = new StringBuilder();
		for (File f : list) {
			ZBooksBrower_V3.SubResponse.Item it = s.zNewItem();
			it.Name = zIdsString(zIdsOf(books, f.getParentFile())) + ":" + zName(f);
			it.Introduction = zIntro(f);
			s.mItems.add(it);
			v.append(it.Name).append(zStamp(f));
		}
		s.mVersionInfo = zVersion(v.toString());
		return s;
	}

	public static class ZBrowerHandler implements ZBookServer.ZPackageHandler {
		@Override
		public ZPackage zNewPackage() {
			return new ZBooksBrower_V3();
		}

		@Override
		public void zHandle(ZPackage pkg, File dataFolder) throws IOException {
			ZBooksBrower_V3 p = (ZBooksBrower_V3) pkg;
			ZBooksBrower_V3.sRequest r = (ZBooksBrower_V3.sRequest) p.zGetRequestPackage();
			File books = zBooks(dataFolder);
			List<File> all = new ArrayList<File>();
			zAllBooks(books, all);
			Collections.sort(all, BY_NEWEST);
			List<File> recommended = new ArrayList<File>();
			File list = new File(books, "recommended.list");
			if (list.isFile())
				for (String l : Files.readAllLines(list.toPath(), UTF8)) {
					File f = new File(books, l.trim());
					if (f.isFile())
						recommended.add(f);
				}
			p.zServerSetResponse(new ZBooksBrower_V3.SubResponse[]{zChannel(books, r.mDirBrower, r.mVersionInfo),
					zBookList(books, ZBooksBrower_V3.zChannelLatest, r.mVersionChannelLatest, all.subList(0, Math.min(LATEST_COUNT, all.size()))),
					zBookList(books, ZBooksBrower_V3.zChannelRecommend, r.mVersionChannelRecommend, recommended)});
		}

		private static ZBooksBrower_V3.SubResponse zChannel(File books, String path, long requestVersion) throws IOException {
			ZBooksBrower_V3.SubResponse s = new ZBooksBrower_V3.SubResponse();
			s.mDirBrowerRequest = path;
			s.mVersionInfoRequest = requestVersion;
			File dir = zFolder(books, zPathIds(path));
			StringBuilder v = new StringBuilder();
			if (dir == null) {
				s.mDirBrower = path;
				s.mIsChannelEnd = true;
			} else {
				// The folder's path below the data folder, e.g. "/books/1-Fiction/2-Mystery": ZChannelManager
				// takes the ids from the numbered segments and the title from the last one.
				s.mDirBrower = "/books" + dir.getPath().substring(books.getPath().length()).replace(File.separatorChar, '/');
				s.mIsChannelEnd = dir != books && zList(dir, true).isEmpty();
				for (File f : zList(dir, !s.mIsChannelEnd)) {
					ZBooksBrower_V3.SubResponse.Item it = s.zNewItem();
					it.Name = s.mIsChannelEnd ? zName(f) : f.getName();
					it.Introduction = s.mIsChannelEnd ? zIntro(f) : "";
					s.mItems.add(it);
					v.append(s.mIsChannelEnd ? zStamp(f) : f.getName() + ";");
				}
			}
			s.mVersionInfo = zVersion(v.toString());
			return s;
		}
	}

	public static class ZSearchHandler implements ZBookServer.ZPackageHandler {
		@Override
		public ZPackage zNewPackage() {
			return new ZBooksSearch_V1();
		}

		@Override
		public void zHandle(ZPackage pkg, File dataFolder) throws IOException {
			ZBooksSearch_V1 p = (ZBooksSearch_V1) pkg;
			File books = zBooks(dataFolder);
			List<File> all = new ArrayList<File>();
			zAllBooks(books, all);
			String key = p.mZRe.mKeyString.toLowerCase();
			List<ZBooksSearch_V1.ZItem> r = new ArrayList<ZBooksSearch_V1.ZItem>();
			for (File f : all)
				if (r.size() < p.mZRe.mMaxCount && zName(f).toLowerCase().contains(key))
					r.add(new ZBooksSearch_V1.ZItem(zIdsOf(books, f.getParentFile()), zName(f), zIntro(f)));
			p.mZRes.mItems = r.toArray(new ZBooksSearch_V1.ZItem[r.size()]);
		}
	}

	/** The books of the requested channels dated today (type 1) or yesterday (type 3). */
	public static class ZUpdateHandler implements ZBookServer.ZPackageHandler {
		@Override
		public ZPackage zNewPackage() {
			return new ZBooksUpdate_V1();
		}

		@Override
		public void zHandle(ZPackage pkg, File dataFolder) throws IOException {
			ZBooksUpdate_V1 p = (ZBooksUpdate_V1) pkg;
			File books = zBooks(dataFolder);
			LocalDate day = LocalDate.now().minusDays(p.mZReq.mType == ZBooksUpdate_V1.TYPE_YESTERDAY ? 1 : 0);
			Set<File> found = new LinkedHashSet<File>();
			if (p.mZReq.mIdss != null)
				for (int[] ids : p.mZReq.mIdss) {
					File dir = zFolder(books, ids);
					List<File> in = new ArrayList<File>();
					if (dir != null)
						zAllBooks(dir, in);
					for (File f : in)
						if (day.equals(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneId.systemDefault()).toLocalDate()))
							found.add(f);
				}
			List<ZBooksUpdate_V1.ZItem> r = new ArrayList<ZBooksUpdate_V1.ZItem>();
			StringBuilder v = new StringBuilder(day + ";");
			for (File f : found)
				if (r.size() < p.mZReq.mMax_items) {
					r.add(new ZBooksUpdate_V1.ZItem(zIdsOf(books, f.getParentFile()), zName(f), zIntro(f)));
					v.append(zIdsString(zIdsOf(books, f.getParentFile()))).append(zStamp(f));
				}
			p.mZResp.mVersion = zVersion(v.toString());
			p.mZResp.mItems = r.toArray(new ZBooksUpdate_V1.ZItem[r.size()]);
		}
	}

	public static class ZReadHandler implements ZBookServer.ZPackageHandler {
		@Override
		public ZPackage zNewPackage() {
			return new zBooksRead_V2();
		}

		@Override
		public void zHandle(ZPackage pkg, File dataFolder) throws IOException {
			zBooksRead_V2 p = (zBooksRead_V2) pkg;
			// Book path: the book item's channel ids as a path, then its title, e.g. "/1/2/The Locked Room".
			String path = p.zServerGetPath();
			int cut = path.lastIndexOf('/');
			File dir = cut > 0 ? zFolder(zBooks(dataFolder), zPathIds(path.substring(0, cut))) : null;
			File book = dir == null ? null : new File(dir, path.substring(cut + 1) + ".txt");
			int start = p.zServerSectionRequestStart();
			if (book == null || !book.isFile()) {
				p.zServerSetResponse(zBooksRead_V2.zERR_NOFILE, 0, 0, start, null);
				return;
			}
			List<String> all = zSections(book);
			long version = zVersion(all.toString());
			if (start < 0 || start >= all.size()) {
				p.zServerSetResponse(zBooksRead_V2.zErr_NOSECTION, version, all.size(), start, null);
				return;
			}
			int len = p.zServerSectionRequestLen() > 0 ? p.zServerSectionRequestLen() : zBooksRead_V2.zDEFAULT_REQUEST_CNT;
			p.zServerSetResponse(null, version, all.size(), start, new ArrayList<String>(all.subList(start, Math.min(all.size(), start + len))));
		}
	}
}
