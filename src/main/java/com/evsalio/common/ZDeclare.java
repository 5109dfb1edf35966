/*
 * ZEnumState names the states given to ZUISystem.zSetState; the launcher starts with ZSTATE_INIT.
 */
package com.evsalio.common;

public final class ZDeclare {

	public enum ZEnumState {
		ZSTATE_INIT,
		ZSTATE_LOCAL_BROWER
	}
}
