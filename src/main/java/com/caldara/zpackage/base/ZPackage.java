package com.caldara.zpackage.base;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A network package: a named request and its response, each written and read by itself.
 */
public abstract class ZPackage {

	public abstract String zGetPackageName();

	public abstract ZRequest zGetRequestPackage();

	public abstract ZResponse zGetResponsePackage();

	public abstract class ZRequest {
		public abstract boolean zSerialize(ObjectOutputStream dos);

		public abstract boolean zDeserialize(ObjectInputStream dis);
	}

	public abstract class ZResponse {
		public abstract boolean zSerialize(ObjectOutputStream dos);

		public abstract boolean zDeserialize(ObjectInputStream dis);
	}
}
