/*
 * Robolectric tests of Common's level, duration and file-name helpers, with inputs chosen so the
 * expected results are exact.
 */
package com.developer.kim.voicerecorder;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private final Context _Context = RuntimeEnvironment.getApplication();

    @Test
    public void levelsAreInDbOfFullScale() {
        // All zeros give an RMS of 0 and log10(0) of -Infinity, which the helper lifts to _MIN_DB.
        assertEquals(Common._MIN_DB, Common.getDB_function(new short[441], 0, 441), 0);
        short[] square = new short[441];
        for (int i = 0; i < square.length; i++) {
            // Alternating extremes square to just under 32768², so the level sits within 0.01 of 0
            // dB.
            square[i] = i % 2 == 0 ? Short.MAX_VALUE : Short.MIN_VALUE;
        }
        assertEquals(0, Common.getDB_function(square, 0, 441), 0.01);
        short[] half = new short[100];
        Arrays.fill(half, 50, 100, (short) 16384);
        // The span 50 to 491 is cut at the buffer's end at 100, so only the 50 values of 16384 are
        // averaged: RMS 16384, half of full scale, about -6.02 dB.
        assertEquals(20 * Math.log10(0.5), Common.getDB_function(half, 50, 441), 1e-9);
    }

    @Test
    public void durationsShowHoursFromAnHourOn() {
        // 999 ms truncates to 0 seconds.
        assertEquals("0:00", Common.formatDuration_function(_Context, 999));
        assertEquals("1:05", Common.formatDuration_function(_Context, 65000));
        // One millisecond short of an hour stays in m:ss.
        assertEquals("59:59", Common.formatDuration_function(_Context, 3599999L));
        assertEquals("1:02:03", Common.formatDuration_function(_Context, 3723000L));
    }

    @Test
    public void newFilesNeverExist() throws Exception {
        File first = Common.getNewFile_function(_Context);
        assertTrue(first.getName().endsWith(".wav"));
        // Creating the first file takes its name, so the next call has to choose a name that is
        // still free in the same folder.
        assertTrue(first.createNewFile());
        File second = Common.getNewFile_function(_Context);
        assertFalse(second.exists());
        assertEquals(first.getParentFile(), second.getParentFile());
        // Only the last dot splits off the extension.
        assertEquals("a.b", Common.getNameNoExt_function(new File("a.b.wav")));
        assertEquals("wav", Common.getExt_function(new File("a.b.wav")));
    }
}
