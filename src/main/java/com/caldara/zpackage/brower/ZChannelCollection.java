package com.caldara.zpackage.brower;

import com.caldara.terminal.io.zObject2;

/**
 * The channels the user collected, kept with zObject2 as a ZChannelItem[].
 */
public class ZChannelCollection {
	public static ZChannelItem[] zGetCollection() {
		return (ZChannelItem[]) zObject2.zLoad(ZChannelCollection.class, ZChannelManager.DPACKAGE);
	}
}
