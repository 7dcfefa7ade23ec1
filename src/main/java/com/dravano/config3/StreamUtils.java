package com.dravano.config3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stream and byte helpers for uploads and file copies.
 */
public final class StreamUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StreamUtils() {
    }

    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    public static void copy(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = from.read(buffer)) != -1) {
            to.write(buffer, 0, read);
        }
        to.flush();
    }

    /**
     * The part of the file that an upload sends: at most length bytes from offset (the chunked
     * upload hands its offset and chunk size in the attachment's width and height).
     */
    public static byte[] scaleToBytes(String path, int offset, int length) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            long available = Math.max(0, file.length() - offset);
            byte[] bytes = new byte[(int) Math.min(length, available)];
            file.seek(offset);
            file.readFully(bytes);
            return bytes;
        } finally {
            file.close();
        }
    }
}
