package com.misator.android.item;

import com.misator.android.Me;
import com.misator.android.WttApp;

/**
 * A member of a channel, as the server lists it.
 */
public class MemberItem {
	public String id;
	public String name;

	public MemberItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The p2p channel of me and the member: both ids in numeric order joined by '#', e.g. "3#12".
	 */
	public static String getChannelId(String memberId) {
		String me = Me.getMemberId();
		boolean meFirst = Long.parseLong(me) < Long.parseLong(memberId);
		return meFirst ? me + "#" + memberId : memberId + "#" + me;
	}

	public static String getThumbnail(String memberId) {
		return WttApp.getInstance().getCdnUrl() + "/thumbnail/" + memberId + ".png";
	}

	public String getThumbnail() {
		return getThumbnail(id);
	}
}
