package com.caldara.zpackage.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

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

	/**
	 * The stream a peer's package is read from: it builds only the types the packages send (primitive arrays,
	 * strings and the packages' own classes, and arrays of them) and refuses any other class before making it.
	 */
	public static class ZPackageInputStream extends ObjectInputStream {
		public ZPackageInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			String name = desc.getName().replaceAll("^\\[+L|;$", "");
			if (!name.matches("\\[+[ZBCSIJFD]") && !name.equals("java.lang.String") && !name.startsWith("com.caldara.zpackage."))
				throw new InvalidClassException(desc.getName(), "not a package type");
			return super.resolveClass(desc);
		}
	}
}
