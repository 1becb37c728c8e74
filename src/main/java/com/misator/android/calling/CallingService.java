/*
 * Runs a call as a started service. A start that is not a hang-up marks isCalling. For an outgoing
 * call it also sends a "calling" packet over the app socket. It then posts an ongoing notification
 * and opens the chat page of the member's p2p channel. The notification's hang-up button starts
 * the service again with ACTION_HANG_UP, which stops it, and onDestroy then clears isCalling and
 * removes the notification. The tag "calling" and id 0 are shared by showNotification and
 * onDestroy, so they must change together.
 */
package com.misator.android.calling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.misator.android.WttApp;
import com.misator.android.item.MemberItem;
import com.misator.android.packet.Packet;
import com.misator.android.page.HistoryPage;

import org.json.JSONArray;

import mobi.zeeya.android.R;

/**
 * One free call at a time. Action 1 rings the member through the server, action 2 shows who calls;
 * both open the member's p2p chat for the talk and show a notification whose hang-up action
 * (action 3) ends the call.
 */
public class CallingService extends Service {
    public static final int ACTION_OUTGOING = 1;
    public static final int ACTION_INCOMING = 2;
    public static final int ACTION_HANG_UP = 3;

    /**
     * Static so other code can see a call in progress; true from any start that is not a hang-up
     * until onDestroy runs.
     */
    public static volatile boolean isCalling = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action = intent.getIntExtra("action", 0);
        // Any other action, including a missing extra (0), is handled as a call below and shows
        // the incoming-call text; only ACTION_OUTGOING emits a packet.
        if (action == ACTION_HANG_UP) {
            stopSelf();
            return START_NOT_STICKY;
        }
        isCalling = true;
        String memberId = intent.getStringExtra("member_id");
        String memberName = intent.getStringExtra("member_name");
        WttApp app = (WttApp) WttApp.getInstance();
        // With no socket client the packet is skipped, but the notification and chat page still
        // show.
        if (action == ACTION_OUTGOING && app.socketClient != null) {
            Packet packet = new Packet().put("calling_id", intent.getStringExtra("calling_id")).put("member_id", memberId);
            app.socketClient.emit("calling", new JSONArray().put(packet));
        }
        showNotification(getString(action == ACTION_OUTGOING ? R.string.calling_d : R.string.incoming_call_d, memberName));

        String channelId = MemberItem.getChannelId(memberId);
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        startActivity(new Intent(this, HistoryPage.class).putExtra("channel_id", channelId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isCalling = false;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel("calling", 0);
        super.onDestroy();
    }

    protected void showNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        // From Android O a notification needs a channel; creating "calls" again on each call
        // leaves an existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("calls", getString(R.string.calls),
                    NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(this, "calls");
        }
        // The button restarts this service with only the hang-up action, which onStartCommand
        // checks first.
        PendingIntent hangUp = PendingIntent.getService(this, 0,
                new Intent(this, CallingService.class).putExtra("action", ACTION_HANG_UP), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = builder.setSmallIcon(R.drawable.ic_file)
                .setContentTitle(text)
                .setOngoing(true)
                .addAction(0, getString(R.string.hang_up), hangUp)
                .build();
        manager.notify("calling", 0, notification);
    }
}
