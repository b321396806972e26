package com.developer.kim.voicerecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.format.Formatter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Constants and helpers shared by the screens and the service: storage, files, formatting,
 * permissions and audio levels.
 */
public class Common {
    public static final String START_PAUSE = "com.developer.kim.voicerecorder.START_PAUSE";
    public static final String PAUSE_BUTTON = "com.developer.kim.voicerecorder.PAUSE_BUTTON";
    public static final String SHOW_ACTIVITY = "com.developer.kim.voicerecorder.SHOW_ACTIVITY";
    public static final String _FILE_NAME = "file_name";
    public static final String _FILE_RECORDING_FLAG = "file_recording_flag";
    public static final String[] _PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    /**
     * The level that silence reports, so a bar never comes from -Infinity.
     */
    public static final double _MIN_DB = -96;
    static final int _AUDIO_REQUEST = 1;

    private static Activity _Activity;
    private static File _CacheDir;

    /**
     * Keeps the activity that asks for permissions and the cache folder of the temp recording.
     */
    public static void init_function(Activity activity) {
        _Activity = activity;
        _CacheDir = activity.getCacheDir();
    }

    /**
     * The app has one theme, so the dark resource is the user's.
     */
    public static int getTheme_function(int id) {
        return id;
    }

    public static int getUserTheme_function() {
        return R.style.AppThemeDark;
    }

    public static int getActionbarColor(Context context) {
        return ContextCompat.getColor(context, R.color.actionbar);
    }

    public static File getStoragePath_function(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * A .wav file named after the current date and time that does not exist yet, e.g.
     * "20260801_093000.wav", then "20260801_093000 (1).wav" within the same second.
     */
    public static File getNewFile_function(Context context) {
        File dir = getStoragePath_function(context);
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            throw new RuntimeException(context.getString(R.string.str_no_storage));
        }
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + ".wav");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + " (" + i + ").wav");
        }
        return file;
    }

    /**
     * Raw 16-bit PCM of the recording in progress. It stays until the recording is saved or
     * cancelled.
     */
    public static File getTempRecording_function() {
        return new File(_CacheDir, "recording.raw");
    }

    public static boolean recordingPending_function() {
        return getTempRecording_function().exists();
    }

    /**
     * Moves the files left in the internal files folder into the storage folder. A name that
     * already stands there keeps its file, and the old one stays where it is.
     */
    public static void migrateLocalStorage_function(Context context) {
        File dir = getStoragePath_function(context);
        if (dir == null) return;
        for (File file : scan_function(context.getFilesDir())) {
            if (!file.isFile()) continue;
            try {
                Files.move(file.toPath(), new File(dir, file.getName()).toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static File[] scan_function(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Newest first.
     */
    public static class SortFiles_function implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            return Long.compare(b.lastModified(), a.lastModified());
        }
    }

    /**
     * m:ss, or h:mm:ss from an hour on, e.g. 65000 gives "1:05" and 3723000 gives "1:02:03".
     */
    public static String formatDuration_function(Context context, long ms) {
        long s = ms / 1000;
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    public static String formatSize_function(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    public static String getNameNoExt_function(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static String getExt_function(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static void delete_function(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Asks the kept activity for those of perms that are not granted yet.
     */
    public static void permitted_function(String[] perms) {
        List<String> missing = new ArrayList<>();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(_Activity, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(_Activity, missing.toArray(new String[0]), 0);
        }
    }

    /**
     * True when the microphone may be used. Otherwise asks for it with request code 1, which the
     * activity's onRequestPermissionsResult answers.
     */
    public static boolean permittedAudio_function(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, _AUDIO_REQUEST);
        return false;
    }

    /**
     * After the request's answer: true only when the microphone was asked for and is granted.
     */
    public static boolean permittedAudio_function(Context context, String[] permissions) {
        return Arrays.asList(permissions).contains(Manifest.permission.RECORD_AUDIO)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Level in dB of full scale of buf[offset, offset + count), cut at the buffer's end: 0 for a
     * full-scale square wave, _MIN_DB for silence.
     */
    public static double getDB_function(short[] buf, int offset, int count) {
        int end = Math.min(buf.length, offset + count);
        double sum = 0;
        for (int i = offset; i < end; i++) {
            sum += (double) buf[i] * buf[i];
        }
        double rms = end > offset ? Math.sqrt(sum / (end - offset)) : 0;
        return Math.max(_MIN_DB, 20 * Math.log10(rms / 32768));
    }

    /**
     * A static 16-bit mono track holding buf[0, len), with its notification marker at the end.
     */
    public static AudioTrack setTrack_function(int sampleRate, short[] buf, int len) {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, len * 2, AudioTrack.MODE_STATIC);
        track.write(buf, 0, len);
        track.setNotificationMarkerPosition(len);
        return track;
    }
}
