// Stand-in for the phone's media decoder, for the tests and the start only (not in the app):
// Robolectric's MediaPlayer knows no durations. It reads a recording's duration from its WAV header;
// a file that is not a PCM WAV can't be opened, as on a phone.
package host;

import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavDecoder {
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            String path = Uri.parse(ReflectionHelpers.<String>getField(dataSource, "dataSource")).getPath();
            byte[] header = new byte[44];
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                file.readFully(header);
            } catch (IOException e) {
                return null;
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            String riff = new String(header, 0, 4), wave = new String(header, 8, 4), data = new String(header, 36, 4);
            int byteRate = wav.getInt(28);
            if (!riff.equals("RIFF") || !wave.equals("WAVE") || !data.equals("data") || wav.getShort(20) != 1 || byteRate <= 0) {
                return null;
            }
            return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / byteRate), 0);
        });
    }
}
