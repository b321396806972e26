package com.developer.kim.voicerecorder.core;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Encodes a whole raw recording through a format on a thread of its own, and reports on the main
 * thread.
 */
public class CoreFile {
    private final File _Source;
    private final WavFormat _Format;
    private volatile long _Done;
    private volatile long _Total;

    public CoreFile(File source, WavFormat format) {
        _Source = source;
        _Format = format;
    }

    /**
     * The share encoded so far, from 0 to 100.
     */
    public int getTime_function() {
        return _Total == 0 ? 100 : (int) (_Done * 100 / _Total);
    }

    /**
     * progress runs after each chunk, then done at the end, or error when reading or writing
     * fails; all on the main thread.
     */
    public void runThread_function(final Runnable progress, final Runnable done, final Runnable error) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Raw raw = new Raw(_Source);
                try {
                    _Total = raw.getSamples_function();
                    raw.open_function(0, (int) _Total);
                    _Format.create_function();
                    short[] buf = new short[22050];
                    for (int len; (len = raw.read_function(buf)) > 0; ) {
                        _Format.encode_function(buf, len);
                        _Done += len;
                        handler.post(progress);
                    }
                    _Format.close_function();
                    handler.post(done);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(error);
                } finally {
                    raw.close_function();
                }
            }
        }, "EncodingThread").start();
    }
}
