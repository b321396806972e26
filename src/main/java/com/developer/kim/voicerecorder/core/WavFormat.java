/*
 * Writes a mono or multi-channel PCM WAV file in three calls that must come in order:
 * create_function empties the target and reserves a zeroed 44-byte header, encode_function appends
 * samples as 16-bit little-endian bytes through Raw.toBytes_function, and close_function fills in
 * the header from the file length and the FileInfoVO, then closes the file.
 */
package com.developer.kim.voicerecorder.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a RIFF/WAVE PCM file: a 44-byte header, then the samples. The sizes in the header are
 * written on close, once the data size is known.
 */
public class WavFormat {
    private static final int _HEADER = 44;
    private final FileInfoVO _Info;
    private final File _Target;
    private RandomAccessFile _File;

    public WavFormat(FileInfoVO info, File target) {
        _Info = info;
        _Target = target;
    }

    public void create_function() throws IOException {
        _File = new RandomAccessFile(_Target, "rw");
        _File.setLength(0);
        _File.write(new byte[_HEADER]);
    }

    public void encode_function(short[] buf, int len) throws IOException {
        _File.write(Raw.toBytes_function(buf, len));
    }

    public void close_function() throws IOException {
        // Everything past the header is sample data, e.g. one second of mono 16-bit at 22050 Hz
        // gives 44100.
        int dataSize = (int) (_File.length() - _HEADER);
        // Bytes per sample frame: 1 channel × 16 bits / 8 = 2, so the byte rate is 22050 × 2 =
        // 44100.
        int blockAlign = _Info._Channels * _Info._Bits / 8;
        ByteBuffer header = ByteBuffer.allocate(_HEADER).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts what follows its own 8 bytes: the other 36 header bytes plus the
        // data.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) _Info._Channels)
                .putInt(_Info._SampleRate).putInt(_Info._SampleRate * blockAlign)
                .putShort((short) blockAlign).putShort((short) _Info._Bits);
        header.put("data".getBytes()).putInt(dataSize);
        // Only the header placeholder is overwritten; the samples after byte 44 stay as written.
        _File.seek(0);
        _File.write(header.array());
        _File.close();
    }
}
