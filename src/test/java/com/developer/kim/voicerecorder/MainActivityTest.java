/*
 * Robolectric tests of the main screen driven through its views: launching, the list, picking a
 * folder, playing a row, renaming, deleting, leaving with back, moving internal recordings and
 * asking for permissions. Recordings are real WAV files written by the app's own WavFormat into
 * the external cache folder, and time-dependent steps are run by idling the main looper.
 */
package com.developer.kim.voicerecorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.developer.kim.voicerecorder.core.FileInfoVO;
import com.developer.kim.voicerecorder.core.WavFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import host.FolderDocumentsProvider;
import host.WavDecoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application _App;
    private File _Storage;

    @Before
    public void setUp() {
        _App = RuntimeEnvironment.getApplication();
        // The same folder Common.getStoragePath_function returns, so files placed here show up in
        // the list.
        _Storage = _App.getExternalCacheDir();
        WavDecoder.install();
    }

    /**
     * A WAV of the given seconds of silence in folder, made by the app's own encoder.
     */
    static File wav(File folder, String name, int seconds) throws Exception {
        File file = new File(folder, name);
        // Mono 22050 Hz 16-bit, so a file of n seconds is 44 + 44100 × n bytes long.
        WavFormat format = new WavFormat(new FileInfoVO(1, 22050, 16), file);
        format.create_function();
        // All-zero samples, i.e. silence.
        format.encode_function(new short[22050 * seconds], 22050 * seconds);
        format.close_function();
        return file;
    }

    private MainActivity main() {
        // setup runs create, start and resume, so the list is filled and permissions are asked for
        // before any assertion.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startOpensTheMainScreenFromTheLauncher() {
        IntroActiivity intro = Robolectric.buildActivity(IntroActiivity.class).setup().get();
        // The intro only starts the main screen; that screen is then built from the same intent to
        // check it ends the intro.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(intro.isFinishing());
        // Ending the intro also clears its static reference.
        assertNull(IntroActiivity.m_IntroActivity);
        assertEquals(_App.getString(R.string.app_name), main.getSupportActionBar().getTitle());
        assertNotNull(main.findViewById(R.id.adView));
        // An empty storage folder shows the empty view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_list_view).getVisibility());
    }

    @Test
    public void listShowsPlayableRecordingsNewestFirst() throws Exception {
        Calendar time = Calendar.getInstance();
        // A fixed local time lets the time column be checked by its ending, whatever the date part
        // looks like.
        time.set(2026, Calendar.MARCH, 4, 12, 34, 56);
        time.set(Calendar.MILLISECOND, 0);
        wav(_Storage, "old.wav", 1).setLastModified(time.getTimeInMillis());
        // One minute newer, so the newest-first order puts it in the first row.
        wav(_Storage, "new.wav", 2).setLastModified(time.getTimeInMillis() + 60000);
        // A non-WAV file is left out, which keeps the count at 2.
        assertTrue(new File(_Storage, "notes.txt").createNewFile());

        MainActivity main = main();
        ListView list = main.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("new.wav", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Two seconds of samples show as 0:02.
        assertEquals("0:02", ((TextView) row.findViewById(R.id.duration)).getText().toString());
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.time)).getText().toString().endsWith("12:34:56"));
        assertFalse(((TextView) row.findViewById(R.id.size)).getText().toString().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.empty_list_view).getVisibility());
    }

    private void pickFolder(File folder) {
        // Stores the folder's tree under the same "uri" preference the folder picker writes, as
        // the add-button test checks.
        PreferenceManager.getDefaultSharedPreferences(_App).edit()
                .putString("uri", FolderDocumentsProvider.install(folder).toString()).commit();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the work the click posted before the test looks at files and toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the first row and lets its opening animation run.
     */
    private static View expandFirstRow(MainActivity main) {
        ListView list = main.findViewById(R.id.list_view);
        list.getChildAt(0).performClick();
        // One second is longer than the 300 ms row animation, so the row ends fully open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return list.getChildAt(0);
    }

    @Test
    public void addButtonPicksAFolderFirstAndKeepsIt() {
        MainActivity main = main();
        main.findViewById(R.id.fab).performClick();
        // With no folder picked, the add button shows a toast and opens the folder picker instead
        // of recording.
        assertEquals(_App.getString(R.string.s_folder_path_select), ShadowToast.getTextOfLatestToast());
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        File folder = new File(_App.getFilesDir().getParentFile(), "picked");
        assertTrue(folder.mkdir());
        Uri tree = FolderDocumentsProvider.install(folder);
        // The picker's answer is stored as a preference and as a persisted permission on the tree.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(_App).getString("uri", ""));
        assertEquals(tree, _App.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        main.findViewById(R.id.fab).performClick();
        // Once a folder is kept, the same button opens the recorder.
        assertEquals(RecorderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A picked folder that is gone asks again.
        assertTrue(folder.delete());
        main.findViewById(R.id.fab).performClick();
        assertEquals(_App.getString(R.string.s_folder_not_exits), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void rowPlaysAndCollapses() throws Exception {
        wav(_Storage, "a.wav", 2);
        MainActivity main = main();
        View row = expandFirstRow(main);
        View player = row.findViewById(R.id.player_base);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The end label shows the time left as a negative value, and the seek bar counts
        // milliseconds.
        assertEquals("-0:02", ((TextView) row.findViewById(R.id.player_end_button)).getText().toString());
        assertEquals(2000, ((SeekBar) row.findViewById(R.id.player_seek_button)).getMax());

        row.findViewById(R.id.player_play).performClick();
        MainActivity.RecordingAdapter adapter = (MainActivity.RecordingAdapter) ((ListView) main.findViewById(R.id.list_view)).getAdapter();
        assertTrue(adapter._MediaPlayer.isPlaying());
        // Playing swaps the play icon for the pause drawable.
        assertEquals(R.drawable.ic_main_pause, shadowOf(((ImageView) row.findViewById(R.id.player_play)).getDrawable()).getCreatedFromResId());

        // Tapping the open row again closes it and releases the player.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(adapter._MediaPlayer);
        assertEquals(View.GONE, player.getVisibility());
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesAnExistingName() throws Exception {
        File folder = new File(_App.getFilesDir().getParentFile(), "picked");
        assertTrue(folder.mkdir());
        pickFolder(folder);
        wav(_Storage, "a.wav", 1);
        // A copy with the same name in the picked folder, which a rename has to follow.
        wav(folder, "a.wav", 1);
        // Modified at time 0, so this file is oldest and a.wav stays in the first row.
        wav(_Storage, "taken.wav", 1).setLastModified(0);
        MainActivity main = main();

        expandFirstRow(main).findViewById(R.id.player_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText text = (EditText) shadowOf(dialog).getView();
        // The field starts with the name without its extension.
        assertEquals("a", text.getText().toString());
        text.setText("taken");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // A name already in use is refused with a toast, and the file keeps its name.
        assertEquals(_App.getString(R.string.str_file_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(_Storage, "a.wav").exists());

        expandFirstRow(main).findViewById(R.id.player_edit).performClick();
        ((EditText) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).setText("memo");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The new name keeps .wav, and the copy in the picked folder is renamed with it.
        assertTrue(new File(_Storage, "memo.wav").exists());
        assertFalse(new File(_Storage, "a.wav").exists());
        assertTrue(new File(folder, "memo.wav").exists());
        assertFalse(new File(folder, "a.wav").exists());
    }

    @Test
    public void deleteAsksAndRemovesTheCopyToo() throws Exception {
        File folder = new File(_App.getFilesDir().getParentFile(), "picked");
        assertTrue(folder.mkdir());
        pickFolder(folder);
        File file = wav(_Storage, "a.wav", 1);
        File copy = wav(folder, "a.wav", 1);
        MainActivity main = main();

        expandFirstRow(main).findViewById(R.id.player_trash).performClick();
        // The negative button cancels, so the file stays.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(file.exists());

        expandFirstRow(main).findViewById(R.id.player_trash).performClick();
        // Confirming removes both the recording and its copy, and the list becomes empty.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertFalse(copy.exists());
        assertEquals(0, ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = main();
        // The first back press only warns with a toast; the second finishes.
        main.onBackPressed();
        assertEquals(_App.getString(R.string.str_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void startMovesInternalRecordingsWithoutOverwriting() throws Exception {
        wav(_App.getFilesDir(), "left.wav", 1);
        wav(_App.getFilesDir(), "both.wav", 2);
        // Storage already holds a one-second both.wav while the internal one lasts two seconds.
        File kept = wav(_Storage, "both.wav", 1);

        MainActivity main = main();
        assertFalse(new File(_App.getFilesDir(), "left.wav").exists());
        assertTrue(new File(_Storage, "left.wav").exists());
        // 22050 × 2 + 44 = 44144 bytes is the one-second file, so the move did not overwrite it.
        assertEquals(22050 * 2 + 44, kept.length());
        // The clashing internal file stays where it was.
        assertTrue(new File(_App.getFilesDir(), "both.wav").exists());
        // Only left.wav and the kept both.wav are listed.
        assertEquals(2, ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void resumeAsksForMissingPermissions() {
        MainActivity main = main();
        // Without a grant, starting the screen asks for Common._PERMISSIONS.
        assertArrayEquals(Common._PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        shadowOf(_App).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity granted = main();
        // Once the microphone is granted, no request is made.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
