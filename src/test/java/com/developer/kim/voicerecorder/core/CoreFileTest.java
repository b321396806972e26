/*
 * Tests for the core recording files. Raw is checked for appending samples across two opens and
 * for a ranged read that is clipped at the file's end. CoreFile is checked for encoding raw
 * samples into a 44-byte-header PCM WAV, and for reporting an error when the source is missing.
 * The encode helper starts CoreFile's thread and pumps the main looper every 20 ms, for at most
 * 100 rounds (about two seconds), collecting the names of the callbacks in the order they ran.
 */
package com.developer.kim.voicerecorder.core;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreFileTest {
    @Rule
    public TemporaryFolder _Folder = new TemporaryFolder();

    /**
     * Encodes source to target and returns what ran on the main thread: "progress", "done" or
     * "error".
     */
    private static List<String> encode(File source, File target) throws InterruptedException {
        List<String> ran = new ArrayList<>();
        // One channel, 22050 Hz and 16 bits per sample, which are the values the header checks
        // below expect.
        new CoreFile(source, new WavFormat(new FileInfoVO(1, 22050, 16), target)).runThread_function(
                () -> ran.add("progress"), () -> ran.add("done"), () -> ran.add("error"));
        for (int i = 0; i < 100 && !ran.contains("done") && !ran.contains("error"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }

    @Test
    public void rawAppendsAndWavHoldsTheSamplesWithTheirHeader() throws Exception {
        File rawFile = _Folder.newFile("temp.raw");
        short[] samples = new short[30000];
        for (int i = 0; i < samples.length; i++) {
            // i × 7 − 30000 is cast to short and wraps, giving a varied pattern in which a shifted
            // or dropped sample shows.
            samples[i] = (short) (i * 7 - 30000);
        }
        Raw raw = new Raw(rawFile);
        raw.open_function(0);
        raw.write_function(java.util.Arrays.copyOf(samples, 10000));
        raw.close_function();
        // Opening at 10000 writes the second part right after the first 10000 samples, so the file
        // ends with 30000.
        raw.open_function(10000);
        raw.write_function(java.util.Arrays.copyOfRange(samples, 10000, 30000));
        raw.close_function();
        assertEquals(30000, raw.getSamples_function());

        short[] span = new short[100];
        raw.open_function(29950, 100);
        // Only 50 samples remain after 29950 in a 30000-sample file, so the read returns 50, not
        // the 100 asked for.
        assertEquals(50, raw.read_function(span));
        raw.close_function();
        assertEquals(samples[29950], span[0]);

        File wav = new File(_Folder.getRoot(), "out.wav");
        assertEquals(List.of("progress", "progress", "done"), encode(rawFile, wav));
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes.array(), 0, 4));
        // 30000 samples × 2 bytes give 60000 data bytes; the RIFF size counts 36 more header bytes
        // after its own field.
        assertEquals(36 + 60000, bytes.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes.array(), 8, 8));
        assertEquals(16, bytes.getInt(16));
        assertEquals(1, bytes.getShort(20));
        assertEquals(1, bytes.getShort(22));
        assertEquals(22050, bytes.getInt(24));
        // The byte rate is 22050 Hz × 1 channel × 2 bytes = 44100, and the block align is 2.
        assertEquals(44100, bytes.getInt(28));
        assertEquals(2, bytes.getShort(32));
        assertEquals(16, bytes.getShort(34));
        assertEquals("data", new String(bytes.array(), 36, 4));
        assertEquals(60000, bytes.getInt(40));
        assertEquals(60044, bytes.limit());
        // 60000 × 1000 / 44100 = 1360.5 ms, truncated to 1360. This is the same duration formula
        // WavDecoder uses.
        assertEquals(1360, bytes.getInt(40) * 1000L / bytes.getInt(28));
        for (int i = 0; i < samples.length; i++) {
            assertEquals(samples[i], bytes.getShort(44 + i * 2));
        }
    }

    @Test
    public void aMissingRecordingReportsAnError() throws Exception {
        // A missing source runs only the error callback, with no progress before it.
        assertEquals(List.of("error"), encode(new File(_Folder.getRoot(), "none.raw"), new File(_Folder.getRoot(), "out.wav")));
    }
}
