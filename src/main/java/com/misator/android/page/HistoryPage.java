/*
 * Shows and drives the chat screen for one channel. loadChannel reads channel_id from the intent,
 * looks the channel up, resets the list, then starts a local load (LoadMessagesTask into a
 * MessageAdapter, shown by ShowMessagesTask on the UI thread) and a server download
 * (HistoryDownloadTask, which inserts and reloads). Text, stickers and addon results all become
 * Packets that sendPacket stores and reloads. Recording is toggled by the talk button and by
 * media, headset and optionally volume keys. The addon, sticker and profile overlays share one
 * container and the back stack, and onResume/onPause register the two receivers and publish which
 * channel is visible.
 */
package com.misator.android.page;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import butterknife.ButterKnife;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import com.whereteam.library.IntentFilterBuilder;
import com.whereteam.library.util.Utils;
import com.misator.android.Conf;
import com.misator.android.Me;
import com.misator.android.adapter.MessageAdapter;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MessageDbManager;
import com.misator.android.fragment.FragmentCaller;
import com.misator.android.fragment.MemberProfileFragment;
import com.misator.android.fragment.MessageAddonFragment;
import com.misator.android.fragment.StickerFragment;
import com.misator.android.fragment.TimerFragment;
import com.misator.android.item.ChannelItem;
import com.misator.android.media.PcmPlayer;
import com.misator.android.message.Message;
import com.misator.android.message.StreamingAudioMessage;
import com.misator.android.packet.Packet;
import com.misator.android.view.ActionButton;
import com.misator.android.view.BackButton;
import com.misator.android.view.ChannelNotificationButton;
import com.misator.android.view.MessageListView;
import com.misator.android.view.StatusBarView;

import mobi.zeeya.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryPage extends AudioRecorderPage implements FragmentCaller {
    /**
     * This page sets it to channelId in onResume and clears it to "" in onPause, so it holds a
     * channel id while this page is in front.
     */
    public static String currentChannelId = "";
    protected static String TAG = "HistoryPage";

    /* UI */
    protected StatusBarView statusBarView;
    protected View inputBar;
    protected ImageButton messageAddonButton;
    protected ImageButton messageStickerButton;
    protected EditText textField;
    protected ActionButton actionButton;
    protected MessageListView messageListView;
    protected SeekBar volumeSeekBar;

    /* re-generatable */
    protected MessageAdapter messageAdapter;
    protected ChannelItem channelItem;

    protected MessageDbManager messageDbManager;

    protected FragmentManager fragmentManager;
    protected TimerFragment timerFragment;
    protected MemberProfileFragment memberProfileFragment;
    protected MessageAddonFragment messageAddonFragment;

    protected StickerFragment stickerFragment;

    /**
     * Becomes true after the first LoadMessagesTask run; until then onResume skips its reload and
     * MessageUpdatedReceiver treats the list as not at the bottom.
     */
    protected boolean historyLoaded = false;
    protected boolean firstResume = true;

    protected IntentFilter fragmentActionFilter;
    protected BroadcastReceiver fragmentActionReceiver;

    protected AudioManager audioManager;
    /**
     * When true, slider changes pass FLAG_PLAY_SOUND to setStreamVolume; when false they pass no
     * flags.
     */
    protected boolean volumeUnmuted = false;

    /**
     * One reused intent: loadChannel replaces its "packet" extra with one carrying the current
     * channel_id, so each later broadcast marks the channel loaded last as read.
     */
    protected Intent readAllIntent = new Intent("wt.MESSAGE_READ_ALL");
    /**
     * Registered in onResume and unregistered in onPause, so message updates reach the page only
     * while it is in front.
     */
    private BroadcastReceiver updatedReceiver = new MessageUpdatedReceiver(this);
    private IntentFilter updatedFilter = new IntentFilter("wt.MESSAGE_UPDATED");

    @Override
    public int[] getFragmentPadding(Fragment fragment) {
        // Indices 0 and 2 get the side offsets, index 3 the bottom clearance, and index 1 stays 0.
        int[] padding = new int[]{0, 0, 0, 0};
        // Bottom clearance is the input bar's measured height plus the scaled half item padding
        // minus 1; the measured height is 0 if the bar has not been laid out yet.
        padding[3] = inputBar.getMeasuredHeight() +
                Utils.scaleSize((int) getResources().
                        getDimension(R.dimen.item_padding_half) - 1);

        // in landscape, pad the sides to line up with the input bar
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            int[] padd = new int[]{0, 0};
            inputBar.getLocationOnScreen(padd);
            padding[0] = padd[0];
            // Right gap is the display width minus the bar's left edge and width; for example a
            // bar at x=40 that is 1000 wide on a 1080 display gives left 40 and right 1080-1000-40
            // = 40.
            padding[2] = getWindowManager().getDefaultDisplay().getWidth() -
                    inputBar.getWidth() - padd[0];
        }
        return padding;
    }

    @Override
    public String getPageName() {
        return TAG;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Sets the bare TAG here, whereas onResume sets TAG plus the channel id.
        currentPage = TAG;
        if (Activity.RESULT_OK == resultCode) {
            // buildPacket turns the request code and result intent into a packet for this channel;
            // a null packet means there is nothing to send, and non-OK results are ignored.
            Packet packet = MessageAddonFragment.buildPacket(
                    requestCode, intent, channelId);
            if (packet != null)
                sendPacket(packet);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: stop a running recording, else close an overlay fragment, and
        // only when neither applies let the activity close.
        if (isRecording()) toggleRecording();
        else if (!dismissFragment())
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While recording, every key down but back is reported handled and is not passed on.
        boolean handled = true;
        // When not recording, volume keys toggle recording if volume-key talk is enabled and every
        // other key goes to super; while recording only back gets here, and as it is not a volume
        // key it reaches super.
        if (!isRecording() || keyCode == KeyEvent.KEYCODE_BACK) {
            final boolean consumingKey = keyCode ==
                    KeyEvent.KEYCODE_VOLUME_DOWN ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_UP;
            if (Conf.isVolumeKeyTalkEnabled() && consumingKey) {
                toggleRecording();
                handled = true;
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        Log.w(TAG, "onKeyUp code:"+String.valueOf(keyCode));
        // Because && binds tighter than ||, the volume-key setting gates only the volume keys;
        // play/pause and headset hook always toggle recording on key up.
        final boolean consumingKey = keyCode ==
                KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                Conf.isVolumeKeyTalkEnabled() && consumingKey) {
            toggleRecording();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    protected void sendPacket(Packet packet) {
        // The packet is written to the local store first, and the reload then scrolls to the
        // bottom so the new message is in view.
        messageDbManager.insertMessage(packet);
        reloadMessages(true);
    }

    protected boolean dismissFragment() {
        // reset the addon button icon
        if(messageAddonFragment.isVisible()){
            messageAddonButton.setImageResource(R.drawable.inputbar_plus);
        }
        boolean handled = false;
        // Returns true only when a back-stack entry was popped; onBackPressed uses false to let
        // the activity handle back.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            handled = true;
        }
        return handled;
    }

    @Override
    protected void initViews() {
        // Fills the view fields used below, so it must come after setContentView and before any
        // listener is attached.
        ButterKnife.inject(this);

        BackButton b = (BackButton) findViewById(R.id.back_btn);
        b.setPage(this);

        messageAddonButton.setOnClickListener(new AddonButtonListener(this));

        // initVolumeControl reads audioManager, which onCreate assigns before calling initViews.
        if (null != volumeSeekBar) initVolumeControl();

        messageStickerButton.setOnClickListener(new StickerButtonListener(this));

        actionButton.setEditTextBinding(textField);
        actionButton.setOnClickListener(new SendButtonListener(this));
        actionButton.setOnTalkListener(new TalkListener(this));
    }

    protected void initVolumeControl() {
        // The slider's range matches the music stream's volume steps, so a progress value is used
        // directly as a volume index.
        volumeSeekBar.setMax(
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTag = TAG;
        setContentView(R.layout.page_history_zeeya);

        // Assigned before initViews because initVolumeControl needs it.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        initViews();

        fragmentManager = getSupportFragmentManager();
        // The timer fragment comes from the layout, while the three overlays are created once here
        // and reused on every show.
        timerFragment = (TimerFragment) fragmentManager.
                findFragmentById(R.id.fragment_timer);
        memberProfileFragment = new MemberProfileFragment();
        messageAddonFragment = new MessageAddonFragment();
        stickerFragment = new StickerFragment();

        // Created before loadChannel, which starts HistoryDownloadTask that writes through it.
        messageDbManager = new MessageDbManager(HistoryPage.this);

        Intent me = getIntent();
        loadChannel(me);

        // Builds the filter and receiver that onResume registers; onCreate always runs before
        // onResume, so they exist by then.
        initFilters();

        // lock portrait orientation
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Reuses this page for another channel: loadChannel swaps channelId, drops the old adapter
        // and starts fresh loads, and also stores the id in app.lastChannelId for onResume.
        loadChannel(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes what onResume set up: recording stops, history is marked hidden, PcmPlayer is
        // re-enabled and currentChannelId is cleared before the receivers are removed.
        stopRecording();
        StreamingAudioMessage.historyVisible = false;
        PcmPlayer.setEnabled(true);
        currentChannelId = "";
        broadcastManager.unregisterReceiver(updatedReceiver);
        broadcastManager.unregisterReceiver(fragmentActionReceiver);
        // sendBroadcastSync runs the matching receivers before returning, so the hide and stop-all
        // notices are handled while the page is still pausing.
        broadcastManager.sendBroadcastSync(new Intent("wt.MESSAGEPAGE_HID"));
        broadcastManager.sendBroadcastSync(new Intent("wt.AUDIO_MESSAGE_STOP_ALL"));
    }

    @Override
    protected void onResume() {
        // Built from the channelId held before this resume, since channelId is reassigned from
        // app.lastChannelId just below.
        currentPage = TAG + " " + channelId;
        super.onResume();
        // loadChannel writes app.lastChannelId, so this picks up the channel from the most recent
        // intent.
        channelId = app.lastChannelId;
        statusBarView.updateStatus();
        if (null != volumeSeekBar) volumeSeekBar.setProgress(
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Closes an overlay still open from before the page was left.
        dismissFragment();

        // Skipped on the first resume, when the load started by loadChannel has not yet set
        // historyLoaded.
        if (historyLoaded) reloadMessages(false);

        currentChannelId = channelId;

        NotificationManager notifManager = (NotificationManager)getSystemService(Context.
                NOTIFICATION_SERVICE);
        // Removes the notification posted with this channel id as its tag and 0 as its id.
        notifManager.cancel(channelId, 0);

        broadcastManager.registerReceiver(updatedReceiver, updatedFilter);
        broadcastManager.registerReceiver(fragmentActionReceiver, fragmentActionFilter);
        (new ChannelDbManager(this)).updateUnreadCount(channelId, 0);

        broadcastManager.sendBroadcast(readAllIntent);
        StreamingAudioMessage.historyVisible = true;
        // Channels whose id contains "##" disable PcmPlayer while visible; onPause enables it
        // again. The same marker gates auto-play in MessageUpdatedReceiver.
        if (channelId.contains("##")) PcmPlayer.setEnabled(false);
        if (!firstResume) {
            // mark the channel as read again on every later resume
            broadcastManager.sendBroadcast(readAllIntent);
        } else {
            firstResume = false;
        }
    }

    @Override
    protected void onRecordingStarted() {
        // Called on the start of a recording; the timer and the button's recording state are shown
        // together and reset together in onRecordingStopped.
        timerFragment.show();
        actionButton.showRecording();
    }

    @Override
    protected void onRecordingStopped() {
        timerFragment.hide();
        actionButton.showIdle();
    }

    protected void initFilters() {
        // Only these three actions reach FragmentActionReceiver, which switches on the same
        // strings.
        fragmentActionFilter = new IntentFilterBuilder()
                .addAction("wt.PAGE_HIDE_FRAGMENT")
                .addAction("wt.SHOW_MEMBER_PROFILE_FRAGMENT")
                .addAction("wt.STICKER_SELECT")
                .build();

        fragmentActionReceiver = new FragmentActionReceiver(this);
    }

    protected void loadChannel(Intent intent) {
        // The intent must carry the channel_id of a channel the store knows, because getChannel's
        // result is used without a null check.
        channelId = intent.getStringExtra("channel_id");
        app.lastChannelId = channelId;
        Log.w(TAG, channelId);
        channelItem = (new ChannelDbManager(this)).getChannel(channelId);
        setTitle(channelItem.title);
        Log.w(TAG, channelItem.toString());

        ChannelNotificationButton notiButton = (ChannelNotificationButton)
                findViewById(R.id.channel_noti_button);
        notiButton.setChannelId(channelId);

        statusBarView.setPageTitle("Channel",
                "#" + channelItem.title);

        // Refreshes the read-all packet so later read-all broadcasts name this channel.
        Packet readAllPack = new Packet();
        readAllPack.put("channel_id", channelId);
        readAllIntent.putExtra("packet", readAllPack);

        // Dropping the adapter and detaching it makes LoadMessagesTask build a new MessageAdapter
        // for the new channel and ShowMessagesTask attach it rather than notify the old one.
        messageAdapter = null;
        messageListView.setAdapter(null);
        messageListView.setOnScrollUpListener(new ScrollUpListener(this));

        // Local messages are shown first; the download that follows reloads the list again once
        // its insert is done.
        reloadMessages(true);
        prepareRecorder();

        runInBackground(new HistoryDownloadTask(this));
    }

    protected void showMemberProfile(String memberId,
                                     String memberName,
                                     boolean noChatButton) {
        // Pops an open overlay first, so the profile replaces it rather than stacking on top.
        dismissFragment();

        Bundle b = new Bundle();
        b.putString("member_id", memberId);
        b.putString("member_name", memberName);
        b.putBoolean("no_chat", noChatButton);
        memberProfileFragment.setArguments(b);

        // The same zoom animations serve enter, exit, pop-enter and pop-exit, and the back-stack
        // entry lets back or dismissFragment remove the profile.
        fragmentManager.beginTransaction().
                setCustomAnimations(R.anim.member_profile_zoom_in,
                        R.anim.member_profile_zoom_out,
                        R.anim.member_profile_zoom_in,
                        R.anim.member_profile_zoom_out).
                replace(R.id.full_fragment_container,
                        memberProfileFragment).addToBackStack(null).commit();
        hideKeyboard(actionButton);
    }

    protected void reloadMessages(boolean andScrollToBottom) {
        // A reload with no follow-up task.
        loadMessages(andScrollToBottom, null);
    }

    protected void loadMessages(boolean andScrollToBottom,
                                final Runnable afterLoadedOp) {
        // The load runs off the UI thread; the list is updated later through runOnUiThread.
        runInBackground(new LoadMessagesTask(this, andScrollToBottom, afterLoadedOp));
    }

    /**
     * Handles each message update: reloads the list, keeping the view at the bottom only if the
     * user was already there, may queue auto-play of a new audio message, and marks the channel
     * read.
     */
    private static class MessageUpdatedReceiver extends BroadcastReceiver {
        final HistoryPage page;

        MessageUpdatedReceiver(HistoryPage page) {
            this.page = page;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Runnable run = null;
            boolean atBottom = false;
            // Until the first load has finished the list is treated as not at the bottom, so the
            // reload will not scroll.
            if (page.historyLoaded)
                atBottom = page.messageListView.isScrolledToBottom();
            String event;
            try {
                // An intent without extras throws here; event becomes null and the list is still
                // reloaded.
                event = intent.getExtras().getString("event");
            } catch (NullPointerException x) {
                x.printStackTrace();
                event = null;
            }
            if ("message_receive".equals(event)) {
                String msg_type = intent.getStringExtra("msg_type");
                // auto-play a new audio message from someone else in a streaming channel
                if (page.channelId.contains("##") && atBottom && msg_type.equals(Message.TYPE_STREAMING_AUDIO) &&
                        StreamingAudioMessage.activeMessages.isEmpty() &&
                        !Me.getMemberId().equals(intent.getStringExtra("member_id"))) {
                    // Passed as the load's callback so playback is requested only after the
                    // reloaded list includes the message.
                    run = new PlayAudioMessageTask(this, intent);
                }
            }
            page.loadMessages(atBottom, run);
            // The page is showing the channel, so each update also marks it read.
            page.broadcastManager.sendBroadcast(page.readAllIntent);
        }
    }

    /**
     * Requests playback of one message by broadcasting an action with its msg_id appended, so only
     * a listener for that id acts on it.
     */
    private static class PlayAudioMessageTask implements Runnable {
        final MessageUpdatedReceiver receiver;
        final Intent intent;

        PlayAudioMessageTask(MessageUpdatedReceiver receiver, Intent intent) {
            this.receiver = receiver;
            this.intent = intent;
        }

        @Override
        public void run() {
            Intent i = new Intent("wt.AUDIO_MESSAGE_PLAY_" + intent.getStringExtra("msg_id"));
            receiver.page.broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Closes any open overlay, shows the addon fragment as a back-stack entry and hides the
     * keyboard.
     */
    private static class AddonButtonListener implements View.OnClickListener {
        final HistoryPage page;

        AddonButtonListener(HistoryPage page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            page.dismissFragment();
            page.fragmentManager.beginTransaction().
                    replace(R.id.full_fragment_container,
                            page.messageAddonFragment).addToBackStack(null).commit();
            page.hideKeyboard(v);
        }
    }

    /**
     * Same pattern as the addon button, with the sticker picker in the shared container.
     */
    private static class StickerButtonListener implements View.OnClickListener {
        final HistoryPage page;

        StickerButtonListener(HistoryPage page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            page.dismissFragment();
            page.fragmentManager.beginTransaction().
                    replace(R.id.full_fragment_container,
                            page.stickerFragment).addToBackStack(null).commit();
            page.hideKeyboard(v);
        }
    }

    /**
     * Sends the text field's contents as a text message for the current channel.
     */
    private static class SendButtonListener implements View.OnClickListener {
        final HistoryPage page;

        SendButtonListener(HistoryPage page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            // Leading and trailing whitespace is trimmed before packing.
            String message = page.textField.getText().toString().trim();
            Packet data = Packet.packingUp(page.app, Message.TYPE_TEXT, message, page.channelId);
            page.sendPacket(data);
            // The field is cleared only after the packet has been handed to sendPacket.
            page.textField.setText("");
        }
    }

    /**
     * The talk button starts or stops a recording.
     */
    private static class TalkListener implements ActionButton.OnTalkListener {
        final HistoryPage page;

        TalkListener(HistoryPage page) {
            this.page = page;
        }

        @Override
        public void onTalk() {
            page.toggleRecording();
        }
    }

    /**
     * Writes the slider's value straight to the music stream's volume.
     */
    private static class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final HistoryPage page;

        VolumeSeekBarListener(HistoryPage page) {
            this.page = page;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar,
                                      int progress,
                                      boolean fromUser) {
            // fromUser is not checked, so the setProgress call in onResume also passes through
            // here and writes the same volume back.
            if (page.volumeUnmuted) {
                page.audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC, progress,
                        AudioManager.FLAG_PLAY_SOUND);
            } else {
                page.audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC, progress, 0);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Carries out overlay actions broadcast by other components: hide the current overlay, show a
     * member profile, or send a chosen sticker.
     */
    private static class FragmentActionReceiver extends BroadcastReceiver {
        final HistoryPage page;

        FragmentActionReceiver(HistoryPage page) {
            this.page = page;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "wt.PAGE_HIDE_FRAGMENT":
                    page.dismissFragment();
                    break;
                case "wt.SHOW_MEMBER_PROFILE_FRAGMENT":
                    String memberId = intent.getStringExtra("member_id");
                    String memberName = intent.getStringExtra("member_name");
                    // Read from the extra "no_chat_button" and passed on as the "no_chat" profile
                    // argument.
                    boolean noChatButton =
                            intent.getBooleanExtra("no_chat_button", false);
                    page.showMemberProfile(memberId, memberName, noChatButton);
                    break;
                case "wt.STICKER_SELECT":
                    String stickerId = intent.getStringExtra("sticker_id");
                    // The sticker payload is the JSON text of an object holding the id, for
                    // example {"sticker_id":"s1"}.
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("sticker_id", stickerId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Packet packet = Packet.packingUp(page.app, Message.TYPE_STICKER,
                            jo.toString(), page.channelId);
                    page.sendPacket(packet);
                    // Closes the sticker picker after the sticker is sent.
                    page.dismissFragment();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scrolling up to the first row loads older messages.
     */
    private static class ScrollUpListener implements MessageListView.OnScrollUpListener {
        final HistoryPage page;

        ScrollUpListener(HistoryPage page) {
            this.page = page;
        }

        @Override
        public void onScrollUp() {
            // Ignored until the first load has created the adapter.
            if (page.messageAdapter == null) return;
            // The adapter is asked to load older messages first; the reload then passes false so
            // the list is not moved to the bottom.
            page.messageAdapter.loadOlder();
            page.reloadMessages(false);
        }
    }

    /**
     * Fetches the channel's history from the API into the store, then reloads the list. Runs in the
     * background.
     */
    private static class HistoryDownloadTask implements Runnable {
        final HistoryPage page;

        HistoryDownloadTask(HistoryPage page) {
            this.page = page;
        }

        @Override
        public void run() {
            try {
                // Builds apiUrl + "/v1/channels/" + the encoded id + "/messages" with the pass_key
                // header; Uri.encode turns "a##b" into "a%23%23b". get() blocks until the response
                // arrives, which is why this runs in the background.
                Response<JsonObject> response = Ion.with(page)
                        .load(page.app.getApiUrl() + "/v1/channels/" + Uri.encode(page.channelId) + "/messages")
                        .setHeader("pass_key", page.app.getPassKey())
                        .asJsonObject().withResponse().get();
                // Any status other than 200 is logged and the store is left unchanged.
                if (response.getHeaders().code() != 200) {
                    Log.w(TAG, "history not loaded: HTTP " + response.getHeaders().code());
                    return;
                }
                // The response's "data" array is inserted in one batch and the list reloads at the
                // bottom; any exception from the request, parsing or insert is logged and dropped.
                page.messageDbManager.batchInsert(response.getResult().getAsJsonArray("data"));
                page.reloadMessages(true);
            } catch (Exception e) {
                Log.w(TAG, "history not loaded", e);
            }
        }
    }

    /**
     * Prepares the message data off the UI thread, then hands display to ShowMessagesTask and runs
     * an optional follow-up.
     */
    private static class LoadMessagesTask implements Runnable {
        final HistoryPage page;
        final boolean scrollToBottom;
        final Runnable callback;

        LoadMessagesTask(HistoryPage page, boolean scrollToBottom,
                       Runnable callback) {
            this.page = page;
            this.scrollToBottom = scrollToBottom;
            this.callback = callback;
        }

        @Override
        public void run() {
            Log.v(TAG, "loading message");
            // The first run after loadChannel creates the adapter for the current channel; later
            // runs tell the existing adapter to reload.
            if (null == page.messageAdapter)
                page.messageAdapter = new MessageAdapter(
                        page, page.channelId);
            else
                page.messageAdapter.reload();

            // Posted to the UI thread because the list view may only be changed there.
            page.runOnUiThread(new ShowMessagesTask(this));

            if (!page.historyLoaded) page.historyLoaded = true;

            // The callback runs in the background after Utils.delay(page, 0.3D) returns;
            // MessageUpdatedReceiver uses this to start auto-play.
            if (null != callback) {
                Utils.delay(page, 0.3D);
                page.runInBackground(callback);
            }
        }
    }

    /**
     * On the UI thread, attaches the adapter the first time and afterwards only notifies it of
     * changes.
     */
    private static class ShowMessagesTask implements Runnable {
        final LoadMessagesTask loadTask;

        ShowMessagesTask(LoadMessagesTask loadTask) {
            this.loadTask = loadTask;
        }

        @Override
        public void run() {
            Log.v(TAG, "message loaded");
            if (null == loadTask.page.messageListView.getAdapter())
                loadTask.page.messageListView.setAdapter(
                        loadTask.page.messageAdapter);
            else
                loadTask.page.messageAdapter.notifyDataSetChanged();

            // scroll to bottom
            if (loadTask.scrollToBottom) loadTask.page.messageListView.postDelayed(
                    new ScrollToBottomTask(this), 150L);
        }
    }

    /**
     * Moves the selection to the last row; for example 40 messages give row 39.
     */
    private static class ScrollToBottomTask implements Runnable {
        final ShowMessagesTask showTask;

        ScrollToBottomTask(ShowMessagesTask showTask) {
            this.showTask = showTask;
        }

        @Override
        public void run() {
            showTask.loadTask.page.messageListView.setSelection(
                    showTask.loadTask.page.messageAdapter.getCount() - 1);
        }
    }
}
