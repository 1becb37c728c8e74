/*
 * Connects outgoing chat messages and incoming message events to MessageDbManager and
 * ChannelDbManager. sendMessage and readAll emit over the socket, and the replies come back
 * through onPacket. On "message_sent" it records the server's time and marks the message sent; on
 * "message" it stores the message and may notify; on "read_count" it updates read counts. Each
 * change is announced by a local broadcast, some with the channel or message id in the action so
 * only that chat or row reacts.
 */
package com.misator.android.packet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.misator.android.Conf;
import com.misator.android.WttService;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MessageDbManager;
import com.misator.android.message.Message;
import com.misator.android.page.HistoryPage;

import org.json.JSONArray;

import mobi.zeeya.android.R;

/**
 * Sends my messages and read marks; stores what arrives: send confirmations with the server's
 * time, other members' messages (notified when their chat is not on screen) and read counts.
 */
public class MessagePacketHandler extends PacketHandler {

    public MessagePacketHandler(WttService service) {
        super(service);
    }

    @Override
    public void listen(SocketIOClient client) {
        on(client, "message_sent");
        on(client, "message");
        on(client, "read_count");
    }

    /**
     * Without a connection the message fails at once, so its row offers to resend it.
     */
    public void sendMessage(Packet packet) {
        if (!emit("message", packet)) {
            updateStatus(packet.getString("msg_id"), Message.STATUS_SEND_FAILED);
        }
    }

    public void readAll(Packet packet) {
        emit("read_all", packet);
    }

    @Override
    protected void onPacket(String event, Packet packet) {
        if ("message_sent".equals(event)) {
            String msgId = packet.getString("msg_id");
            // The server's time replaces the local clock value that Packet.packingUp put in
            // "time".
            new MessageDbManager(service).updateTime(msgId, packet.getLong("time"));
            updateStatus(msgId, Message.STATUS_SENT);
            broadcastManager.sendBroadcast(new Intent("wt.MESSAGE_UPDATED").putExtra("event", "message_sent"));
        } else if ("message".equals(event)) {
            onMessageReceived(packet);
        } else {
            String channelId = packet.getString("channel_id");
            JSONArray data = packet.optJSONArray("data");
            // A read_count packet without a data array changes nothing and sends no broadcast.
            if (data == null) return;
            new MessageDbManager(service).updateReadCount(channelId, data);
            broadcastManager.sendBroadcast(new Intent("wt.INTER_MESSAGE_UPDATE_READ_COUNT_CHANNEL_" + channelId));
        }
    }

    protected void updateStatus(String msgId, int status) {
        new MessageDbManager(service).updateStatus(msgId, status);
        // The message id is part of the action, so only receivers registered for that message see
        // the status change.
        broadcastManager.sendBroadcast(new Intent("wt.INTER_MESSAGE_UPDATE_STATUS_" + msgId).putExtra("status", status));
    }

    protected void onMessageReceived(Packet packet) {
        // When insertMessage reports false, nothing follows: no channel update, unread count,
        // notification or broadcast.
        if (!new MessageDbManager(service).insertMessage(packet)) return;
        String channelId = packet.getString("channel_id");
        ChannelDbManager channelDb = new ChannelDbManager(service);
        // A message for a channel not yet stored creates that channel, named after the sender.
        if (channelDb.getChannel(channelId) == null) {
            channelDb.saveChannel(channelId, packet.getString("member_name"));
        }
        channelDb.updateTime(channelId, packet.getLong("time"));
        // A message for the chat on screen is neither counted as unread nor notified; it is only
        // broadcast.
        if (!channelId.equals(HistoryPage.currentChannelId)) {
            channelDb.increaseUnreadCount(channelId);
            // A notification needs both the global switch, which is on by default, and the
            // channel's own setting.
            if (Conf.getBoolean("noti_enable", true) && Conf.isChannelNotificationEnabled(channelId)) {
                notify(channelId, packet);
            }
        }
        broadcastManager.sendBroadcast(new Intent("wt.MESSAGE_UPDATED")
                .putExtra("event", "message_receive")
                .putExtra("msg_type", packet.getString("type"))
                .putExtra("member_id", packet.getString("member_id"))
                .putExtra("msg_id", packet.getString("msg_id")));
    }

    /**
     * One notification per channel, tagged with its id; a tap opens the channel's chat.
     */
    protected void notify(String channelId, Packet packet) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(service);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel; creating the same "messages" channel
            // on every call is allowed and keeps the existing one.
            manager.createNotificationChannel(new NotificationChannel("messages",
                    service.getString(R.string.messages), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(service, "messages");
        }
        Intent intent = new Intent(service, HistoryPage.class).putExtra("channel_id", channelId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String type = packet.getString("type");
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_file)
                .setContentTitle(packet.getString("member_name"))
                .setContentText(Message.TYPE_TEXT.equals(type) ? packet.getString("data") : type)
                .setContentIntent(PendingIntent.getActivity(service, channelId.hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        // Tagging with channelId and id 0 makes a new message replace that channel's earlier
        // notification instead of adding another.
        manager.notify(channelId, 0, notification);
    }
}
