/*
 * Base for chat message rows that carry content. It picks a left or right layout by sender, fills
 * the time, status, location and read-count views, and runs sending. Status changes go through
 * setStatus, which writes the database and broadcasts on a per-message action. The receiver that
 * right-side rows register turns those broadcasts back into view updates, so views follow status
 * by broadcast and not by direct calls. Sending builds a packet and hands it off as a local
 * broadcast on a new thread, tracked by message id in a static map shared by all instances.
 */
package com.misator.android.message;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.whereteam.library.fragment.ListDialogFragment;
import com.whereteam.library.fragment.ListDialogFragment.OnItemClickListener;
import com.whereteam.library.util.Utils;
import com.misator.android.Me;
import com.misator.android.WttApp;
import com.misator.android.db.MessageDbManager;
import com.misator.android.item.LocationItem;
import com.misator.android.item.MemberItem;
import com.misator.android.packet.Packet;
import com.misator.android.page.MessageReaderPage;
import com.misator.android.page.UserInfoPage;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONObject;

import mobi.zeeya.android.R;

public abstract class BaseMessage extends Message {
	protected static String TAG = "BaseMessage";
	protected static ImageLoader imageLoader = ImageLoader.getInstance();
	protected static DisplayImageOptions thumbnailOptions = Utils.getDisplayOptions(R.dimen.item_message_user_thumbnail);
	/**
	 * Static, so every row for one message id sees the same entry. WeakHashMap drops an entry once
	 * its key string is no longer strongly reachable elsewhere. The map starts empty in a new
	 * process, which is what lets createRightView mark stale SENDING rows as failed.
	 */
	protected static WeakHashMap<String, Thread> sendingThreads = new WeakHashMap<String, Thread>();
	/**
	 * Hours without a leading zero and two-digit minutes, e.g. 9:05 or 14:30.
	 */
	protected static SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

	protected View rootView;

	TextView timeText;
	ImageView locationButton;
	ViewStub dataStub;
	TextView readCountText;
	ImageView exclamationButton;

	/**
	 * Set by parseExtra only when the extra JSON holds a location object with a loc object. It
	 * stays null otherwise, and the location button is then hidden.
	 */
	public LocationItem location = null;

	/**
	 * Cleared by disable(). When false, createLeftView attaches no thumbnail click and
	 * setLongClickListener attaches no menu.
	 */
	protected boolean enabled = true;

	/**
	 * Created and registered only by registerReceiver, which only right-side rows call. onHide
	 * unregisters it.
	 */
	protected BroadcastReceiver receiver;
	protected IntentFilter intentFilter;
	protected LocalBroadcastManager localBroadcastManager;
	protected MessageDbManager dbManager;

	public BaseMessage(FragmentActivity activity) {
		super(activity);

		localBroadcastManager = LocalBroadcastManager.getInstance(app);
		dbManager = new MessageDbManager(activity);
	}

	public void disable() {
		enabled = false;
	}

	@Override
	public View createView() {
		// Parsed first so location and subclass fields are ready before either layout is filled.
		parseExtra();

		View view;
		
		if (isSentByMe()) {
			view = createRightView();
		} else {
			view = createLeftView();
		}

		return view;
	}

	public boolean isSentByMe() {
		// A missing or empty sender id counts as this user's own message, so it is drawn on the
		// right.
		return senderId == null || senderId.equals("") || senderId.equals(Me.getMemberId());
	}
	
	/**
	 * Does nothing while a thread for this id is recorded, unless its send failed. Status becomes
	 * SENDING, and is broadcast, before the packet goes out.
	 */
	public void send() {
		Thread t = sendingThreads.get(messageId);
		// A failed send may be retried even though its old thread is still recorded in the map.
		if (t == null || messageStatus == STATUS_SEND_FAILED) {
			setStatus(STATUS_SENDING);

			// Built on the calling thread, so the database lookup for its time runs here and not
			// on the new thread.
			final Packet packet = buildPacket();

			final Intent intent = new Intent("wt.MESSAGE_SEND");
			intent.putExtra("packet", packet);

			// Only the broadcast itself is moved off the calling thread.
			Thread sendingThread = new Thread(new Runnable() {

				@Override
				public void run() {
					localBroadcastManager.sendBroadcast(intent);
				}

			}, "sending " + messageId);
			sendingThread.start();
			// Recorded after start, so the thread may already have finished. The entry still
			// blocks a second send until the status is SEND_FAILED or the key is dropped.
			sendingThreads.put(messageId, sendingThread);
		}
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	protected void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		
		// Before API 11 only the older text-only setter is available.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			clipboard.setText(text);
		} else {
			// The sender's name is used as the clip label.
			ClipData clip = ClipData.newPlainText(senderName, text);
			clipboard.setPrimaryClip(clip);
		}
		
		Toast.makeText(activity, Utils.getString(R.string.message_copied), Toast.LENGTH_SHORT).show();
	}

	protected View createLeftView() {
		// Inflated without a parent, so the caller attaches the returned view.
		rootView = LayoutInflater.from(activity).inflate(
				R.layout.item_message_left, null, false);

		// Subclasses inflate their content into this stub after this method returns.
		dataStub = (ViewStub)rootView.findViewById(R.id.stub_data);
		timeText = (TextView)rootView.findViewById(R.id.message_time);
		timeText.setText(getStatusText());

		updateLocationButton();

		ImageView thumbnail = (ImageView)rootView.findViewById(R.id.message_thumbnail);
		TextView sender = (TextView)rootView.findViewById(R.id.message_sender);

		// The thumbnail URL is derived from the sender id, sized by thumbnailOptions.
		imageLoader.displayImage(MemberItem.getThumbnail(senderId), thumbnail, thumbnailOptions);
		sender.setText(senderName);

		if (enabled) {
			thumbnail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(WttApp.getInstance(), UserInfoPage.class);
					intent.putExtra("user_id", senderId);
					activity.startActivity(intent);
				}

			});
		}

		return rootView;
	}

	/**
	 * The order matters: onOptionSelected maps index 0 to the reader and index 1 to copy. Copy
	 * must therefore stay second, and it is left out for types that are not copyable.
	 */
	protected String[] getOptions() {
		List<String> options = new ArrayList<String>();
		options.add(Utils.getString(R.string.who_read_this_message));
		if (isCopyable())
			options.add(Utils.getString(R.string.copy));
		return options.toArray(new String[options.size()]);
	}
	
	protected String getReadCountText() {
		String readCountText;
		// Zero or negative counts give an empty label.
		if (readCount > 0) {
			// Channel ids containing "##" show the read label without a number. Others show the
			// count, e.g. readCount 3 formatted into the read_d pattern.
			if (channelId.contains("##")) {
				readCountText = Utils.getString(R.string.read);
			} else {
				readCountText = String.format(Locale.getDefault(), Utils.getString(R.string.read_d), readCount);
			}
		} else
			readCountText = "";
		
		return readCountText;
	}

	protected void updateLocationButton() {
		locationButton = (ImageView)rootView.findViewById(R.id.message_location);

		// Shown only once the message is sent or received and a location was parsed. In-flight or
		// failed messages hide it.
		if ((messageStatus == STATUS_RECEIVED || messageStatus == STATUS_SENT) && location != null) {
			locationButton.setVisibility(View.VISIBLE);
			locationButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Locale.US keeps a decimal point in the coordinates, e.g.
					// geo:37.500000,127.000000, whatever the device locale.
					Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f",
							location.getLatitude(), location.getLongitude()));

					Intent intent = new Intent(Intent.ACTION_VIEW, uri);

					// Nothing happens when no installed app handles geo URIs, so startActivity is
					// not reached with an unresolvable intent.
					if (intent.resolveActivity(activity.getPackageManager()) != null) {
						activity.startActivity(intent);
					}
				}

			});
		} else {
			locationButton.setVisibility(View.GONE);
		}
	}

	protected View createRightView() {
		rootView = LayoutInflater.from(activity).inflate(
				R.layout.item_message_right, null, false);

		dataStub = (ViewStub)rootView.findViewById(R.id.stub_data);
		timeText = (TextView)rootView.findViewById(R.id.message_time);
		timeText.setText(getStatusText());

		updateLocationButton();

		exclamationButton = (ImageView)rootView.findViewById(R.id.message_exclamation_btn);
		readCountText = (TextView)rootView.findViewById(R.id.message_read_count);

		// timeText, the location button and exclamationButton are all assigned above this line.
		// The receiver's status handler updates them when the setStatus broadcasts below arrive.
		registerReceiver();
		// A read stored after this row was loaded has not reached it through the receiver.
		readCount = dbManager.getMessageReadCount(messageId);

		if (messageStatus == STATUS_SENDING)
		{
			// A SENDING message with no recorded thread has no send in progress in this process,
			// e.g. after a restart, so it is shown as failed.
			if (sendingThreads.get(messageId) == null) {
				setStatus(STATUS_SEND_FAILED);
			}
		}

		updateExclamationButton();

		// The label is made visible only for sent or received messages with at least one read.
		// Otherwise it keeps its layout state.
		if (readCount > 0 && (messageStatus == STATUS_SENT || messageStatus == STATUS_RECEIVED)) {
			showReadCount();
		}

		// Pending messages start sending as soon as their row is built.
		if (messageStatus == STATUS_PENDING)
			send();

		return rootView;
	}

	protected String getStatusText() {
		String status;

		// Sent and received messages show their time, e.g. 14:30. Any status not listed gives an
		// empty string.
		if (STATUS_UPLOADING == messageStatus)
			status = Utils.getString(R.string.uploading);
		else if (STATUS_SENDING == messageStatus)
			status = Utils.getString(R.string.sending);
		else if (STATUS_SEND_FAILED == messageStatus)
			status = Utils.getString(R.string.sending_failed);
		else if (STATUS_SENT == messageStatus || STATUS_RECEIVED == messageStatus) {
			Date d = new Date(time);
			status = timeFormat.format(d);
		} else if (STATUS_UPLOAD_FAILED == messageStatus)
			status = Utils.getString(R.string.uploading_failed);
		else
			status = "";

		return status;
	}
	
	protected void onDataBroadcast(Intent intent) {
		String data = intent.getStringExtra("data");
		
		if (data != null)
			messageData = data;
	}
	
	/**
	 * Indexes follow getOptions: 0 opens the reader, 1 copies the content text.
	 */
	protected void onOptionSelected(int which) {
		if (which == 0)
			openReader();
		else if (which == 1) {
			copyToClipboard(getContentText());
		}
	}
	
	protected void showReadCount() {
		readCountText.setVisibility(View.VISIBLE);
		readCountText.setText(getReadCountText());
	}

	/**
	 * The time from the confirming packet replaces the local one and is stored.
	 */
	protected void onSendConfirmed(Intent intent) {
		setStatus(STATUS_SENT);
		time = Packet.fromIntent(intent).getLong("time");

		dbManager.updateTime(messageId, time);
	}

	protected void onStatusBroadcast(Intent intent) {
		// A status broadcast without the extra is read as SENT.
		messageStatus = intent.getIntExtra("status", STATUS_SENT);

		timeText.setText(getStatusText());

		updateLocationButton();

		updateExclamationButton();
	}

	/**
	 * Removes only the base receiver. Subclasses that register more receivers extend this.
	 */
	public void onHide(Intent intent) {
		localBroadcastManager.unregisterReceiver(receiver);
	}

	protected void openReader() {
		Intent intent = new Intent(activity, MessageReaderPage.class);
		intent.putExtra("msg_id", messageId);
		activity.startActivity(intent);
	}

	protected Packet buildPacket() {
		Packet packet = new Packet();

		packet.put("channel_id", channelId);
		packet.put("msg_id", messageId);
		packet.put("status", STATUS_SENDING);
		packet.put("type", messageType);
		packet.put("data", messageData);
		// One more than the newest stored time, e.g. 1000 gives 1001, so the packet's time is
		// above every time the database reports.
		packet.put("time", dbManager.getLatestMessageTime() + 1L);
		// The packet's status is always SENDING, whatever messageStatus holds.
		packet.put("extra", extraData);

		return packet;
	}

	protected void parseExtra() {
		try {
			// A null or non-JSON extra throws and is only logged, leaving location unchanged.
			JSONObject extra = new JSONObject(extraData);
			
			JSONObject locationJson = extra.optJSONObject("location");

			if (locationJson != null) {
				JSONObject loc = locationJson.optJSONObject("loc");
				
				if (loc != null) {
					// The whole location object, not just loc, is handed to LocationItem.
					location = LocationItem.fromString(locationJson.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected abstract String getContentText();
	
	protected abstract boolean isCopyable();

	protected void registerReceiver() {
		intentFilter = new IntentFilter();
		// Data and status actions are per message, while the read-count action is per channel. One
		// read update therefore refreshes every registered right-side row of that channel.
		intentFilter.addAction("wt.INTER_MESSAGE_UPDATE_DATA_" + messageId);
		intentFilter.addAction("wt.INTER_MESSAGE_UPDATE_STATUS_" + messageId);
		intentFilter.addAction("wt.INTER_MESSAGE_UPDATE_READ_COUNT_CHANNEL_" + channelId);
		// The hide action makes every registered row unregister.
		intentFilter.addAction("wt.MESSAGEPAGE_HID");
		// The receiver keeps only a weak reference, so registration alone does not keep this
		// message alive.
		receiver = new BaseMessageBroadcastReceiver(this);
		localBroadcastManager.registerReceiver(receiver, intentFilter);
	}

	protected void updateExclamationButton() {
		// Only SEND_FAILED shows the button. Its menu offers resend, delete and cancel at indexes
		// 0, 1 and 2.
		if (messageStatus != STATUS_SEND_FAILED) {
			exclamationButton.setVisibility(View.GONE);
		} else {
			exclamationButton.setVisibility(View.VISIBLE);
			exclamationButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ListDialogFragment dialog = new ListDialogFragment();
					Bundle args = new Bundle();
					args.putString("title", Utils.getString(R.string.select_one));
					args.putStringArray("items", new String[] {
							Utils.getString(R.string.resend),
							Utils.getString(R.string.delete),
							Utils.getString(R.string.cancel) });
					args.putSerializable("listener", new OnItemClickListener() {

						@Override
						public void onItemClick(int which) {
							if (which == 0) {
								// Resend works because send() allows a retry while the status is
								// SEND_FAILED.
								send();
							} else if (which == 1) {
								alert(Utils.getString(R.string.confirmation), Utils.getString(R.string.do_you_want_to_really_delete_message), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Deletion is requested by broadcast with the channel, id
										// and list name. This row does not remove itself.
										Intent intent = new Intent(Me.HID_MESSAGEPAGE);
										intent.putExtra("channel_id", channelId);
										intent.putExtra("msg_id", messageId);
										intent.putExtra("list", "fail");
										localBroadcastManager.sendBroadcast(intent);
									}

								});
							}
						}

					});
					dialog.setArguments(args);
					dialog.show(activity.getSupportFragmentManager(), "list_dialog");
				}

			});
		}
	}

	protected void setLongClickListener(View v) {
		if (enabled) {
			v.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The menu is offered only for sent or received messages.
					if (STATUS_RECEIVED == messageStatus || STATUS_SENT == messageStatus) {

						ListDialogFragment dialog = new ListDialogFragment();
						Bundle args = new Bundle();
						args.putString("title", Utils.getString(R.string.select_one));
						args.putStringArray("items", getOptions());
						args.putSerializable("listener", new OnItemClickListener() {

							@Override
							public void onItemClick(int which) {
								onOptionSelected(which);
							}

						});
						dialog.setRetainInstance(true);
						dialog.setArguments(args);
						dialog.show(activity.getSupportFragmentManager(), "list_dialog");
					}

					// Returning false leaves the long click unconsumed.
					return false;
				}

			});
		}
	}
	
	protected void setData(String data) {
		// Stored first, then broadcast on this message's data action, which registered rows for
		// the same id pick up through onDataBroadcast.
		dbManager.updateData(messageId, data);
		messageData = data;
		
		Intent intent = new Intent("wt.INTER_MESSAGE_UPDATE_DATA_" + messageId);
		intent.putExtra("data", data);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	protected void onReadCountBroadcast() {
		// Re-read from the database, since the broadcast is per channel and carries no count.
		readCount = dbManager.getMessageReadCount(messageId);
		showReadCount();
	}
	
	protected void setStatus(int status) {
		// The field, the database and the broadcast change together. A registered row refreshes
		// its views when the broadcast arrives.
		messageStatus = status;
		dbManager.updateStatus(messageId, status);
		Intent intent = new Intent("wt.INTER_MESSAGE_UPDATE_STATUS_" + messageId);
		intent.putExtra("status", status);
		localBroadcastManager.sendBroadcast(intent);
	}

	public static class BaseMessageBroadcastReceiver extends BroadcastReceiver {
		WeakReference<BaseMessage> messageRef;

		public BaseMessageBroadcastReceiver(BaseMessage message) {
			messageRef = new WeakReference<BaseMessage>(message);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Null once the message has been collected, and the broadcast is then ignored.
			BaseMessage message = messageRef.get();
			
			if (message != null) {
				if (action.startsWith("wt.INTER_MESSAGE_UPDATE_STATUS_")) {
					message.onStatusBroadcast(intent);
				} else if (action.startsWith("wt.INTER_MESSAGE_UPDATE_READ_COUNT_CHANNEL_")) {
					message.onReadCountBroadcast();
				} else if (action.startsWith("wt.MESSAGEPAGE_HID")) {
					message.onHide(intent);
				} else if (action.startsWith("wt.INTER_MESSAGE_UPDATE_DATA_")) {
					message.onDataBroadcast(intent);
				}
			}
		}
	}

}
