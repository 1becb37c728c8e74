// Stand-in for speexjni's com.purplefrog.speexjni.SpeexEncoder (JNI, not served): hands on to the pure-Java
// Speex encoder of javasound-speex. One call encodes one 20 ms frame.
package com.purplefrog.speexjni;

public class SpeexEncoder {

    private final org.xiph.speex.SpeexEncoder encoder = new org.xiph.speex.SpeexEncoder();

    /** quality 0..10; in WIDE_BAND, quality 5 gives 42-byte frames. */
    public SpeexEncoder(FrequencyBand band, int quality) {
        encoder.init(band.ordinal(), quality, band.sampleRate, 1);
    }

    /** Encodes one frame of band.sampleRate / 50 samples (320 in WIDE_BAND). */
    public byte[] encode(short[] pcmFrame) {
        encoder.processData(pcmFrame, 0, pcmFrame.length);
        byte[] out = new byte[encoder.getProcessedDataByteSize()];
        encoder.getProcessedData(out, 0);
        return out;
    }
}
