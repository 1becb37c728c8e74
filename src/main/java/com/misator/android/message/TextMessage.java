/*
 * Shows a message whose data is its plain text on either side of the chat, offers the text as
 * copyable content, and gives the text view the long-press handler.
 */
package com.misator.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import mobi.zeeya.android.R;

public class TextMessage extends BaseMessage {

	public TextMessage(FragmentActivity activity) {
		super(activity);
	}

	@Override
	protected String getContentText() {
		return messageData;
	}

	protected boolean isCopyable() {
		return true;
	}

	@Override
	protected View createLeftView() {
		View view = super.createLeftView();
		inflateText();
		return view;
	}

	@Override
	protected View createRightView() {
		View view = super.createRightView();
		inflateText();
		return view;
	}

	protected void inflateText() {
		dataStub.setLayoutResource(R.layout.inc_message_text);
		TextView content = (TextView) dataStub.inflate();
		// messageData is shown as it is, without the JSON parsing the sticker and audio types
		// need.
		content.setText(messageData);
		setLongClickListener(content);
	}
}
