package com.caldara.zpackage.brower;

import java.util.List;

/**
 * A channel: the books updated in the collected channels.
 */
public class ZBooksUpdateChannel extends ZAbsChannel {
	private static final long serialVersionUID = 1L;

	public ZBooksUpdateChannel(long version, String title, List<ZChannelItem> items) {
		super(null, version, title, true, items);
	}
}
