/*
 * Application object that loads settings from Conf at startup, writes first-run defaults, and
 * turns two local call broadcasts into CallingService starts after recording the member's channel.
 * It caches the pass key and a few Conf-backed flags in fields whose setters mostly persist them.
 * deleteAllData wipes every local database and the sticker folder. It also names the service and
 * watchdog classes and the node, API and CDN URLs that the core layer and WttService use.
 * initSettings must run Conf.init before anything reads Conf, getPassKey included.
 */
package com.misator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.MapsInitializer;
import com.whereteam.core.CoreApp;
import com.whereteam.core.db.StickerDbManager;
import com.whereteam.library.IntentFilterBuilder;
import com.whereteam.library.db.ConfigDbManager;
import com.whereteam.library.util.FileUtils;
import com.whereteam.library.util.Utils;
import com.misator.android.calling.CallingService;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MemberDbManager;
import com.misator.android.db.MessageDbManager;
import com.misator.android.item.MemberItem;
import com.misator.android.page.BasePage;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mobi.zeeya.android.R;

public class WttApp extends CoreApp {
    /**
     * Mirrors the play_audio_outside_app setting; it is loaded in initSettings and its setter
     * keeps it in step with Conf.
     */
    protected boolean playAudioOutsideApp;
    /**
     * Loaded from base_station_mode at startup; its setter changes only this field, so the value
     * stored in Conf stays as it was.
     */
    protected boolean baseStationMode;
    /**
     * Stays -1 until a full member load has been recorded, which is the default initSettings reads
     * back.
     */
    protected long lastAllMemberLoadedTime;

    public String configValue;
    /**
     * Created empty in initSettings, so it is null before that method has run.
     */
    public ConcurrentHashMap<String, Boolean> flags;

    protected final String logTag;

    public WttApp() {
        logTag = "WttApp";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
    }

    @Override
    public void deleteAllData() {
        Log.w(logTag, "delete pass_key and all sqlite databases");
        // Clearing the cached key makes the next getPassKey read Conf again instead of returning
        // the old value.
        passKey = null;
        resetConnection();
        new ChannelDbManager(this).clear();
        new MemberDbManager(this).clear();
        new MessageDbManager(this).clear();
        new ConfigDbManager(this).clear();
        new StickerDbManager(this).clear();
        // Removes the sticker files under the app's files directory, alongside the sticker table
        // cleared above.
        FileUtils.deleteDir(new File(getFilesDir() + "/sticker/"));
    }

    public long getLastAllMemberLoadedTime() {
        return lastAllMemberLoadedTime;
    }

    public void setLastAllMemberLoadedTime(long value) {
        lastAllMemberLoadedTime = value;
        // Persisted so that initSettings can restore the value after a restart.
        Conf.putLong("lastAllMemberLoadedTime", value);
    }

    @Override
    public String getMediaDir() {
        // The path ends with a separator, so callers can append a file name directly.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "GroupVoice" + File.separator;
    }

    @Override
    public String getAppName() {
        return "WttApp";
    }

    @Override
    public String getPassKey() {
        // The key is loaded lazily from Conf; a null result is not cached, so each call asks Conf
        // again until a key exists.
        if (passKey == null) {
            passKey = Conf.getPassKey();
        }
        return passKey;
    }

    public boolean isActive() {
        // The app counts as active while any page is current, and at all times when audio may play
        // outside the app.
        return !BasePage.currentPage.isEmpty() || playAudioOutsideApp;
    }

    public void setPlayAudioOutsideApp(boolean playAudioOutsideApp) {
        this.playAudioOutsideApp = playAudioOutsideApp;
        Conf.putBoolean("play_audio_outside_app", playAudioOutsideApp);
    }

    public boolean isBaseStationMode() {
        return baseStationMode;
    }

    public void setBaseStationMode(boolean baseStationMode) {
        this.baseStationMode = baseStationMode;
    }

    private void handleIncomingCall(Intent intent) {
        Log.w(logTag, "calling incoming call");
        String callingServer = intent.getStringExtra("calling_server");
        String callingId = intent.getStringExtra("calling_id");
        String memberId = intent.getStringExtra("member_id");
        String memberName = intent.getStringExtra("member_name");
        // ACTION_INCOMING is what incoming calls pass, with the server taken from the broadcast.
        startCallingService(CallingService.ACTION_INCOMING, callingServer, callingId, memberId, memberName);
        new ChannelDbManager(this).updateTime(MemberItem.getChannelId(memberId), System.currentTimeMillis());
    }

    private void handleNewCall(Intent intent) {
        Log.w(logTag, "calling new call");
        // Only one call runs at a time: while CallingService reports a call in progress, the
        // request just shows a toast.
        if (CallingService.isCalling) {
            Toast.makeText(getApplicationContext(), Utils.getString(R.string.app_name) + " in calling", Toast.LENGTH_SHORT).show();
        } else {
            String uuid = UUID.randomUUID().toString();
            String memberId = intent.getStringExtra("member_id");
            String memberName = intent.getStringExtra("member_name");
            // Outgoing calls use ACTION_OUTGOING, no server and a fresh random UUID as the calling
            // id.
            startCallingService(CallingService.ACTION_OUTGOING, null, uuid, memberId, memberName);
            new ChannelDbManager(this).updateTime(MemberItem.getChannelId(memberId), System.currentTimeMillis());
        }
    }

    private void startCallingService(int action, String server, String callingId, String memberId, String memberName) {
        // The channel is saved under the member's name before the service starts, so the row
        // exists for the updateTime that both callers run next.
        new ChannelDbManager(this).saveChannel(MemberItem.getChannelId(memberId), memberName);
        Intent intent = new Intent(this.context, CallingService.class);
        intent.putExtra("action", action);
        intent.putExtra("member_id", memberId);
        intent.putExtra("member_name", memberName);
        intent.putExtra("calling_id", callingId);
        intent.putExtra("calling_server", server);
        startService(intent);
    }

    @Override
    protected void initSettings() {
        super.initSettings();

        Conf.init(this, new ConfigDbManager(this));
        // Read right after Conf.init; WttService later passes this value to joinTalkChannel.
        configValue = Conf.getConfigValue();

        flags = new ConcurrentHashMap<String, Boolean>();

        // first run without a pass key: write the default settings
        if (getPassKey() == null) {
            Conf.putBoolean("noti_enable", true);
            Conf.putBoolean("noti_en_sound", true);
            Conf.putString("noti_sound", "content://settings/system/notification_sound");
            Conf.putBoolean("noti_vibrate", true);
            Conf.putBoolean("noti_light", true);
            Conf.putBoolean("always_on_screen", true);
            Conf.putBoolean("play_audio_outside_app", true);
            Conf.putBoolean("use_bluetooth_mic", false);
            Conf.putBoolean("volume_key_ptt", false);
            Conf.putBoolean("report_location", true);
            Conf.putBoolean("attach_location", true);
            Conf.putBoolean("base_station_mode", false);
        }
        lastAllMemberLoadedTime = Conf.getLong("lastAllMemberLoadedTime", -1L);

        // These reads follow the defaults above, so on a first run playAudioOutsideApp comes out
        // true from the written default, not false from the fallback given here.
        playAudioOutsideApp = Conf.getBoolean("play_audio_outside_app", false);
        baseStationMode = Conf.getBoolean("base_station_mode", false);

        IntentFilter filter = new IntentFilterBuilder()
                .addAction("wt.CALLING_NEW_CALL")
                .addAction("wt.CALLING_INCOMING_CALL")
                .build();
        // Registered with the local broadcast manager for the life of the application; only the
        // two calling actions in the filter reach this receiver.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if("wt.CALLING_NEW_CALL".equals(action))
                    handleNewCall(intent);
                else if("wt.CALLING_INCOMING_CALL".equals(action))
                    handleIncomingCall(intent);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // A failure to initialize maps is only printed, so startup goes on without it.
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void configureServices() {
        // appTag is set before the super call, while the service and watchdog classes are assigned
        // after it and so replace any values it sets.
        appTag = "WttApp";
        super.configureServices();
        serviceClass = WttService.class;
        watchdogClass = WttWatchdog.class;
    }

    public String getNodeUrl() {
        // The system property overrides the default; SocketConnectRunnable connects to this URL.
        return System.getProperty("wtt.node_url", "https://node.groupvoice.example/");
    }

    @Override
    public String getApiUrl() {
        return System.getProperty("wtt.api_url", "https://api.groupvoice.example");
    }

    @Override
    public String getCdnUrl() {
        return System.getProperty("wtt.cdn_url", "http://cdn.pushvoice.example");
    }
}
