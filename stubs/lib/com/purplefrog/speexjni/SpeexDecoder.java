// Stand-in for speexjni's com.purplefrog.speexjni.SpeexDecoder (JNI, not served): hands on to the pure-Java
// Speex decoder of javasound-speex.
package com.purplefrog.speexjni;

import java.io.StreamCorruptedException;

public class SpeexDecoder {

    private final org.xiph.speex.SpeexDecoder decoder = new org.xiph.speex.SpeexDecoder();
    private final int frameSize;

    public SpeexDecoder(FrequencyBand band) {
        decoder.init(band.ordinal(), band.sampleRate, 1, true);
        frameSize = band.sampleRate / 50;
    }

    /** Decodes one encoded frame into band.sampleRate / 50 samples; a frame that cannot be read gives silence. */
    public short[] decode(byte[] encodedFrame) {
        short[] out = new short[frameSize];
        try {
            decoder.processData(encodedFrame, 0, encodedFrame.length);
            decoder.getProcessedData(out, 0);
        } catch (StreamCorruptedException e) {
            // left silent
        }
        return out;
    }
}
