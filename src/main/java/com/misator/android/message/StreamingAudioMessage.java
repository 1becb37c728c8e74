package com.misator.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexDecoder;
import com.whereteam.library.Base91;
import com.whereteam.library.util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import mobi.zeeya.android.R;

/**
 * A push-to-talk recording, data {"audio_id","frame_length","data": basE91 of its Speex frames}.
 * A tap or "wt.AUDIO_MESSAGE_PLAY_<msg_id>" plays it on its own track; while the chat page shows,
 * the next message of the channel is asked to play after it.
 */
public class StreamingAudioMessage extends BaseMessage {
	/**
	 * Ids of the messages playing now: each load of the list builds new rows, and all rows of an id
	 * hear its play broadcast.
	 */
	public static final Set<String> activeMessages = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * True while the chat page is resumed.
	 */
	public static volatile boolean historyVisible = false;

	protected volatile boolean stopped;
	protected BroadcastReceiver audioReceiver;

	public StreamingAudioMessage(FragmentActivity activity) {
		super(activity);
	}

	@Override
	public View createView() {
		View view = super.createView();
		IntentFilter filter = new IntentFilter("wt.AUDIO_MESSAGE_PLAY_" + messageId);
		filter.addAction("wt.AUDIO_MESSAGE_STOP_ALL");
		audioReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("wt.AUDIO_MESSAGE_STOP_ALL".equals(intent.getAction())) {
					stopped = true;
					localBroadcastManager.unregisterReceiver(this);
				} else {
					play();
				}
			}
		};
		localBroadcastManager.registerReceiver(audioReceiver, filter);
		return view;
	}

	@Override
	protected View createLeftView() {
		View view = super.createLeftView();
		inflateAudio();
		return view;
	}

	@Override
	protected View createRightView() {
		View view = super.createRightView();
		inflateAudio();
		return view;
	}

	protected void inflateAudio() {
		dataStub.setLayoutResource(R.layout.inc_message_audio);
		TextView content = (TextView) dataStub.inflate();
		content.setText(String.format(Locale.getDefault(), Utils.getString(R.string.voice_message), getDuration()));
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});
		setLongClickListener(content);
	}

	/**
	 * Seconds of sound: each Speex frame holds 20 ms.
	 */
	protected double getDuration() {
		try {
			JSONObject data = new JSONObject(messageData);
			return Base91.decode(data.getString("data").getBytes()).length / frameLength(data) * 0.02;
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * Plays the recording in the background; does nothing while it already plays.
	 */
	public void play() {
		if (!activeMessages.add(messageId)) return;
		stopped = false;
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				playRecording();
				activeMessages.remove(messageId);
				if (!stopped && historyVisible) {
					String next = dbManager.getNextAudioMessageId(StreamingAudioMessage.this);
					if (next != null)
						localBroadcastManager.sendBroadcast(new Intent("wt.AUDIO_MESSAGE_PLAY_" + next));
				}
			}
		});
	}

	/**
	 * Bytes per Speex frame; as in PcmPlayer, a missing or non-positive one (a recording with no
	 * frame) falls back to 42.
	 */
	protected static int frameLength(JSONObject data) {
		int frameLength = data.optInt("frame_length");
		return frameLength > 0 ? frameLength : 42;
	}

	protected void playRecording() {
		try {
			JSONObject data = new JSONObject(messageData);
			byte[] frames = Base91.decode(data.getString("data").getBytes());
			int frameLength = frameLength(data);
			SpeexDecoder decoder = new SpeexDecoder(FrequencyBand.WIDE_BAND);
			int bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			track.play();
			for (int i = 0; i + frameLength <= frames.length && !stopped; i += frameLength) {
				short[] pcm = decoder.decode(Arrays.copyOfRange(frames, i, i + frameLength));
				track.write(pcm, 0, pcm.length);
			}
			track.stop();
			track.release();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getContentText() {
		return null;
	}

	protected boolean isCopyable() {
		return false;
	}
}
