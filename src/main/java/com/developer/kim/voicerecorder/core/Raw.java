package com.developer.kim.voicerecorder.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A file of 16-bit little-endian mono PCM samples, opened either to append from a sample on or to
 * read a span of samples. IO errors come back as RuntimeExceptions.
 */
public class Raw {
    private final File _File;
    private RandomAccessFile _Access;
    private long _Remaining;

    public Raw(File file) {
        _File = file;
    }

    public long getSamples_function() {
        return _File.length() / 2;
    }

    /**
     * Opens for writing from sample start on; a missing file is created.
     */
    public void open_function(long start) {
        open_function(start, "rw");
        _Remaining = Long.MAX_VALUE;
    }

    /**
     * Opens for reading at most count samples from sample start on.
     */
    public void open_function(long start, int count) {
        open_function(start, "r");
        _Remaining = count;
    }

    private void open_function(long start, String mode) {
        try {
            _Access = new RandomAccessFile(_File, mode);
            _Access.seek(start * 2);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the number of samples read into buf, 0 at the end.
     */
    public int read_function(short[] buf) {
        try {
            byte[] bytes = new byte[(int) Math.min(buf.length, _Remaining) * 2];
            int len = 0;
            for (int n; len < bytes.length && (n = _Access.read(bytes, len, bytes.length - len)) > 0; ) {
                len += n;
            }
            len /= 2;
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buf, 0, len);
            _Remaining -= len;
            return len;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * buf[0, len) as 16-bit little-endian bytes, as raw and WAV files hold them.
     */
    static byte[] toBytes_function(short[] buf, int len) {
        ByteBuffer bytes = ByteBuffer.allocate(len * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(buf, 0, len);
        return bytes.array();
    }

    public void write_function(short[] buf) {
        try {
            _Access.write(toBytes_function(buf, buf.length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close_function() {
        try {
            if (_Access != null) {
                _Access.close();
                _Access = null;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
