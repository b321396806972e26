// Stand-in for the phone's microphone, for the tests and the start only (not in the app):
// Robolectric's AudioRecord hears a 440 Hz tone at half of full scale, and a read of n samples takes
// n samples' time at the recorder's rate, as on a phone, where an interrupt doesn't cut it short.
package host;

import org.robolectric.shadows.ShadowAudioRecord;

public class ToneMicrophone {
    public static final double AMPLITUDE = 16384;

    public static void install() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long _Sample;

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean isBlocking) {
                int rate = record.getSampleRate();
                long end = System.currentTimeMillis() + size * 1000L / rate;
                boolean interrupted = false;
                for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                    try {
                        Thread.sleep(left);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++, _Sample++) {
                    buf[offset + i] = (short) (AMPLITUDE * Math.sin(2 * Math.PI * 440 * _Sample / rate));
                }
                return size;
            }
        });
    }
}
