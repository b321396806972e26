/*
 * Records mono 16-bit microphone audio at _SampleRate on a background thread, writes the samples
 * to a temporary raw file, and feeds a loudness value per bar to the equalizer view. On done it
 * encodes that file to WAV, copies the WAV into the document tree saved in preferences, and
 * returns to MainActivity. The _Thread field doubles as the recording state: non-null means
 * recording. Each start, stop and resume restarts RecorderService with that flag so the
 * notification icon matches. Stopping joins the thread, so the raw file is closed before recording
 * resumes at _SamplesTime or the encoder reads it.
 */
package com.developer.kim.voicerecorder;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import com.developer.kim.voicerecorder.core.CoreFile;
import com.developer.kim.voicerecorder.core.FileInfoVO;
import com.developer.kim.voicerecorder.core.Raw;
import com.developer.kim.voicerecorder.core.WavFormat;
import com.developer.kim.voicerecorder.view.ViewEqualizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RecorderActivity extends AppCompatActivity {

    private Context _Context;
    private String mFileName;
    private Handler _Handler = new Handler(Looper.getMainLooper());
    private Thread _Thread;
    /**
     * True until the first onResume starts recording. A START_PAUSE launch clears it so the screen
     * opens paused.
     */
    private boolean _isStart = true;
    /**
     * Kept in a field so the progress callback can read the encoder's progress.
     */
    private CoreFile _SaveFile;
    /**
     * Track for playback from _EditSample; null when nothing plays, and the periodic callback
     * returns early then.
     */
    private AudioTrack _Play;

    private ViewEqualizer _AudioEqualizerView;
    private ImageButton _ImageButton;
    private TextView _TimeTextView;
    private TextView _StateTextView;
    private TextView _TitleTextView;
    private RecordingReceiver _RecordingReceiver;

    /**
     * Guards _BufferSize, which the main thread changes in lifecycle hooks while the recording
     * thread reads it before every read.
     */
    private final Object _BufferLock = new Object();
    private File _TargetFile;

    /**
     * Samples per AudioRecord read: one bar while the activity is in front, about a second while
     * it is paused.
     */
    private int _BufferSize;
    private int _SampleRate = 22050;
    /**
     * Total samples already in the raw file. The recording thread advances it and passes copies to
     * the main thread for the time label.
     */
    private long _SamplesTime;
    private long _EditSample = -1;
    /**
     * Samples per equalizer bar; a 20 ms pitch time would give 20 * 22050 / 1000 = 441.
     */
    private int _SamplesUpdate;
    private int _PlayUpdate;
    private long _PlayIndex;

    /**
     * NEW_TASK lets the service start this from a non-activity context, and SINGLE_TOP reuses an
     * instance already on top. isPause adds START_PAUSE, which init_function reads to open without
     * recording.
     */
    public static void startActivity_function(Context context, boolean isPause) {
        Intent recording = new Intent(context, RecorderActivity.class);
        if (isPause) {
            recording.setAction(Common.START_PAUSE);
        }
        recording.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        recording.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(recording);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the layout inflates with it.
        setTheme(Common.getUserTheme_function());
        setContentView(R.layout.layout_activity_record);

        _Context = this;

        setActionBar_function();

        init_function();

        register_function();
    }

    /**
     * Listens for PAUSE_BUTTON, which RecorderService rebroadcasts when the notification button is
     * tapped. From Android 13 a non-exported flag is passed.
     */
    private void register_function() {
        _RecordingReceiver = new RecordingReceiver();
        IntentFilter pauseFilter = new IntentFilter();
        pauseFilter.addAction(Common.PAUSE_BUTTON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(_RecordingReceiver, pauseFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(_RecordingReceiver, pauseFilter);
        }

    }

    private void init_function() {

        _AudioEqualizerView = findViewById(R.id.recording_pitch);

        _TimeTextView = findViewById(R.id.recording_time);
        _StateTextView = findViewById(R.id.recording_state);

        _TitleTextView = findViewById(R.id.recording_title);

        // If no new file can be made, the activity shows the message and closes before any button
        // gets a listener.
        try {
            _TargetFile = Common.getNewFile_function(this);
        } catch (RuntimeException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        _TitleTextView.setText(_TargetFile.getName());
        mFileName = _TargetFile.getName();

        // keep screen on while recording
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Converts the view's per-bar time in milliseconds to samples, and the next line sizes
        // each read to one bar.
        _SamplesUpdate = (int) (_AudioEqualizerView.getPitchTime_function() * _SampleRate / 1000.0);
        updateBufferSize_function(false);
        // Redraws bars and time from a temp file left by an earlier session, or shows zero if
        // there is none.
        getSamples_function();

        findViewById(R.id.recording_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCancel_function(new Runnable() {
                    @Override
                    public void run() {
                        // The thread is stopped and joined before the delete, so the file is no
                        // longer open when it is removed.
                        stopRecording_function();
                        Common.delete_function(Common.getTempRecording_function());
                        finish();
                    }
                });
            }
        });

        _ImageButton = findViewById(R.id.recording_pause);
        _ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseButton_function();
            }
        });

        findViewById(R.id.recording_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping first joins the thread, so the raw file is closed and complete before
                // the encoder opens it.
                stopRecordAudio_function(getString(R.string.str_encoding));
                saveFile_function(new Runnable() {
                    @Override
                    public void run() {
                        // Runs once the WAV is written. The copy reads mFileName from the external
                        // cache directory and writes it into the document tree stored under the
                        // "uri" preference. Errors come back as copyFile's return value, not as
                        // exceptions, and are shown in a toast.
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RecorderActivity.this);
                        String pathCheck = pref.getString("uri", "");
                        Uri uri = Uri.parse(pathCheck);

                        String error = copyFile(getExternalCacheDir().getPath() + "/", mFileName, uri);
                        if (error != null) {
                            Toast.makeText(RecorderActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                });
            }

        });

        // A START_PAUSE launch shows the paused state, and onResume won't start recording because
        // _isStart is false.
        String action = getIntent().getAction();
        if (action != null) {
            if (action.equals(Common.START_PAUSE)) {
                _isStart = false;
                stopRecordAudio_function(getString(R.string.str_pause));
            }
        }
    }

    /**
     * Copies inputDir + inputFile into a new document under outputUri, returning null on success
     * or the exception message. The MIME type uses the text after the last dot: "rec.wav" gives
     * "audio/wav"; a name with no dot gives the whole name.
     */
    private String copyFile(String inputDir, String inputFile, Uri outputUri) {
        OutputStream out = null;
        InputStream fis = null;
        String result = null;

        String extension = inputFile.substring(inputFile.lastIndexOf(".") + 1, inputFile.length());

        DocumentFile pickedDir = DocumentFile.fromTreeUri(this, outputUri);

        try {

            DocumentFile file = pickedDir.createFile("audio/" + extension, inputFile);

            Log.d("kts", "inputFile2 : " + inputDir + inputFile);
            Log.d("kts", "extension : " + extension);

            out = getContentResolver().openOutputStream(file.getUri());

            fis = new FileInputStream(inputDir + inputFile);

            // Copies in 1024-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            fis.close();
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            result = e.getMessage();
        } catch (Exception e) {
            result = e.getMessage();
        } finally {
            // An error above leaves the streams open; closing a closed stream does nothing.
            try {
                if (fis != null) fis.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    private void setActionBar_function() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.str_recording_title);
        }
    }

    /**
     * Shows the tail of the existing temp file: as many bars as fit the screen width, each one
     * _SamplesUpdate samples. If 100 bars fit at 441 samples each, count is 44100. With only 30000
     * samples recorded, start clamps to 0 and read returns fewer samples, so len, not count,
     * bounds the loop.
     */
    private void getSamples_function() {
        if (!Common.getTempRecording_function().exists()) {
            updateSamples_function(0);
            return;
        }
        Raw raw = new Raw(Common.getTempRecording_function());
        _SamplesTime = raw.getSamples_function();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int count = _AudioEqualizerView.getMaxPitchCount_function(dm.widthPixels) * _SamplesUpdate;

        long start = _SamplesTime - count;
        if (start < 0) {
            start = 0;
        }

        short[] buf = new short[count];

        raw.open_function(start, count);
        int len = raw.read_function(buf);
        raw.close_function();

        // start / _SamplesUpdate is the bar index of the first bar drawn, so it lines up with bars
        // added later.
        _AudioEqualizerView.clearView_function(start / _SamplesUpdate);
        for (int i = 0; i < len; i += _SamplesUpdate) {
            double energy = Common.getDB_function(buf, i, _SamplesUpdate);
            _AudioEqualizerView.addData_function(energy);
        }
        updateSamples_function(_SamplesTime);
    }

    /**
     * Toggles recording: a running thread means pause, none means start.
     */
    private void pauseButton_function() {
        if (_Thread != null) {
            stopRecordAudio_function(getString(R.string.str_pause));
        } else {
            startRecordAudio_function();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // One-bar reads while visible keep the bars smooth.
        updateBufferSize_function(false);

        // Only the first resume starts recording. Without permission, onRequestPermissionsResult
        // starts it once a Common._AUDIO_REQUEST is granted.
        if (_isStart) {
            _isStart = false;
            if (Common.permittedAudio_function(_Context)) {
                startRecordAudio_function();
            }
        }

        boolean isRecording = _Thread != null;

        // Sent on every resume so the notification shows the current file and state.
        RecorderService.startRecordingService_function(this, _TargetFile.getName(), isRecording);

        if (isRecording) {
            _AudioEqualizerView.recordAudio_function();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While hidden, reads grow to about a second, so fewer reads and posts happen; recording
        // itself keeps going.
        updateBufferSize_function(true);
        editPlay_function(false);
        _AudioEqualizerView.stopAudio_function();
    }

    /**
     * The service is told after stopRecording_function has joined the thread, so the flag it gets
     * is false.
     */
    private void stopRecordAudio_function(String text) {
        setState_function(text);
        _ImageButton.setBackgroundResource(R.drawable.ic_play);
        stopRecording_function();
        boolean isRecording = _Thread != null;
        RecorderService.startRecordingService_function(this, _TargetFile.getName(), isRecording);
    }

    /**
     * interrupt only sets a flag. The thread sees it after its current blocking read returns, then
     * closes the raw file and releases the recorder in its finally block. The join waits for that,
     * so the last read is written and counted before a new thread or the encoder opens the file.
     */
    private void stopRecording_function() {
        if (_Thread != null) {
            _Thread.interrupt();
            try {
                _Thread.join();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set if the caller was interrupted while joining.
                Thread.currentThread().interrupt();
            }
            _Thread = null;
        }
        _AudioEqualizerView.stopAudio_function();
    }

    private void setState_function(String text) {
        _StateTextView.setText(text);
    }

    /**
     * With show true, plays the raw file from _EditSample to its end. With false, releases the
     * track and passes -1 to the view.
     */
    private void editPlay_function(boolean show) {
        if (show) {
            _PlayIndex = _EditSample;
            // At 22050 Hz this is 22050 * 10 / 1000 = 220 samples per callback.
            _PlayUpdate = _SampleRate * 10 / 1000; //10 milliseconds

            Handler handler = new Handler(Looper.getMainLooper());
            AudioTrack.OnPlaybackPositionUpdateListener listener = new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                    editPlay_function(false);
                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                    if (_Play == null)
                        return;

                    _PlayIndex += _PlayUpdate;
                    // Dividing the sample index by samples per bar gives the fractional bar where
                    // the cursor is drawn.
                    float i = (float) _PlayIndex / _SamplesUpdate;
                    _AudioEqualizerView.playAudio(i);
                }
            };

            Raw raw = new Raw(Common.getTempRecording_function());

            // Samples from _EditSample to the end, which also sizes the buffer.
            int pos = (int) (raw.getSamples_function() - _EditSample);

            short[] buf = new short[pos];
            raw.open_function(_EditSample, pos);
            int len = raw.read_function(buf);
            _Play = Common.setTrack_function(_SampleRate, buf, len);
            _Play.play();
            _Play.setPositionNotificationPeriod(_PlayUpdate);
            _Play.setPlaybackPositionUpdateListener(listener, handler);
        } else {
            if (_Play != null) {
                _Play.release();
                _Play = null;
            }
            _AudioEqualizerView.playAudio(-1);
        }
    }

    @Override
    public void onBackPressed() {
        dialogCancel_function(new Runnable() {
            @Override
            public void run() {
                stopRecording_function();
                Common.delete_function(Common.getTempRecording_function());
                finish();
            }
        });
    }

    /**
     * Runs run only on Yes; No just dismisses the dialog.
     */
    private void dialogCancel_function(final Runnable run) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_confirm_cancel);
        builder.setMessage(R.string.str_are_you_sure_cancel);
        builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                run.run();
            }
        });
        builder.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Joining here frees the microphone before the activity is gone; stopping the service
        // cancels its notification.
        stopRecording_function();
        if (_RecordingReceiver != null) {
            unregisterReceiver(_RecordingReceiver);
            _RecordingReceiver = null;
        }

        RecorderService.stopRecordingService_function(this);

    }

    /**
     * Shows the recording state, then starts a thread that appends microphone samples to the raw
     * file from offset _SamplesTime.
     */
    private void startRecordAudio_function() {
        setState_function(getString(R.string.str_recording));
        _ImageButton.setBackgroundResource(R.drawable.ic_pause);
        _AudioEqualizerView.recordAudio_function();
        if (_Thread != null) {
            _Thread.interrupt();
        }

        _Thread = new Thread(new Runnable() {
            @Override
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                AudioRecord recorder = null;
                Raw raw = null;

                try {
                    raw = new Raw(Common.getTempRecording_function());
                    raw.open_function(_SamplesTime);

                    long start;

                    int minBufferSize = AudioRecord.getMinBufferSize(_SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // Passed to AudioRecord as its buffer size in bytes: 22050, or the platform
                    // minimum if that is larger.
                    int len = Math.max(_SampleRate * 1, minBufferSize);

                    // Without permission the thread returns at once; the finally block still stops
                    // drawing and closes the raw file.
                    if (ActivityCompat.checkSelfPermission(RecorderActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, _SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, len);

                    boolean skipRead = false;
                    long encoderSize = 0;
                    long encoderLimit = _SampleRate * 1 * 1; // 1 sec
                    short[] buf = null;
                    start = System.currentTimeMillis();
                    recorder.startRecording();

                    while (!Thread.currentThread().isInterrupted()) {
                        synchronized (_BufferLock) {
                            // Reallocated only when the main thread has changed _BufferSize, so a
                            // lifecycle change takes effect on the next read.
                            if (buf == null || buf.length != _BufferSize) {
                                buf = new short[_BufferSize];
                            }
                        }

                        len = recorder.read(buf, 0, buf.length);

                        // A zero or negative count (an error code) ends the loop.
                        if (len <= 0)
                            break;
                        long current = System.currentTimeMillis();
                        long stamp = current - start;
                        // sample is how many samples real time allows since the last read. Reads
                        // that come back faster than their length are dropped until one doesn't,
                        // and from then on skipRead keeps every read. A 441-sample read after 20
                        // ms gives 22050 * 20 / 1000 = 441, so it is kept.
                        long sample = _SampleRate * stamp / 1000;
                        if (skipRead || sample >= len) {
                            skipRead = true;
                            raw.write_function(buf);
                            // One dB value per bar-sized block. It is posted because views may
                            // only be changed on the main thread.
                            for (int i = 0; i < len; i += _SamplesUpdate) {
                                double dB = Common.getDB_function(buf, i, _SamplesUpdate);
                                _Handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        _AudioEqualizerView.addData_function(dB);
                                    }
                                });
                            }

                            _SamplesTime += len;
                            encoderSize += len;

                            // time sum, update view
                            if (encoderSize > encoderLimit) {
                                // A copy is posted because _SamplesTime keeps changing on this
                                // thread.
                                final long time = _SamplesTime;
                                _Handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateSamples_function(time);
                                    }
                                });
                                encoderSize -= encoderLimit;
                            }
                        }
                        // Moving start forward makes the next stamp measure only the gap between
                        // reads.
                        start = current;
                    }
                } catch (RuntimeException e) {
                    _Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RecorderActivity.this, getString(R.string.str_problem), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } finally {
                    _Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _AudioEqualizerView.drawStop_function();
                        }
                    });

                    // Runs after interrupt, a failed read, an error or the permission return, so
                    // the file is closed and the microphone freed in every case.
                    if (raw != null) {
                        raw.close_function();
                    }

                    if (recorder != null) {
                        recorder.release();
                    }

                }
            }
        }, "RecordingThread");
        _Thread.start();

        boolean isRecording = _Thread != null;
        RecorderService.startRecordingService_function(this, _TargetFile.getName(), isRecording);
    }

    /**
     * With pause true the size is about one second of samples, a whole number of pitch times;
     * otherwise it is one bar.
     */
    private void updateBufferSize_function(boolean pause) {
        synchronized (_BufferLock) {
            if (pause)
                _BufferSize = (int) (((1000L / _AudioEqualizerView.getPitchTime_function()) * _AudioEqualizerView.getPitchTime_function()) * _SampleRate / 1000.0);
            else
                _BufferSize = _SamplesUpdate;
        }
    }

    private void updateSamples_function(long samples) {
        // Integer division happens first, so the label moves in whole seconds: 33075 samples gives
        // 1, which is 1000 ms.
        long diff = samples / _SampleRate * 1000L;
        _TimeTextView.setText(Common.formatDuration_function(this, diff));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant starts recording; a refusal closes the screen.
        if (requestCode == Common._AUDIO_REQUEST) {
            if (Common.permittedAudio_function(_Context, permissions)) {
                startRecordAudio_function();
            } else {
                Toast.makeText(RecorderActivity.this, R.string.str_not_permitted, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Turns the service's PAUSE_BUTTON broadcast into the same toggle as the on-screen button.
     */
    public class RecordingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Common.PAUSE_BUTTON)) {
                pauseButton_function();
            }
        }
    }

    private FileInfoVO getInfo_function() {
        // Mono, 16-bit at _SampleRate, matching what the recording thread writes.
        return new FileInfoVO(1, _SampleRate, 16);
    }

    /**
     * Encodes the temp raw file to WAV at _TargetFile on CoreFile's thread. On success it deletes
     * the temp file, stores the file's name as last_recording and runs run; on error it shows a
     * toast and finishes.
     */
    private void saveFile_function(final Runnable run) {
        final File temp = Common.getTempRecording_function();
        final File targetFile = _TargetFile;

        WavFormat format = new WavFormat(getInfo_function(), targetFile);
        _SaveFile = new CoreFile(temp, format);

        final ProgressDialog progressDialog = new ProgressDialog(RecorderActivity.this);
        progressDialog.setTitle(getString(R.string.str_encoding_title));
        progressDialog.setMessage(".../" + targetFile.getName());
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
        // The three runnables are progress, success and error. The dialog's maximum is 100, so
        // getTime_function is used as a percentage.
        _SaveFile.runThread_function(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(_SaveFile.getTime_function());
            }
        }, new Runnable() {
            @Override
            public void run() {
                // An exception from cancel is printed, not thrown, so the delete and run still
                // happen.
                try {
                    progressDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Common.delete_function(temp);
                // MainActivity selects this row once on its next resume.
                PreferenceManager.getDefaultSharedPreferences(RecorderActivity.this).edit()
                        .putString("last_recording", targetFile.getName()).apply();
                run.run();
            }
        }, new Runnable() {

            @Override
            public void run() {
                Toast.makeText(RecorderActivity.this, getString(R.string.str_record_error), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        MainActivity.startActivity_function(this);
    }
}
