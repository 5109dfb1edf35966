/*
 * The view starts at the top list, built from a new ZRootDisk. zOpenDir is the one place that
 * refills mFiles, sets the title and refreshes the adapter, and both clicks and zOnOpenParentDir
 * go through it. The adapter draws straight from mFiles and mDir, so those two must change
 * together.
 */
package com.evsalio.foreground.localbrower;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalio.activity.b.R;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The folder list: at the top the roots of ZRootDisk, in a folder its folders and books (folders
 * first, by name). A folder click opens it.
 */
public class ZUIModuleExSubLocalBrower extends ZUIModuleExSub implements AdapterView.OnItemClickListener {

	/**
	 * Folders always pass. Files pass only when the name ends in .txt in any case; the name is
	 * lowered with Locale.US, so BOOK.TXT matches whatever the device language.
	 */
	public static final FileFilter mFileFilter = new FileFilter() {
		@Override
		public boolean accept(File f) {
			return f.isDirectory() || f.getName().toLowerCase(Locale.US).endsWith(".txt");
		}
	};

	/**
	 * Folders sort before files. Within each group, names compare ignoring case, so folder Zed
	 * comes before a.txt, and A.txt before b.txt.
	 */
	private static final Comparator<File> mOrder = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			if (a.isDirectory() != b.isDirectory()) {
				return a.isDirectory() ? -1 : 1;
			}
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	private ZRootDisk mRootDisk = null;
	/** The open folder; null at the top. */
	private File mDir = null;
	private final List<File> mFiles = new ArrayList<File>();
	private TextView mTitle = null;

	private final BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView)(convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.zview_local_browerlistitem, parent, false));
			File f = mFiles.get(position);
			// Roots show their full path so they can be told apart. Entries inside a folder show
			// just the name.
			view.setText(mDir == null ? f.getAbsolutePath() : f.getName());
			view.setCompoundDrawablesWithIntrinsicBounds(f.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_txt, 0, 0, 0);
			return view;
		}
	};

	public ZUIModuleExSubLocalBrower(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void zOnStart(ZUIModuleEx module) {
		super.zOnStart(module);
		mTitle = (TextView)findViewById(R.id.zlocal_brower_title);
		ListView list = (ListView)findViewById(R.id.zlocal_brower_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		mRootDisk = new ZRootDisk();
		zOpenDir(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = mFiles.get(position);
		// Clicks on books do nothing here.
		if (f.isDirectory()) {
			zOpenDir(f);
		}
	}

	/**
	 * Opens the parent folder, or the top from a root; false when already at the top.
	 */
	public boolean zOnOpenParentDir() {
		if (mDir == null) {
			return false;
		}
		File parent = mDir.getParentFile();
		// Goes to the top when ZRootDisk reports mDir as a root for this step or rejects its
		// parent; otherwise it goes to the parent.
		zOpenDir(mRootDisk.zIsRootWhenOpenParent(mDir) || !mRootDisk.zCanOpenParent(parent) ? null : parent);
		return true;
	}

	private void zOpenDir(File dir) {
		mDir = dir;
		mFiles.clear();
		if (dir == null) {
			mFiles.addAll(mRootDisk.zGetRoot());
			mTitle.setText(R.string.zUILocal_Brower_Tile);
		} else {
			// listFiles gives null when the folder cannot be read. The list is then empty, but the
			// title still shows the path.
			File[] files = dir.listFiles(mFileFilter);
			if (files != null) {
				Arrays.sort(files, mOrder);
				mFiles.addAll(Arrays.asList(files));
			}
			mTitle.setText(dir.getAbsolutePath());
		}
		// Needed after every change to mFiles, so the list does not read stale counts.
		mAdapter.notifyDataSetChanged();
	}
}
