package com.caldara.zpackage.brower;

import java.io.Serializable;

/**
 * One entry of a channel: a sub channel or a book, named by its channel ids.
 */
public class ZChannelItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int[] mIds;
	private final String mTitle;
	private final String mIntroduction;

	public ZChannelItem(int[] ids, String title, String introduction) {
		mIds = ids == null ? null : ids.clone();
		mTitle = title;
		mIntroduction = introduction;
	}

	public int[] getIds() {
		return mIds;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getIntroduction() {
		return mIntroduction;
	}
}
