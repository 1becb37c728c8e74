/*
 * Plays Speex wide-band audio that arrives in packets as 16 kHz mono 16-bit PCM. enqueue tags each
 * packet with a priority per audio_id and queues it. A producer thread decodes the packets into
 * DataBlocks held in a sorted set, and a player thread writes the lowest-ordered block to an
 * AudioTrack, so a stream seen earlier plays ahead of later ones. A watchdog thread stops both
 * threads with sentinel items once all work is drained, and the next enqueue starts them again.
 * All state is static and shared among these threads.
 */
package com.misator.android.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexDecoder;
import com.whereteam.library.Base91;
import com.whereteam.library.util.Utils;
import com.misator.android.WttApp;
import com.misator.android.packet.Packet;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingQueue;

public class PcmPlayer {

	private static class DataBlock implements Comparable<DataBlock> {
		public int priority;
		public int sequence;
		public short[] data;
		// orders by stream priority first, then by decode order
		@Override public int compareTo(DataBlock another) {
			int comparePriority = Integer.compare(priority, another.priority);
			if (comparePriority != 0) {
				return comparePriority;
			}
			return Integer.compare(sequence, another.sequence);
		}
		public DataBlock() { }
		public DataBlock(int priority, int sequence, short[] data) {
			this.priority = priority;
			this.sequence = sequence;
			this.data = data;
		}
	}

	/**
	 * Sorted by compareTo, so blocks with equal priority and sequence would count as one; the
	 * running sequence number keeps them distinct.
	 */
	protected static final ConcurrentSkipListSet<DataBlock> dataBlocks = new ConcurrentSkipListSet<DataBlock>();
	protected static final LinkedBlockingQueue<Packet> packetQueue = new LinkedBlockingQueue<Packet>();

	// sentinels that tell the player and producer threads to stop
	protected static DataBlock stopBlock;
	protected static Packet stopPacket;
	
	protected static ConcurrentHashMap<String, Integer> audioPriorities;
	/**
	 * Both counters restart at 0 in startThreads.
	 */
	protected static int nextPriority, sequenceNumber;
	
	protected static WttApp app = (WttApp) WttApp.getInstance();
	
	protected static SpeexDecoder speexDecoder = new SpeexDecoder(FrequencyBand.WIDE_BAND);
	protected static boolean enabled = true;
	
	protected static Thread playerThread, producerThread, watchdogThread;

	protected static AudioTrack audioTrack;
	
	public static void enqueue(Packet p) {
		if (!isEnabled()) return;
		
		if (!Utils.isAlive(playerThread) || !Utils.isAlive(producerThread)) {
			startThreads();
		}
		
		String audioId = p.getString("audio_id");
		int priority;
		// The first audio_id seen gets 0 and the next new one gets 1, and later packets of a known
		// id reuse its number. With ids "a" then "b", pending blocks of "a" play before those of
		// "b".
		if (audioPriorities.get(audioId) != null) {
			priority = audioPriorities.get(audioId);
		} else {
			priority = nextPriority++;
			audioPriorities.put(audioId, priority);
		}
		p.put("priority", priority);
		packetQueue.add(p);
	}

	// getters, setters
	
	public static boolean isEnabled() {
		// Also false while the app is inactive; enqueue then drops packets, and the threads drop
		// what they take.
		return enabled && app.isActive();
	}
	
	public static void setEnabled(boolean e) {
		enabled = e;
		if (!enabled) {
			clear();
		}
	}
	
	/**
	 * Drops queued packets and decoded blocks, and flush discards audio the track has buffered but
	 * not yet played.
	 */
	public static void clear() {
		packetQueue.clear();
		dataBlocks.clear();
		if (audioTrack != null) {
			audioTrack.flush();
		}
	}
	
	// audio codec
	
	protected static void decodePacket(Packet p) {
		// The Base91 text becomes bytes that are cut into frames of frame_length bytes each, with
		// 42 used when the value is not positive.
		byte[] uz = Base91.decode(p.getString("data").getBytes());
		int frameLength = p.getInt("frame_length");
		int priority = p.getInt("priority");
		if (frameLength <= 0) {
			frameLength = 42;
		}
		for (int i = 0; i < uz.length; i += frameLength) {
			// copyOfRange pads a short last frame with zeros: 100 bytes at 42 give frames 0-41,
			// 42-83 and 84-125, the last holding 26 zero bytes.
			byte[] encodedFrame = Arrays.copyOfRange(uz, i, i + frameLength);
			short[] shortFrame = speexDecoder.decode(encodedFrame);
			dataBlocks.add(new DataBlock(priority, sequenceNumber++, shortFrame));
		}
	}
	
	// audio track
	
	protected static void releaseTrack() {
		// stop is called only on an initialized track, but release always runs and the field
		// becomes null.
		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.stop();
		}
		audioTrack.release();
		audioTrack = null;
	}
	
	protected static void initTrack() {
        // 16000 Hz matches the wide-band decoder output; the buffer is the smallest size
        // AudioTrack allows for this format.
        int playBufSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT); // buffer size in bytes
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playBufSize, AudioTrack.MODE_STREAM);
        // The sentinels are recreated with each track and are matched by identity, not by value.
        // The stop block sorts after every stream, so blocks already decoded play first.
        stopBlock = new DataBlock(Integer.MAX_VALUE, 0, null);
        stopPacket = new Packet();
        try {
			// If play fails, the error is only printed and the loop still goes on writing.
			audioTrack.play();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	// threads
	
	protected static void playerLoop() {
		initTrack();
        while (true) {
        	// pollFirst takes the block with the lowest priority, then the lowest sequence; on an
        	// empty set the loop polls again without waiting.
        	DataBlock p = dataBlocks.pollFirst();
        	if (p != null) {
        		// Compared by identity, so only the sentinel made in initTrack ends the loop.
        		if (stopBlock == p) {
        			Log.w("PcmPlayer", "stopping player thread");
        			releaseTrack();
        			playerThread = null;
        			return;
        		}
	        	if (isEnabled()) {
		        	audioTrack.write(p.data, 0, p.data.length);
	        	}
        	}
        }
	}
	
	protected static void producerLoop() {
        try {
			while (true) {
				// take blocks until a packet arrives.
				Packet p = packetQueue.take();
				if (stopPacket == p) {
	    			Log.w("PcmPlayer", "stopping producer thread");
	    			producerThread = null;
					return;
				}
				if (isEnabled()) {
					decodePacket(p);
				}
        	}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	protected static void watchdogLoop() {
		// Waits until both threads are running and no packets or decoded blocks are pending, then
		// stops both.
		do {
			Utils.sleep(20.0, " PcmPlayer WttWatchdog");
		} while (!Utils.isAlive(playerThread) || dataBlocks.size() != 0
				|| !Utils.isAlive(producerThread) || packetQueue.size() != 0);
    	// With priority Integer.MAX_VALUE the stop block sorts after every stream block.
    	dataBlocks.add(stopBlock); // send stop signal
    	packetQueue.add(stopPacket); // send stop signal
	}
	
	protected static void startThreads() {
		// Only threads that are not alive are recreated, so a repeated call leaves running threads
		// alone.
		if (!Utils.isAlive(playerThread)) {
			playerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					playerLoop();
				}
			}, "PcmPlayer player thread");
			playerThread.start();
		}
		if (!Utils.isAlive(producerThread)) {
			producerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					producerLoop();
				}
			}, "PcmPlayer producer thread");
			// The producer runs at maximum and the watchdog at minimum thread priority.
			producerThread.setPriority(Thread.MAX_PRIORITY);
			producerThread.start();
		}
		if (!Utils.isAlive(watchdogThread)) {
			watchdogThread = new Thread(new Runnable() {
				@Override
				public void run() {
					watchdogLoop();
				}
			}, "PcmPlayer watchdog thread");
			watchdogThread.setPriority(Thread.MIN_PRIORITY);
			watchdogThread.start();
		}
		// The priority map and both counters reset on every call, even when some threads were
		// still running.
		audioPriorities = null;
		audioPriorities = new ConcurrentHashMap<String, Integer>();
		nextPriority = 0;
		sequenceNumber = 0;
	}
}
