package com.misator.android.packet;

import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.misator.android.WttService;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.android.media.PcmPlayer;

/**
 * Live push-to-talk audio: sends my chunks, and plays the chunks of the talk channel and of the
 * channels I follow.
 */
public class StreamingAudioPacketHandler extends PacketHandler {

    public StreamingAudioPacketHandler(WttService service) {
        super(service);
    }

    @Override
    public void listen(SocketIOClient client) {
        on(client, "streaming_audio");
    }

    public void send(Packet packet) {
        emit("streaming_audio", packet);
    }

    @Override
    protected void onPacket(String event, Packet packet) {
        String channelId = packet.getString("channel_id");
        ChannelItem channel = new ChannelDbManager(service).getChannel(channelId);
        if (channelId.equals(app.configValue) || channel != null && channel.follow) {
            PcmPlayer.enqueue(packet);
        }
    }
}
