/*
 * Collects the storage roots the local browser may show, once, in the constructor, and answers
 * whether a directory sits at or just above a root. Roots come from /proc/mounts: mount points of
 * /dev devices whose later fields contain fuse or fat. Each is kept if it is a readable directory
 * with at least one entry accepted by ZUIModuleExSubLocalBrower.mFileFilter. The external storage
 * directory is added when not already present, and on any exception it becomes the only root.
 */
package com.evsalio.foreground.localbrower;

import android.os.Environment;

import com.zlog.ZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ZRootDisk { 
	File[] mListFiles = null;
	public ZRootDisk(){
		mListFiles = zGetAllSdDir();
	}
	
	/**
	 * Returns a new list on each call, empty rather than null when no roots exist.
	 */
	public List<File> zGetRoot(){
		List<File>  r = new ArrayList<File>();
		if(mListFiles != null){
			for(File f:mListFiles){
				r.add(f);
			}
			return r;			
		}
		return r;
	}
	
	/**
	 * False when f is the parent of any root, or when f or the roots are null; with root
	 * /mnt/sdcard, f=/mnt gives false and f=/mnt/sdcard/books gives true.
	 */
	public boolean zCanOpenParent(File f){
		if(f != null && mListFiles != null){
			for(File pf:mListFiles){
				if(f.equals(pf.getParentFile())){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Matches a root by equals or by absolute path; a null f also answers true.
	 */
	public boolean zIsRootWhenOpenParent(File f){
		List<File>  r = zGetRoot();
		if(r != null && f != null){
			for(File pf:r){
				if(pf.equals(f) || pf.getAbsolutePath().equals(f.getAbsolutePath())){
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	private final static String PATH = "/proc/mounts";
	
	private static String[] zGetDiskPathsFromMounts() throws IOException{
		FileReader fr = new FileReader(PATH);
		BufferedReader br = new BufferedReader(fr);
		String  line = null;
		List<String> r = new LinkedList<String>();
		while((line = br.readLine()) != null){
			// Fields are device, mount point, type, options; the line "/dev/block/x /mnt/sdcard
			// vfat rw 0 0" adds /mnt/sdcard because "vfat" contains "fat".
			String[] strs = line.split(" ");
			// 取挂载在 /dev 设备上、类型为 fuse 或 fat 的挂载点
			if(strs != null && strs.length > 2 && strs[0].startsWith("/dev")){
				for(int i = 2; i < strs.length; ++i){
					if(strs[i].contains("fuse") || strs[i].contains("fat")){
						r.add(strs[1]);
						break;
					}
				}
			}
		}
		br.close();
		fr.close();
		// Returns null rather than an empty array when no line matched, which the caller replaces
		// with an empty array.
		return r.size() <= 0 ? null : r.toArray(new String[r.size()]);
	}

	private static File[] zGetSdFilesFromMounts() throws IOException{
		String[] paths = zGetDiskPathsFromMounts();
		if(paths == null || paths.length <= 0){
			paths = new String[0];
		}
		List<File> r = new LinkedList<File>();
		for(String str:paths){
			File f = new File(str);
			if(f.exists() && f.canRead() && f.isDirectory()){
				File[] tfs = f.listFiles(ZUIModuleExSubLocalBrower.mFileFilter);
				if(tfs != null && tfs.length > 0){
					r.add(f);
				}else{
					ZLog.warn("no books in "+f.getAbsolutePath());
				}
			}
		}
		
		File sd = Environment.getExternalStorageDirectory();
		if(sd != null){
			// contains uses File.equals, which compares paths, so the external directory is
			// skipped only when a mount point has the identical path.
			if(!r.contains(sd)){
				if(sd.exists() && sd.canRead() && sd.isDirectory()){
					r.add(sd);
				}
			}
		}
		return r.size() <= 0 ?null : r.toArray(new File[r.size()]);
	} 
	
	private final static File[] zGetAllSdDir(){
		 try{
			 return zGetSdFilesFromMounts();
		 }catch(Exception e){
			 e.printStackTrace();
			 File sd = Environment.getExternalStorageDirectory();
			 if(sd != null){
				 return new File[]{sd};
			 }
		 }
		 return null;
	}

}
