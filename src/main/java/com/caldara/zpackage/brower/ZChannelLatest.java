/*
 * Holds the server's newest books as a channel whose ids come from the fixed latest path, with an
 * empty title.
 */
package com.caldara.zpackage.brower;

import java.util.List;

/**
 * A channel: the server's newest books.
 */
public class ZChannelLatest extends ZAbsChannel {
	private static final long serialVersionUID = 1L;

	public ZChannelLatest(long version, List<ZChannelItem> items) {
		super(ZChannelManager.zPath2Ids(ZBooksBrower_V3.zChannelLatest), version, "", true, items);
	}
}
