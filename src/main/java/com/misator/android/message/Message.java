/*
 * Base of the chat row types. It holds a stored message's fields, the activity that shows it and a
 * confirm dialog helper, and leaves building the row's view to createView. messageType takes one
 * of the TYPE_ strings. messageStatus takes one of the STATUS_ codes, which tell the stages of
 * sending a message and uploading a file apart.
 */
package com.misator.android.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.misator.android.WttApp;

/**
 * One row of the chat list with the fields of a stored message. Subclasses build the row's view.
 */
public abstract class Message {
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_FILE = "file";
	public static final String TYPE_STICKER = "sticker";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_LOCATION = "location";
	public static final String TYPE_STREAMING_AUDIO = "streaming_audio";

	public static final int STATUS_PENDING = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_RECEIVED = 3;
	public static final int STATUS_SEND_FAILED = 4;
	public static final int STATUS_UPLOADING = 5;
	public static final int STATUS_UPLOADED = 6;
	public static final int STATUS_UPLOAD_FAILED = 7;

	/**
	 * Read once when the class loads, so the application instance must already exist before any
	 * Message is first used.
	 */
	protected static WttApp app = (WttApp) WttApp.getInstance();

	public String channelId;
	public String messageId;
	public int messageStatus;
	public long time;
	public String messageType;
	public String messageData;
	public String senderId;
	public String senderName;
	public int readCount;
	public String extraData;

	/**
	 * The context for dialogs and for the database managers subclasses create, such as the sticker
	 * history.
	 */
	protected FragmentActivity activity;

	public Message(FragmentActivity activity) {
		this.activity = activity;
	}

	public abstract View createView();

	/**
	 * Asks to confirm; the listener runs on OK only.
	 */
	protected void alert(String title, String text, DialogInterface.OnClickListener listener) {
		// Cancel has no listener, so it only closes the dialog.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, null).show();
	}
}
