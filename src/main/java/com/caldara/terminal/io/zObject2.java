/*
 * Stores one whole Java-serializable object under a name and package, with zSave and zLoad
 * building a short-lived instance for each call. The overridden hooks give the inherited zObject
 * save and load the package, the name and the bytes. On save, the object graph is written with
 * Java serialization. On load, every remaining byte of the stream is read and turned back into the
 * object. A failed load leaves the result null.
 */
package com.caldara.terminal.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a whole serializable object the way zObject keeps its fields: in zIO.zGetPathData()/package/name,
 * encrypted. A package of null means the data folder itself.
 */
public final class zObject2 extends zObject {
	private final String mName;
	private final String mPackage;
	private Object mObject;

	private zObject2(String name, Object object, String pkg) {
		mName = name;
		mObject = object;
		mPackage = pkg;
	}

	public static void zSave(String name, Object o, String pkg) {
		new zObject2(name, o, pkg).zSave();
	}

	public static void zSave(Object o, String pkg) {
		// The key is the class's simple name, so zLoad(Class, pkg) with the same class finds it.
		// Two classes with the same simple name in one package share one entry.
		zSave(o.getClass().getSimpleName(), o, pkg);
	}

	/**
	 * The object saved under that name, null when none was saved or it can't be read.
	 */
	public static Object zLoad(String name, String pkg) {
		// The object starts null and only a successful zDeserialize replaces it, which is how a
		// missing or unreadable entry comes back as null.
		zObject2 o = new zObject2(name, null, pkg);
		o.zLoad();
		return o.mObject;
	}

	public static Object zLoad(Class<?> c, String pkg) {
		return zLoad(c.getSimpleName(), pkg);
	}

	@Override
	protected String zCreatePackage() {
		return mPackage;
	}

	@Override
	protected String zName() {
		return mName;
	}

	@Override
	protected boolean zSerialize(DataOutputStream s) throws IOException {
		// The graph is serialized into memory first and then copied into the given stream as raw
		// bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(mObject);
		// Closing flushes the ObjectOutputStream's internal block buffer; without it, toByteArray
		// could miss the tail of the object.
		oos.close();
		s.write(bytes.toByteArray());
		return true;
	}

	@Override
	protected boolean zDeserialize(DataInputStream s) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads to end of stream, so the serialized object must be the only content left in it.
		while ((n = s.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		try {
			mObject = ois.readObject();
		} catch (ClassNotFoundException e) {
			// Wrapped because the overridden signature allows only IOException, so an unknown
			// class fails like any read error.
			throw new IOException(e);
		} finally {
			ois.close();
		}
		return true;
	}
}
