package com.whereteam.library;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * basE91 binary-to-text encoding (Joachim Henke's algorithm and alphabet).
 */
public class Base91 {
    private static final byte[] ENC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&()*+,./:;<=>?@[]^_`{|}~\""
                    .getBytes();
    private static final int[] DEC = new int[256];

    static {
        Arrays.fill(DEC, -1);
        for (int i = 0; i < ENC.length; i++) DEC[ENC[i]] = i;
    }

    /**
     * Decodes basE91 text; bytes outside the alphabet are skipped.
     */
    public static byte[] decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 14 / 16 + 1);
        int v = -1, b = 0, n = 0;
        for (byte c : data) {
            int d = DEC[c & 255];
            if (d == -1) continue;
            if (v < 0) {
                v = d;
            } else {
                v += d * 91;
                b |= v << n;
                n += (v & 8191) > 88 ? 13 : 14;
                do {
                    out.write(b & 255);
                    b >>>= 8;
                    n -= 8;
                } while (n > 7);
                v = -1;
            }
        }
        if (v != -1) out.write((b | v << n) & 255);
        return out.toByteArray();
    }

    /**
     * Encodes bytes as basE91 ASCII text.
     */
    public static byte[] encode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 16 / 13 + 2);
        int b = 0, n = 0;
        for (byte c : data) {
            b |= (c & 255) << n;
            n += 8;
            if (n > 13) {
                int v = b & 8191;
                if (v > 88) {
                    b >>>= 13;
                    n -= 13;
                } else {
                    v = b & 16383;
                    b >>>= 14;
                    n -= 14;
                }
                out.write(ENC[v % 91]);
                out.write(ENC[v / 91]);
            }
        }
        if (n > 0) {
            out.write(ENC[b % 91]);
            if (n > 7 || b > 90) out.write(ENC[b / 91]);
        }
        return out.toByteArray();
    }
}
