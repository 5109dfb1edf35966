/*
 * Declares the local browser's remote module as a kind of ZModuleRemote.
 */
package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;

public interface ZRemoteLocalBrower extends ZModuleRemote {
}
