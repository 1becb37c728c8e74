/*
 * Captures microphone audio on its own thread for as long as the recording flag stays set, encodes
 * it frame by frame and batches the frames into chunks broadcast as Packets. toggleRecording
 * starts and stops it, and subclasses react through onRecordingStarted and onRecordingStopped.
 * prepareRecorder must run before a recording starts, because record() hands bufferSize to
 * AudioRecord.
 */
package com.misator.android.page;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.misator.android.packet.Packet;
import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexEncoder;
import com.whereteam.library.Base91;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * A page that records push-to-talk audio for its channel: 16 kHz mono in 20 ms Speex wide-band
 * frames, sent live in chunks of one audio_id through the service ("wt.STREAMING_AUDIO_SEND"); the
 * last chunk has end set.
 */
public class AudioRecorderPage extends BasePage {
    protected static final int SAMPLE_RATE = 16000;
    protected static final int FRAME_SAMPLES = 320;
    protected static final int FRAMES_PER_CHUNK = 10;

    protected String channelId;
    /**
     * It is written on the calling thread and read by the recorder thread, which ends its loop
     * once it sees false.
     */
    protected volatile boolean recording;
    protected int bufferSize;

    public boolean isRecording() {
        return recording;
    }

    public void toggleRecording() {
        if (recording) stopRecording();
        else startRecording();
    }

    protected void prepareRecorder() {
        // The buffer holds at least one chunk of 16-bit samples, 320 × 2 bytes × 10 frames = 6400
        // bytes, or the device minimum if that is larger.
        bufferSize = Math.max(FRAME_SAMPLES * 2 * FRAMES_PER_CHUNK, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
    }

    protected void startRecording() {
        recording = true;
        final String audioId = UUID.randomUUID().toString();
        // Copied so that a later change of channelId does not move a recording that is already
        // running.
        final String channel = channelId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(audioId, channel);
            }
        }, "recorder " + audioId).start();
        onRecordingStarted();
    }

    public void stopRecording() {
        if (!recording) return;
        recording = false;
        onRecordingStopped();
    }

    protected void onRecordingStarted() {
    }

    protected void onRecordingStopped() {
    }

    protected void record(String audioId, String channel) {
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        SpeexEncoder encoder = new SpeexEncoder(FrequencyBand.WIDE_BAND, 5);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        short[] frame = new short[FRAME_SAMPLES];
        int frameLength = 0;
        int frames = 0;
        recorder.startRecording();
        while (recording) {
            int read = 0;
            while (read < FRAME_SAMPLES && recording) {
                int n = recorder.read(frame, read, FRAME_SAMPLES - read);
                // A negative read is an error code; it ends the fill and, through the
                // partial-frame check below, ends the recording.
                if (n < 0) break;
                read += n;
            }
            // A frame cut short by stopping or by an error is dropped, not encoded.
            if (read < FRAME_SAMPLES) break;
            byte[] encoded = encoder.encode(frame);
            frameLength = encoded.length;
            chunk.write(encoded, 0, encoded.length);
            // Every tenth frame, that is every 200 ms of audio, goes out as a chunk with end
            // false.
            if (++frames % FRAMES_PER_CHUNK == 0) {
                sendChunk(audioId, channel, chunk, frameLength, false);
            }
        }
        recorder.stop();
        recorder.release();
        // The final chunk holds the frames since the last send, none if the frame count was a
        // multiple of ten, and has end set to true.
        sendChunk(audioId, channel, chunk, frameLength, true);
    }

    protected void sendChunk(String audioId, String channel, ByteArrayOutputStream chunk, int frameLength, boolean end) {
        Packet packet = new Packet();
        packet.put("audio_id", audioId);
        packet.put("channel_id", channel);
        packet.put("data", new String(Base91.encode(chunk.toByteArray())));
        // frame_length is the size of the last encoded frame, or 0 if no frame was encoded.
        packet.put("frame_length", frameLength);
        packet.put("end", end);
        chunk.reset();
        broadcastManager.sendBroadcast(new Intent("wt.STREAMING_AUDIO_SEND").putExtra("packet", packet));
    }
}
