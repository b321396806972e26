/*
 * Robolectric tests that drive the recorder screen the way a user reaches it: each test taps the
 * main activity's add button, follows the intent it starts into RecorderActivity, and checks the
 * screen's texts, the equalizer bars and the files the recording leaves. setUp installs a reader
 * of WAV-header durations and a microphone that plays a 440 Hz sine. It also creates a "picked"
 * folder, stores its document-tree URI under the "uri" preference, and only then builds
 * MainActivity. Recording runs on a real background thread, so the helpers sleep real time and
 * then drain the main looper, letting posted UI updates land before any assertion.
 */
package com.developer.kim.voicerecorder;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.developer.kim.voicerecorder.core.Raw;
import com.developer.kim.voicerecorder.view.ViewEqualizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import host.FolderDocumentsProvider;
import host.ToneMicrophone;
import host.WavDecoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    private Application _App;
    private File _Folder;
    private MainActivity _Main;

    @Before
    public void setUp() {
        _App = RuntimeEnvironment.getApplication();
        WavDecoder.install();
        ToneMicrophone.install();
        _Folder = new File(_App.getFilesDir().getParentFile(), "picked");
        // mkdir returns false if the folder already exists, so a folder left behind would fail
        // setup here rather than later.
        assertTrue(_Folder.mkdir());
        // commit writes the preference synchronously, so it is in place before the activity is
        // built on the next line.
        PreferenceManager.getDefaultSharedPreferences(_App).edit()
                .putString("uri", FolderDocumentsProvider.install(_Folder).toString()).commit();
        _Main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Taps the main screen's add button and opens the recorder it starts.
     */
    private ActivityController<RecorderActivity> openRecorder() {
        _Main.findViewById(R.id.fab).performClick();
        // getNextStartedActivity removes the intent from the queue, so each call to openRecorder
        // consumes the add button's own intent.
        Intent intent = shadowOf(_Main).getNextStartedActivity();
        return Robolectric.buildActivity(RecorderActivity.class, intent).setup();
    }

    /**
     * Opens the recorder with the microphone granted and lets it record for ms.
     */
    private RecorderActivity record(long ms) throws InterruptedException {
        // The permission must be granted before setup; without it the recorder asks for it
        // instead, as refusedMicrophoneToastsAndGoesBack shows.
        shadowOf(_App).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecorderActivity recorder = openRecorder().get();
        waitMs(ms);
        return recorder;
    }

    private static void waitMs(long ms) throws InterruptedException {
        // Sleeping lets the recording thread run in real time; idle then runs everything it posted
        // to the main looper.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(RecorderActivity recorder, int id) {
        return ((TextView) recorder.findViewById(id)).getText().toString();
    }

    private static int bars(RecorderActivity recorder) {
        // The bar count is the size of the equalizer's private _Data list, read by reflection.
        return ReflectionHelpers.<List<?>>getField(recorder.findViewById(R.id.recording_pitch), "_Data").size();
    }

    /**
     * The newest of the intents that the app has started.
     */
    private static Intent last(Supplier<Intent> next) {
        Intent last = null;
        // Drains the queue until it returns null, keeping the newest intent; with an empty queue
        // the result is null.
        for (Intent intent; (intent = next.get()) != null; ) {
            last = intent;
        }
        return last;
    }

    /**
     * Pauses, then waits for the recording thread to write its last read.
     */
    private static void pause(RecorderActivity recorder) throws InterruptedException {
        recorder.findViewById(R.id.recording_pause).performClick();
        waitMs(200);
    }

    @Test
    public void recordsTheToneWithBarsTimeAndName() throws Exception {
        RecorderActivity recorder = record(400);
        assertEquals(_App.getString(R.string.str_recording), text(recorder, R.id.recording_state));
        assertTrue(text(recorder, R.id.recording_title).endsWith(".wav"));
        // The time reads minutes, a colon and two-digit seconds, so a recording under ten seconds
        // shows as 0:0 followed by one digit.
        assertTrue(text(recorder, R.id.recording_time).matches("0:0\\d"));
        // One bar covers 441 samples, which is 20 ms at 22050 Hz, so 400 ms gives about 20 bars;
        // the bound of 5 leaves room for startup.
        assertTrue(bars(recorder) > 5);
        pause(recorder);

        Raw raw = new Raw(Common.getTempRecording_function());
        // 441 samples are 441 × 440 / 22050 ≈ 8.8 tone periods, not a whole number, which is why
        // the check below allows 0.2 dB.
        short[] buf = new short[441];
        raw.open_function(0, buf.length);
        assertEquals(buf.length, raw.read_function(buf));
        raw.close_function();
        // The tone's level: a sine's RMS is its amplitude over the square root of 2.
        assertEquals(20 * Math.log10(ToneMicrophone.AMPLITUDE / Math.sqrt(2) / 32768), Common.getDB_function(buf, 0, buf.length), 0.2);
    }

    @Test
    public void refusedMicrophoneToastsAndGoesBack() {
        RecorderActivity recorder = openRecorder().get();
        // The permission request is only recorded, so the test delivers the denial itself by
        // calling the callback with the recorded request code.
        ShadowActivity.PermissionsRequest request = shadowOf(recorder).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        recorder.onRequestPermissionsResult(request.requestCode, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(_App.getString(R.string.str_not_permitted), ShadowToast.getTextOfLatestToast());
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void pauseAndResumeAppendToTheSameRecording() throws Exception {
        RecorderActivity recorder = record(300);
        // A quick pause and resume, while the first thread is still inside its read.
        recorder.findViewById(R.id.recording_pause).performClick();
        recorder.findViewById(R.id.recording_pause).performClick();
        // After the resume, the record keeps running for 300 ms before the second pause.
        waitMs(300);
        pause(recorder);
        assertEquals(_App.getString(R.string.str_pause), text(recorder, R.id.recording_state));
        File temp = Common.getTempRecording_function();
        byte[] first = Files.readAllBytes(temp.toPath());
        // The file length stays the same 200 ms after the pause, which shows the recording thread
        // stopped writing once paused.
        waitMs(200);
        assertEquals(first.length, temp.length());

        recorder.findViewById(R.id.recording_pause).performClick();
        waitMs(300);
        pause(recorder);
        byte[] both = Files.readAllBytes(temp.toPath());
        // The file only grew and its first bytes are unchanged, so resuming appends to the
        // recording instead of rewriting it.
        assertTrue(both.length > first.length);
        assertArrayEquals(first, Arrays.copyOf(both, first.length));
        // Every bar holds the tone: no read was lost to an overlap, and no gap was left silent.
        short[] samples = new short[both.length / 2];
        // The raw file holds 16-bit little-endian samples. Each 441-sample step checked below is
        // one bar.
        ByteBuffer.wrap(both).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        for (int i = 0; i < samples.length; i += 441) {
            // The tone sits near -9 dB, so -20 dB leaves about 11 dB of margin, while a silent
            // chunk would fall far below it.
            assertTrue(i + " of " + samples.length, Common.getDB_function(samples, i, 441) > -20);
        }
    }

    @Test
    public void doneSavesTheWavCopiesItAndSelectsItsRow() throws Exception {
        RecorderActivity recorder = record(300);
        pause(recorder);
        // The sample count is taken after the pause and before Done, and it gives the expected WAV
        // size: a 44-byte header plus 2 bytes per sample.
        long samples = new Raw(Common.getTempRecording_function()).getSamples_function();
        recorder.findViewById(R.id.recording_done).performClick();
        String name = text(recorder, R.id.recording_title);
        // The copy waits for the encoding, which reports on the main thread.
        assertFalse(new File(_Folder, name).exists());
        // Polls for up to 50 × 20 ms, about one second, for the encoding to finish and the
        // activity to close.
        for (int i = 0; i < 50 && !recorder.isFinishing(); i++) {
            waitMs(20);
        }
        assertTrue(recorder.isFinishing());

        File wav = new File(Common.getStoragePath_function(_App), name);
        assertEquals(44 + samples * 2, wav.length());
        // The copy in the picked folder must match the WAV in app storage byte for byte.
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(new File(_Folder, name).toPath()));
        assertFalse(Common.recordingPending_function());

        // On finishing, the recorder starts MainActivity, which is built from that intent to check
        // that the new recording is the first row and is selected.
        Intent back = shadowOf(recorder).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        ListView list = main.findViewById(R.id.list_view);
        assertEquals(0, ((MainActivity.RecordingAdapter) list.getAdapter())._Selected);
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void cancelAsksThenDeletesTheRecording() throws Exception {
        RecorderActivity recorder = record(200);
        recorder.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(recorder.isFinishing());

        recorder.findViewById(R.id.recording_cancel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitMs(200);
        assertTrue(recorder.isFinishing());
        assertFalse(Common.recordingPending_function());
    }

    @Test
    public void anUnfinishedRecordingReopensPaused() {
        Raw raw = new Raw(Common.getTempRecording_function());
        raw.open_function(0);
        // 22050 × 3 silent samples are three seconds at 22050 Hz, which the screen must show as
        // 0:03.
        raw.write_function(new short[22050 * 3]);
        raw.close_function();
        // A second MainActivity is built while a temporary recording exists, and it starts the
        // recorder with START_PAUSE; the intent is read from the application's queue.
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent intent = shadowOf(_App).getNextStartedActivity();
        assertEquals(Common.START_PAUSE, intent.getAction());
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class, intent).setup().get();
        assertEquals(_App.getString(R.string.str_pause), text(recorder, R.id.recording_state));
        assertEquals("0:03", text(recorder, R.id.recording_time));
        ViewEqualizer pitch = recorder.findViewById(R.id.recording_pitch);
        int screen = pitch.getMaxPitchCount_function(_App.getResources().getDisplayMetrics().widthPixels);
        // 66150 / 441 = 150 bars, unless the screen width holds fewer.
        assertEquals(Math.min(screen, 22050 * 3 / 441), bars(recorder));
    }

    @Test
    public void notificationShowsTheNameAndItsButtonPauses() throws Exception {
        RecorderActivity recorder = record(200);
        // The recorder can start its service more than once, so the newest intent is used to build
        // it.
        RecorderService service = Robolectric.buildService(RecorderService.class, last(shadowOf(_App)::getNextStartedService))
                .create().startCommand(0, 1).get();
        NotificationManager manager = (NotificationManager) _App.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // Inflating the notification's RemoteViews gives real views whose text can be read and
        // whose buttons can be clicked.
        View shown = notification.contentView.apply(_App, new FrameLayout(_App));
        assertEquals(".../" + text(recorder, R.id.recording_title), ((TextView) shown.findViewById(R.id.notification_text)).getText().toString());

        shown.findViewById(R.id.notification_pause).performClick();
        Intent tap = shadowOf(_App).getNextStartedService();
        assertEquals(Common.PAUSE_BUTTON, tap.getAction());
        // The pause button's click only starts a service intent, so the test delivers it to
        // onStartCommand by hand.
        service.onStartCommand(tap, 0, 2);
        waitMs(200);
        assertEquals(_App.getString(R.string.str_pause), text(recorder, R.id.recording_state));

        // Earlier activity intents are drained here so that the check at the end sees only the one
        // from the status bar tap.
        last(shadowOf(_App)::getNextStartedActivity);
        shown.findViewById(R.id.notification_status_bar).performClick();
        service.onStartCommand(last(shadowOf(_App)::getNextStartedService), 0, 3);
        assertEquals(RecorderActivity.class.getName(), shadowOf(_App).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLongTitleIsShortenedToItsWidth() throws Exception {
        RecorderActivity recorder = openRecorder().get();
        TextView title = recorder.findViewById(R.id.recording_title);
        String full = "/storage/emulated/0/Recordings/" + title.getText();
        title.setText(full);
        // The title's parent is measured at half the full text's width, which forces the title to
        // shorten.
        int width = (int) (title.getPaint().measureText(full) / 2);
        ((View) title.getParent()).measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        String shown = title.getText().toString();
        assertTrue(shown, shown.contains("..."));
        assertTrue(shown, shown.endsWith(".wav"));
        assertTrue(title.getPaint().measureText(shown) <= width);
    }
}
