package com.caldara.zpackage.brower;

import java.util.List;

/**
 * A channel: the channel being browsed, from its path on the server.
 */
public class ZChannelCommon extends ZAbsChannel {
	private static final long serialVersionUID = 1L;

	public ZChannelCommon(int[] ids, long version, String title, boolean isEnd, List<ZChannelItem> items) {
		super(ids, version, title, isEnd, items);
	}
}
