package com.evsalio.common;

/**
 * A module of the terminal that the screens reach through the proxy.
 */
public interface ZModuleRemote {
}
