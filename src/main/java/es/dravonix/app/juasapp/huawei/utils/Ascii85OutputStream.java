/*
 * Encodes bytes as Ascii85 as they are written. write fills a four-byte group and encodes it when
 * it is full. flush pads and encodes what is left, writes the closing delimiter and resets, so a
 * later write opens a new delimited block. An empty input writes nothing, delimiters included.
 */
package es.dravonix.app.juasapp.huawei.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the Ascii85 encoding of the bytes written to it: each group of four bytes becomes five
 * characters from '!' to 'u', an all-zero group becomes 'z', and flush writes the last, short group.
 * With useDelimiters the output is wrapped in "<~" and "~>".
 */
public class Ascii85OutputStream extends FilterOutputStream {
    private final boolean useDelimiters;
    /**
     * count is how many bytes of group are filled, from 0 to 3 between calls.
     */
    private final byte[] group = new byte[4];
    private int count;
    private boolean started;

    public Ascii85OutputStream(OutputStream out, boolean useDelimiters) {
        super(out);
        this.useDelimiters = useDelimiters;
    }

    @Override
    public void write(int b) throws IOException {
        if (useDelimiters && !started) {
            out.write('<');
            out.write('~');
        }
        started = true;
        group[count++] = (byte) b;
        if (count == 4) {
            writeGroup(4);
            count = 0;
        }
    }

    @Override
    public void flush() throws IOException {
        if (count > 0) {
            for (int i = count; i < 4; i++) {
                group[i] = 0;
            }
            writeGroup(count);
            count = 0;
        }
        if (useDelimiters && started) {
            out.write('~');
            out.write('>');
            started = false;
        }
        out.flush();
    }

    private void writeGroup(int bytes) throws IOException {
        // A long keeps the unsigned value from going negative: the bytes ff ff ff ff give
        // 4294967295, which is written as s8W-!.
        long value = ((group[0] & 0xffL) << 24) | ((group[1] & 0xffL) << 16) | ((group[2] & 0xffL) << 8) | (group[3] & 0xffL);
        // Only a full zero group becomes z. A short group padded with zeros still gives count+1
        // '!' characters.
        if (value == 0 && bytes == 4) {
            out.write('z');
            return;
        }
        char[] chars = new char[5];
        for (int i = 4; i >= 0; i--) {
            chars[i] = (char) ('!' + value % 85);
            value /= 85;
        }
        // A group of n real bytes writes only its first n+1 digits. For example, one byte 0xff
        // gives the value 0xff000000 and writes rr.
        for (int i = 0; i <= bytes; i++) {
            out.write(chars[i]);
        }
    }

    /**
     * The app's universe, sent with the user's data. Every caller uses "bromapp", the value that
     * SplashActivity sets, and screens opened from a notification skip the splash.
     */
    public static class ModelConstants {
        public static String UV = "bromapp";

        public static void setUV(String uv) {
            UV = uv;
        }
    }
}
