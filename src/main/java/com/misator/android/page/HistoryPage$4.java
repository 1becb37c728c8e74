package com.misator.android.page;

import android.view.View;

import com.misator.android.message.Message;
import com.misator.android.packet.Packet;

class HistoryPage$4 implements View.OnClickListener {
    final HistoryPage page;

    HistoryPage$4(HistoryPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        // Text is trimmed. An empty field still builds and sends a packet.
        String message = page.textField.getText().toString().trim();
        Packet data = Packet.packingUp(page.app, Message.TYPE_TEXT, message, page.channelId);
        page.sendPacket(data);
        // The field is cleared only after the packet is stored.
        page.textField.setText("");
    }
}
