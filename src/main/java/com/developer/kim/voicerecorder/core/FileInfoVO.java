package com.developer.kim.voicerecorder.core;

/**
 * The format a recording was made in.
 */
public class FileInfoVO {
    public final int _Channels;
    public final int _SampleRate;
    public final int _Bits;

    public FileInfoVO(int channels, int sampleRate, int bits) {
        _Channels = channels;
        _SampleRate = sampleRate;
        _Bits = bits;
    }
}
