/*
 * A placeholder row that never sends. It inflates a fixed layout directly, skipping the sender
 * layouts, extra parsing and receivers, and it has no copy text.
 */
package com.misator.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import mobi.zeeya.android.R;

public class BlankMessage extends BaseMessage {

	public BlankMessage(FragmentActivity activity) {
		super(activity);
	}
	
	@Override
	public void send() {
		
	}

	@Override
	public View createView() {
		return LayoutInflater.from(activity).inflate(
				R.layout.inc_message_blank, null, false);
	}
	
	@Override
	protected String getContentText() {
		return null;
	}
	
	protected boolean isCopyable() {
		return false;
	}

}
