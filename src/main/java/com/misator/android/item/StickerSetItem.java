/*
 * Holds one sticker set record filled from JSON by Gson. getThumbnailUrl builds the address of the
 * set's main.png under the CoreApp CDN base, so id "abc" gives <cdn>/files/sticker/abc/main.png.
 */
package com.misator.android.item;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.whereteam.core.CoreApp;

public class StickerSetItem {

	public String id;
	public String name;
	public String publisher;
	
	protected static Gson gson = new Gson();
	protected static TypeToken<StickerSetItem> mTypeToken = new TypeToken<StickerSetItem>() {};
	private static CoreApp app = CoreApp.getInstance();
	
	public static StickerSetItem fromJson(JsonElement o) {
		return gson.fromJson(o, mTypeToken.getType());
	}
	
	public String getThumbnailUrl() {
		return app.getCdnUrl() + "/files/sticker/" + id + "/main.png";
	}
}
