/*
 * Persists subclass objects as encoded files under zIO's data folder. A subclass supplies zName,
 * and optionally a zCreatePackage subfolder, and writes and reads its fields through zSerialize
 * and zDeserialize. zSave serializes into memory and writes the bytes after encoding them with
 * zEncodeKey and zIO.zObjectKey. zLoad reads and decodes them with the same key before
 * deserializing, and zDelete removes the file. All three return after logging when the data folder
 * is unavailable.
 */
package com.caldara.terminal.io;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class zObject {
	private static final String tag = "zObject";

	public static class zEncodeKey {
		private final String mKey;

		public zEncodeKey(String _key) {
			mKey = _key;
		}

		/**
		 * Adds the key bytes to the data in place, cycling through the key. With a 3-byte key k0
		 * k1 k2 and 5 data bytes, the positions get k0 k1 k2 k0 k1. Byte addition wraps modulo
		 * 256, so subtracting the same sequence restores the input. A null or empty key, or empty
		 * data, leaves the bytes unchanged, and the returned array is the argument itself.
		 */
		public byte[] zEncrypt(byte[] _Bytes) {
			if (_Bytes == null)
				return _Bytes;
			if (mKey == null)
				return _Bytes;
			byte[] kb = mKey.getBytes();
			int kt = 0;
			if (kb != null && kb.length > 0 && _Bytes.length > 0) {
				for (int j = 0; j < _Bytes.length; j++) {
					if (kt >= kb.length)
						kt = 0;
					_Bytes[j] += kb[kt++];
				}
			}
			return _Bytes;
		}

		/**
		 * Reverses zEncrypt only with the same key, starting at data offset 0 so the key bytes
		 * line up.
		 */
		public byte[] zDecrypt(byte[] _Bytes) {
			if (_Bytes == null)
				return _Bytes;
			if (mKey == null)
				return _Bytes;
			byte[] kb = mKey.getBytes();
			int kt = 0;
			if (kb != null && kb.length > 0 && _Bytes.length > 0) {
				for (int j = 0; j < _Bytes.length; j++) {
					if (kt >= kb.length)
						kt = 0;
					_Bytes[j] -= kb[kt++];
				}
			}
			return _Bytes;
		}
	}

	/**
	 * Encodes the buffer in place before writing, so the caller's array is changed. Write errors
	 * are only logged.
	 */
	public static void zSaveFile(File _file, byte[] _outputBytes) {
		if (_file == null || _file.getPath() == null || _outputBytes == null)
			return;
		FileOutputStream fileOutputStream = null;
		try {
			// 获取文件输出流对象，用来向指定文件中写入数据
			fileOutputStream = new FileOutputStream(_file);
			fileOutputStream.write(new zEncodeKey(zIO.zObjectKey)
					.zEncrypt(_outputBytes));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null)
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

	}

	/**
	 * Allocates a buffer of the file's length and expects a single read to fill it. A short read
	 * throws internally and the method returns null, as it does when the file cannot be opened.
	 */
	public static byte[] zReadFile(File _file) {
		if (_file == null || _file.getPath() == null)
			return null;
		FileInputStream fileInputStream = null;

		byte[] inputBytes = new byte[(int) _file.length()];
		byte[] rb = null;
		try {
			// 获取文件输入流对象，用来从指定文件中读取数据
			fileInputStream = new FileInputStream(_file);
			int l = fileInputStream.read(inputBytes);
			if (l != inputBytes.length)
				throw new IOException();
			rb = new zEncodeKey(zIO.zObjectKey).zDecrypt(inputBytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null)
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return rb;
	}

	public void zSave() {
		File path = zIO.zGetPathData();
		if (path == null) {
			Log.e(tag, "zIO.zGetPathData err" + "" + "\n");
			return;
		}
		// The path is data/zName, or data/package/zName when zCreatePackage returns a name. zLoad
		// and zDelete build the same path, so the three must stay in step.
		String subPath = zCreatePackage();
		if (subPath == null) {
			subPath = "/" + zName();
		} else {
			File folder = new File(path.getPath() + "/" + subPath);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			subPath = "/" + subPath + "/" + zName();
		}

		File file = new File(path.getPath() + subPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Serializing to memory first means a failed zSerialize returns before the file's contents
		// are overwritten.
		try {
			zSerialize(dos);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		zSaveFile(file, baos.toByteArray());
		try {
			dos.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void zDelete() {
		File path = zIO.zGetPathData();
		if (path == null) {
			Log.e(tag, "zIO.zGetPathData err" + "" + "\n");
			return;
		}
		String subPath = zCreatePackage();
		if (subPath == null) {
			subPath = "/" + zName();
		} else {
			subPath = "/" + subPath + "/" + zName();
		}
		File file = new File(path.getPath() + subPath);
		if (!file.exists()) {
			return;
		}
		file.delete();
	}

	public void zLoad() {
		File path = zIO.zGetPathData();
		if (path == null) {
			Log.e(tag, "zIO.zGetPathData err" + "" + "\n");
			return;
		}

		String subPath = zCreatePackage();
		if (subPath == null) {
			subPath = "/" + zName();
		} else {
			subPath = "/" + subPath + "/" + zName();
		}

		File file = new File(path.getPath() + subPath);
		if (!file.exists()) {
			return;
		}
		byte[] rb = zReadFile(file);
		if (rb == null)
			return;
		ByteArrayInputStream bais = new ByteArrayInputStream(rb);
		DataInputStream dis = new DataInputStream(bais);
		try {
			zDeserialize(dis);
			dis.close();
			bais.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A file that fails to deserialize is deleted, so later loads find nothing instead of
			// failing again.
			file.delete();
		}
	}

	/**
	 * Null places the file directly in the data folder.
	 */
	protected String zCreatePackage() {
		return null;
	}

	protected abstract String zName();

	protected abstract boolean zSerialize(DataOutputStream s) throws IOException;

	protected abstract boolean zDeserialize(DataInputStream s)
			throws IOException;
}
