/*
 * Gives the socket handlers and pages a JSON object they can chain puts on and read without try
 * blocks. packingUp builds outgoing messages, whose "msg_id" later ties the server's
 * "message_sent" reply back to the stored row.
 */
package com.misator.android.packet;

import android.content.Intent;

import com.misator.android.Conf;
import com.misator.android.Me;
import com.misator.android.message.Message;
import com.whereteam.core.CoreApp;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object that travels in intents (extra "packet") and over the socket. Its puts and gets
 * throw nothing: a missing key reads as null or 0.
 */
public class Packet extends JSONObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public Packet() {
	}

	public Packet(String json) throws JSONException {
		super(json);
	}

	public static Packet fromIntent(Intent intent) {
		// Only a Packet stored under "packet" can be read back; any other value there makes the
		// cast throw ClassCastException.
		return (Packet) intent.getSerializableExtra("packet");
	}

	/**
	 * A new PENDING message from me. With attach_location on, extra carries the last location.
	 */
	public static Packet packingUp(CoreApp app, String type, String data, String channelId) {
		return packingUp(app, type, data, channelId, null);
	}

	public static Packet packingUp(CoreApp app, String type, String data, String channelId, JSONObject extra) {
		Packet packet = new Packet();
		packet.put("msg_id", UUID.randomUUID().toString());
		packet.put("channel_id", channelId);
		packet.put("type", type);
		packet.put("data", data);
		// This is the local clock time; MessagePacketHandler overwrites the stored time with the
		// server's once "message_sent" arrives.
		packet.put("time", System.currentTimeMillis());
		packet.put("status", Message.STATUS_PENDING);
		packet.put("member_id", Me.getMemberId());
		packet.put("member_name", Conf.getString("member_name", ""));
		try {
			// A given extra is itself changed, since the location goes into that same object.
			JSONObject ex = extra == null ? new JSONObject() : extra;
			String location = Conf.getString("last_location", null);
			if (location != null && Conf.getBoolean("attach_location", false)) {
				// If the saved location is not valid JSON, the exception skips the next put, so
				// the packet has no "extra" at all.
				ex.put("location", new JSONObject(location));
			}
			// extra travels as a JSON string, not as a nested object.
			packet.put("extra", ex.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return packet;
	}

	@Override
	public Packet put(String name, Object value) {
		try {
			super.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	@Override
	public Packet put(String name, int value) {
		return put(name, (Object) value);
	}

	@Override
	public Packet put(String name, long value) {
		return put(name, (Object) value);
	}

	@Override
	public Packet put(String name, boolean value) {
		return put(name, (Object) value);
	}

	@Override
	public String getString(String name) {
		// Missing keys read as null; numbers and booleans that are present come back as their
		// text.
		return optString(name, null);
	}

	@Override
	public int getInt(String name) {
		return optInt(name);
	}

	@Override
	public long getLong(String name) {
		return optLong(name);
	}
}
