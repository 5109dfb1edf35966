/*
 * Defines what the screens reach through the proxy: the init module's start-up state, the user's
 * messages and new-message count, sending and deleting messages, opening a channel, and products
 * and payment reports.
 */
package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;
import com.caldara.zpackage.message.zMessage_V1;
import com.caldara.zpackage.payment.ZPay_V3;

public interface ZRemoteInit extends ZModuleRemote {

	enum ZModuleInitState {
		ZMIS_RESOURCE_DECOMPRESS,
		ZMIS_RESOURCE_DOWNLOAD,
		ZMIS_LOGINING,
		ZMIS_DONE
	}

	ZModuleInitState zGetState();

	zMessage_V1.zMessage[] zGetUserMessages();

	int zNewMessageCount();

	void zCleanNewMessage();

	boolean zSendMessageImmediately(zMessage_V1.zMessage message);

	void zDeleteAllUserMessage();

	boolean zOnXReaderChannel(int[] ids);

	ZPay_V3.OrderInfo[] zGetProducts();

	ZPay_V3.MMInfo zGetMMInfo();

	void zPayStart(ZPay_V3.OrderInfo order);

	void zPaySucces();

	void zPayCannel();

	void zPaySuccesByMM(ZPay_V3.OrderInfo order, String info);
}
