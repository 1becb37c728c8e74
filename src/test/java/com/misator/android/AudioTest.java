/*
 * Robolectric tests for push-to-talk audio: recording and streaming from the talk button, playing
 * live streams, playing audio messages on tap or by themselves, PcmPlayer's ordering, and key
 * handling. A shadowed microphone yields a 500 Hz tone at 16 kHz. Helpers encode tones as
 * wide-band Speex, wrap them as Base91 streaming_audio packets and measure what played. All PCM
 * written to tracks is appended to played. Tests count played frames of 320 samples (640 bytes)
 * and measure a tone's amplitude with a one-bin Fourier sum to tell which recording played. While
 * a test holds gate, the audio listener blocks after each write, so playback can be frozen at a
 * known frame.
 */
package com.misator.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MessageDbManager;
import com.misator.android.media.PcmPlayer;
import com.misator.android.message.StreamingAudioMessage;
import com.misator.android.packet.Packet;
import com.misator.android.page.HistoryPage;
import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexDecoder;
import com.purplefrog.speexjni.SpeexEncoder;
import com.whereteam.library.Base91;
import com.whereteam.library.util.Utils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import mobi.zeeya.android.R;

/** The microphone gives a 500 Hz tone at real pace; tracks play into played, waiting at each frame while the test holds gate. */
@Config(shadows = AudioTest.Track.class)
public class AudioTest extends WttTestCase {
    /**
     * Holds little-endian 16-bit samples in the order they were written to any track; frames() and
     * played() read it.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * The audio listener enters a synchronized block on this lock after every write, so while a
     * test holds the lock playback stalls right after the current frame.
     */
    final Object gate = new Object();

    /** Hands short writes, which ShadowAudioTrack leaves out, to its listeners as bytes. */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] s, int off, int n, int format, boolean blocking) {
            // Each short becomes two little-endian bytes, so n samples take n * 2 bytes.
            ByteBuffer b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
            b.asShortBuffer().put(s, off, n);
            // The byte count is halved so that callers get back a count in samples, as they passed
            // in.
            return native_write_byte(b.array(), 0, n * 2, format, blocking) / 2;
        }
    }

    @Before
    public void soundDevices() {
        // The frame is appended before the gate is taken, so a stalled frame is already counted.
        ShadowAudioTrack.addAudioDataListener((t, d, f) -> {
            played.writeBytes(d);
            synchronized (gate) {
            }
        });
        // Each AudioRecord gets a fresh source, and its counter n carries the sine's phase across
        // reads.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInShortArray(short[] a, int off, int len, boolean blocking) {
                // len / 16 milliseconds is the real duration at 16 kHz: 320 samples sleep 20 ms.
                Utils.sleep(len / 16, "mic");
                for (int i = 0; i < len; i++) a[off + i] = sample(500, n++);
                return len;
            }
        });
    }

    static short sample(int hz, int n) {
        // Amplitude 8000 at a 16 kHz sample rate; a 500 Hz cycle spans 32 samples.
        return (short) (8000 * Math.sin(2 * Math.PI * hz * n / 16000));
    }

    /** Speex frames of a hz tone (0: silence). */
    static byte[] speex(int hz, int frames) {
        SpeexEncoder e = new SpeexEncoder(FrequencyBand.WIDE_BAND, 5);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        short[] f = new short[320];
        // The sample index runs on across frames, so the tone's phase stays continuous between
        // encoded frames.
        for (int n = 0; n < frames * 320; n++) {
            f[n % 320] = sample(hz, n);
            // A frame is encoded each time the 320-sample buffer fills, when n % 320 is 319, so
            // only whole frames are written.
            if (n % 320 == 319) o.writeBytes(e.encode(f));
        }
        return o.toByteArray();
    }

    static Packet chunk(String audioId, String channelId, int hz, int frames, boolean end) {
        // frame_length 42 gives the byte size of each encoded Speex frame in the data.
        return json("audio_id", audioId, "channel_id", channelId, "data", new String(Base91.encode(speex(hz, frames))),
                "frame_length", 42, "end", end);
    }

    /** The amplitude of the hz tone in pcm. */
    static double level(short[] pcm, int hz) {
        double re = 0, im = 0;
        for (int n = 0; n < pcm.length; n++) {
            re += pcm[n] * Math.cos(2 * Math.PI * hz * n / 16000);
            im += pcm[n] * Math.sin(2 * Math.PI * hz * n / 16000);
        }
        // For a pure tone of amplitude A, the correlation magnitude is about A * N / 2, so scaling
        // by 2 / N gives A back: the 8000 tone reads near 8000, and the thresholds of 6000 and
        // 1000 tell present from absent.
        return Math.hypot(re, im) * 2 / pcm.length;
    }

    int frames() {
        // 640 bytes make one frame of 320 16-bit samples.
        return played.size() / 640;
    }

    short[] played(int from, int to) {
        short[] s = new short[(to - from) * 320];
        // Copies frames from the index from up to, but not including, the index to.
        ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(from * 320, s);
        return s;
    }

    ActivityController<HistoryPage> open(String channelId) {
        // setup creates, starts and resumes the page for the channel.
        return Robolectric.buildActivity(HistoryPage.class, new Intent(app, HistoryPage.class).putExtra("channel_id", channelId)).setup();
    }

    static long timers() {
        // Counts live threads named TimerFragment.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("TimerFragment")).count();
    }

    /** The peer's recording of 10 frames in ##2, once the app has stored it. */
    void record(Peer peer, String audioId, int hz) {
        peer.emit("streaming_audio", chunk(audioId, "##2", hz, 10, true));
        // A single 10-frame chunk with end set is a whole recording; the wait ends once the
        // database holds it under its audio id.
        waitFor(audioId, () -> new MessageDbManager(app).getItem(audioId) != null);
    }

    /** The same while the page shows: once its row is in the list and the page has scrolled (if it does). */
    void arrive(Peer peer, String audioId, int hz, ListView list) {
        // The row count is taken before emitting, so the wait can see the new row.
        int n = list.getCount();
        peer.emit("streaming_audio", chunk(audioId, "##2", hz, 10, true));
        waitFor(audioId, () -> list.getCount() > n);
        // 200 ms of main-looper time lets the page scroll and react to the new row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Job 16: the talk button records the microphone, streams it live to the channel and ends it as an audio message; the timer shows meanwhile. */
    @Test
    public void talkButtonStreamsRecording() throws Exception {
        connect("key-alice");
        Peer bob = new Peer("key-bob", "streaming_audio", "message");
        ActivityController<HistoryPage> controller = open("##2");
        HistoryPage page = controller.get();
        long timers = timers();
        controller.pause().resume().pause().resume();
        // Two pause and resume cycles must not leave more TimerFragment threads than there were
        // before.
        assertTrue(timers() <= timers);
        View timer = page.findViewById(R.id.timer);
        Button talk = (Button) page.findViewById(R.id.action_btn);
        talk.performClick();
        assertTrue(timer.isShown());
        assertEquals("Stop", talk.getText().toString());
        List<JSONObject> chunks = bob.received.get("streaming_audio");
        waitFor("two chunks", () -> chunks.size() >= 2);
        talk.performClick();
        assertFalse(timer.isShown());
        JSONObject m = bob.await("message");
        // Every streamed chunk's audio_id equals the final message's msg_id, which ties the stream
        // to the stored message.
        for (JSONObject c : chunks) assertEquals(m.getString("msg_id"), c.getString("audio_id"));
        assertTrue(chunks.get(chunks.size() - 1).getBoolean("end"));
        byte[] data = Base91.decode(new JSONObject(m.getString("data")).getString("data").getBytes());
        SpeexDecoder decoder = new SpeexDecoder(FrequencyBand.WIDE_BAND);
        ShortBuffer pcm = ShortBuffer.allocate(data.length / 42 * 320);
        // The recording is split into 42-byte Speex frames, each decoding to 320 samples, so the
        // buffer holds frames * 320 samples.
        for (int i = 0; i < data.length; i += 42) pcm.put(decoder.decode(Arrays.copyOfRange(data, i, i + 42)));
        // More than 6400 samples means over 20 frames (0.4 s) were recorded, and a 500 Hz level
        // above 6000 shows the microphone tone survived encoding.
        assertTrue(pcm.capacity() > 6400 && level(pcm.array(), 500) > 6000);
        waitFor("stored", () -> new MessageDbManager(app).getItem(m.optString("msg_id")) != null);
    }

    /** Job 17: live audio of the talk channel and of a followed channel plays as it arrives. */
    @Test
    public void playsLiveAudio() {
        connect("key-alice");
        app.configValue = "##1";
        ChannelDbManager channels = new ChannelDbManager(app);
        waitFor("channels", () -> channels.getChannel("##2") != null);
        // ##2 is followed only after the channel sync has stored it.
        channels.setFollow("##2", true);
        Peer bob = new Peer("key-bob");
        bob.emit("streaming_audio", chunk("a", "##1", 500, 10, false));
        // A chunk without end still plays all of its 10 frames.
        waitFor("talk channel", () -> frames() == 10);
        bob.emit("streaming_audio", chunk("b", "##2", 1000, 10, true));
        waitFor("followed channel", () -> frames() == 20);
        // Frames 0 to 9 carry 500 Hz and frames 10 to 19 carry 1000 Hz, so the two streams played
        // in arrival order.
        assertTrue(level(played(0, 10), 500) > 6000 && level(played(10, 20), 1000) > 6000);
    }

    /** Job 18: a tap on an audio message plays its recording, and the next one follows. */
    @Test
    public void tapPlaysAudioMessages() {
        connect("key-alice");
        Peer bob = new Peer("key-bob");
        record(bob, "m1", 500);
        record(bob, "m2", 1000);
        ListView list = (ListView) open("##2").get().findViewById(R.id.message_list);
        waitFor("rows", () -> list.getChildCount() == 4);
        ArrayList<View> rows = new ArrayList<>();
        list.findViewsWithText(rows, "Voice message", View.FIND_VIEWS_WITH_TEXT);
        // 10 frames of 320 samples at 16 kHz last 0.2 s, the duration shown.
        assertEquals("Voice message (0.2 s)", ((TextView) rows.get(0)).getText().toString());
        rows.get(0).performClick();
        waitFor("both", () -> frames() >= 20 && StreamingAudioMessage.activeMessages.isEmpty());
        // Exactly 20 frames means each recording played once.
        assertEquals(20, frames());
        assertTrue(level(played(0, 10), 500) > 6000 && level(played(10, 20), 1000) > 6000);
    }

    /** PcmPlayer is off while a "##" chat page shows; it plays blocks by stream, then in order, and reads 42-byte frames when frame_length is missing, padding the last. */
    @Test
    public void pcmPlayerOrdersAndPadsFrames() throws Exception {
        connect("key-alice");
        ActivityController<HistoryPage> page = open("##1");
        // This chunk is queued while the ##1 page is resumed; its 500 Hz tone must not appear in
        // the frames checked at the end.
        PcmPlayer.enqueue(chunk("x", "##1", 500, 2, false));
        page.pause();
        Field f = PcmPlayer.class.getDeclaredField("dataBlocks");
        f.setAccessible(true);
        // Reads the player's private static block queue by reflection, to know when decoding has
        // caught up.
        Collection<?> blocks = (Collection<?>) f.get(null);
        // Holding gate stalls playback after its first frame, so the later chunks queue up before
        // any more frames play.
        synchronized (gate) {
            PcmPlayer.enqueue(chunk("a", "##1", 0, 2, false));
            waitFor("first frame", () -> frames() == 1);
            // Without frame_length, 142 bytes give three 42-byte frames plus 16 bytes padded into
            // a fourth, so b yields 4 blocks.
            PcmPlayer.enqueue(json("audio_id", "b", "data", new String(Base91.encode(Arrays.copyOf(speex(500, 4), 142)))));
            PcmPlayer.enqueue(chunk("a", "##1", 0, 2, false));
            // 7 counts the first a chunk's remaining block, b's 4 and the second a chunk's 2,
            // while the first block is held at gate.
            waitFor("decoded", () -> blocks.size() == 7);
            Field stop = PcmPlayer.class.getDeclaredField("stopBlock");
            stop.setAccessible(true);
            ((Collection<Object>) blocks).add(stop.get(null));
        }
        waitFor("played", () -> frames() == 8);
        // Both a chunks play first as silence in frames 0 to 3, then b's tone fills frames 4 to 7;
        // only frames 5 and 6 are measured, leaving out b's first frame and its padded last frame.
        assertTrue(level(played(0, 4), 500) < 1000 && level(played(5, 7), 500) > 6000);
    }

    /** Volume keys talk only when volume_key_ptt is on; back stops a recording. */
    @Test
    public void volumeKeysAndBack() {
        connect("key-alice");
        HistoryPage page = open("##2").get();
        View timer = page.findViewById(R.id.timer);
        // With volume_key_ptt off, a volume key starts no recording.
        press(page, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(timer.isShown());
        Conf.putBoolean("volume_key_ptt", true);
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(timer.isShown());
        // Releasing the held key ends the recording.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(timer.isShown());
        page.findViewById(R.id.action_btn).performClick();
        press(page, KeyEvent.KEYCODE_BACK);
        // Back stops the recording started by the action button and leaves the page open.
        assertFalse(timer.isShown());
        assertFalse(page.isFinishing());
    }

    static void press(HistoryPage page, int key) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        // A down event followed by an up event makes one full press.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** A new audio message plays by itself only at the bottom of the list, from another member, while none plays; leaving the page stops it. */
    @Test
    public void autoPlaysNewAudioMessages() {
        connect("key-alice");
        Peer bob = new Peer("key-bob"), me = new Peer("key-alice");
        // Five texts make the list long enough to be scrolled away from its bottom.
        for (int i = 0; i < 5; i++) bob.emit("message", json("msg_id", "t" + i, "channel_id", "##2", "type", "text", "data", "hi", "extra", "{}"));
        waitFor("texts", () -> server.messages("##2").size() == 5);
        ActivityController<HistoryPage> page = open("##2");
        ListView list = (ListView) page.get().findViewById(R.id.message_list);
        waitFor("rows", () -> list.getCount() == 7);
        list.setSelection(0);
        // "up" arrives while the list shows its top, so it must not play.
        arrive(bob, "up", 1000, list);
        list.setSelection(7);
        // At the bottom, a recording sent under my own key must not play either.
        arrive(me, "mine", 1000, list);
        synchronized (gate) {
            // b1 starts and stalls after its first frame, so b2 arrives while another message is
            // playing.
            arrive(bob, "b1", 500, list);
            waitFor("playing", () -> frames() == 1);
            arrive(bob, "b2", 1000, list);
        }
        waitFor("played", () -> frames() >= 20 && StreamingAudioMessage.activeMessages.isEmpty());
        // Exactly 20 frames, with 500 Hz then 1000 Hz: b1 and then b2 played, and up and mine
        // never did.
        assertEquals(20, frames());
        assertTrue(level(played(0, 10), 500) > 6000 && level(played(10, 20), 1000) > 6000);
        synchronized (gate) {
            arrive(bob, "b3", 500, list);
            waitFor("playing", () -> frames() == 21);
            // The page is paused while b3 is stalled after its first frame.
            page.pause();
        }
        waitFor("stopped", () -> StreamingAudioMessage.activeMessages.isEmpty());
        assertEquals(21, frames());
        // Only b3's first frame got out, and it carries the 500 Hz tone.
        assertTrue(level(played(20, 21), 500) > 1000);
    }
}
