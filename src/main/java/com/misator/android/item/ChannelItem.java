/*
 * Holds one channel record, filled from JSON by Gson through matching field names and
 * Serializable. Static helpers derive a member id or a number from channel ids made of parts
 * joined by '#'. updatePublicTalkChannel fetches the public talk list asynchronously with the
 * app's pass key and stores the raw JSON text in the preference "talkList".
 */
package com.misator.android.item;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.misator.android.Me;
import com.misator.android.WttApp;

import java.io.Serializable;

public class ChannelItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TYPE_P2P = 2;
	public static final int TYPE_TALK_PUBLIC = 4;
	
	public String id;
	public int type;
	public String title;
	public int unreadCount;
	public long lastMsgTime;
	public int memberCount;
	public String lastMsg;
	/**
	 * Gson uses the no-argument constructor, so a JSON object without "follow" leaves this false.
	 */
	public boolean follow = false;

	protected static Gson gson = new Gson();
	protected static TypeToken<ChannelItem> mTypeToken = new TypeToken<ChannelItem>() {};

	public static ChannelItem fromJson(JsonElement o) {
		return gson.fromJson(o, mTypeToken.getType());
	}

	public static String getMemberIdFromChannelId(String id) {
		// Removes the own id as a whole part, then every '#'. With own id "7", the channel "7#12"
		// gives "12", and with own id "1", "1#12" gives "12".
		return ("#" + id + "#").replace("#" + Me.getMemberId() + "#", "").replace("#", "");
	}

	@Override
	public String toString() {
		return title;
	}
	
	public int getNumber() {
		// Drops every '#' and parses the rest, so "7#12" gives 712; a remainder that is not an int
		// throws NumberFormatException.
		return Integer.valueOf(id.replaceAll("#", ""));
	}
	
	public static void updatePublicTalkChannel() {
		final WttApp app = (WttApp) WttApp.getInstance();
		Ion.with(app)
				.load(app.getApiUrl() + "/v1/groups/talk_list")
				.setHeader("pass_key",  app.getPassKey())
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject response) {
						// On a failed request, or a null response, the stored "talkList" keeps its
						// previous value.
						if (e != null) {
							e.printStackTrace();
							return;
						}
						if (null != response) {
							app.getPreferences().edit().putString("talkList", response.toString()).apply();
						}
					}

                });
	}
	
}
