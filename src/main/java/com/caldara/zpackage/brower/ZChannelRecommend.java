/*
 * Holds the books the server recommends as a channel whose ids come from the fixed recommend path,
 * with an empty title.
 */
package com.caldara.zpackage.brower;

import java.util.List;

/**
 * A channel: the books the server recommends.
 */
public class ZChannelRecommend extends ZAbsChannel {
	private static final long serialVersionUID = 1L;

	public ZChannelRecommend(long version, List<ZChannelItem> items) {
		super(ZChannelManager.zPath2Ids(ZBooksBrower_V3.zChannelRecommend), version, "", true, items);
	}
}
