/*
 * Shows a sticker message as an image loaded from the app's files, and on sending also records the
 * sticker in StickerDbManager's history. Each side of the row calls the base builder and then
 * inflates the same sticker layout into dataStub. Stickers give no content text and cannot be
 * copied.
 */
package com.misator.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.whereteam.core.db.StickerDbManager;

import org.json.JSONException;
import org.json.JSONObject;

import mobi.zeeya.android.R;

/**
 * A sticker, data {"sticker_id":"<set>_<name>"}, shown from the installed set under files/sticker/.
 */
public class StickerMessage extends BaseMessage {

	public StickerMessage(FragmentActivity activity) {
		super(activity);
	}

	/**
	 * "animals_10" is files/sticker/animals/thumbnail/10.png.
	 */
	public String getStickerUri() {
		String id = getStickerId();
		// Splits at the first underscore, so "my_set_3" gives set "my" and name "set_3"; the id
		// must hold an underscore, since without one substring throws.
		int split = id.indexOf('_');
		return "file://" + app.getFilesDir() + "/sticker/" + id.substring(0, split)
				+ "/thumbnail/" + id.substring(split + 1) + ".png";
	}

	protected String getStickerId() {
		try {
			return new JSONObject(messageData).getString("sticker_id");
		} catch (JSONException e) {
			// The fallback holds an underscore, so getStickerUri does not throw when the data
			// cannot be parsed.
			return "_";
		}
	}

	/**
	 * A sticker I send enters the sticker history.
	 */
	@Override
	public void send() {
		super.send();
		// Runs after the base send, so the history is added for every sticker sent.
		new StickerDbManager(activity).addHistory(getStickerId());
	}

	@Override
	protected String getContentText() {
		return null;
	}

	protected boolean isCopyable() {
		return false;
	}

	@Override
	protected View createLeftView() {
		View view = super.createLeftView();
		inflateSticker();
		return view;
	}

	@Override
	protected View createRightView() {
		View view = super.createRightView();
		inflateSticker();
		return view;
	}

	protected void inflateSticker() {
		dataStub.setLayoutResource(R.layout.inc_message_sticker);
		ImageView image = (ImageView) dataStub.inflate();
		imageLoader.displayImage(getStickerUri(), image);
		setLongClickListener(image);
	}
}
