package com.tts;

import com.caldara.terminal.io.zIO;

import java.io.File;

public final class zRoleInfo {

	/**
	 * The reading roles: the entries of the role folder, null when that folder is missing or holds none.
	 */
	public static String[] zListRoles() {
		String path = zIO.zGetPathRole();
		if (path == null) {
			return null;
		}
		String[] roles = new File(path).list();
		if (roles == null || roles.length <= 0) {
			return null;
		}
		return roles;
	}
}
