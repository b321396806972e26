/*
 * Shows the recordings found in the app's storage path as a list in which one row at a time can be
 * expanded into a small player with play/pause, seek, rename and delete controls. Data flows from
 * Common.scan_function through RecordingAdapter.scanFile_function into the adapter's file list and
 * duration map, and getView builds each row from them. The activity and adapter share one
 * main-thread Handler, a single MediaPlayer and the _Selected index, and select_function always
 * stops playback so the player only ever belongs to the expanded row. A folder picked through the
 * document-tree picker is stored under "uri" in the default preferences, and deletes and renames
 * are repeated on matching entries inside that tree.
 */
package com.developer.kim.voicerecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;

import com.developer.kim.voicerecorder.view.File_Dialog;
import com.developer.kim.voicerecorder.view.ViewRecording;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements the list scroll listener only to record the scroll state, which getView uses when
 * deciding how a row changes between expanded and collapsed.
 */
public class MainActivity extends AppCompatActivity implements AbsListView.OnScrollListener {
    /**
     * Theme applied when the activity was created; onResume compares it with the current theme
     * from Common and restarts the activity when they differ.
     */
    private int _ThemeId;
    private Context _Context;
    private Handler _Handler;

    private ListView _ListView;
    /**
     * Last value from onScrollStateChanged; rows pass a true flag to ViewRecording.apply only
     * while this equals SCROLL_STATE_IDLE.
     */
    private int _ScrollState;
    /**
     * True during the window after the first back press; a second press while it is true finishes
     * the activity.
     */
    private boolean _FinishFlag = false;
    /**
     * Sleeping thread that clears _FinishFlag when the back-press window ends; interrupted on the
     * second press.
     */
    private Thread _FinishThread;
    private RecordingAdapter _RecordingAdapter;

    private AdView _AdView;
    /**
     * Default preferences, read for the picked folder's tree "uri" by folderCheck and by the
     * rename and delete paths.
     */
    private SharedPreferences prefSetting;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Common.init_function runs before both the theme lookup and init, which each call into
        // Common.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_main);

        // A builder with no detect calls produces an empty VM policy, so no VM-level violations
        // are detected for the rest of the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Loaded before init so folderCheck and the row actions can read the stored tree uri.
        prefSetting = PreferenceManager.getDefaultSharedPreferences(this);

        Common.init_function(this);
        setAppTheme_function(getAppTheme_function());
        init();
    }

    private void init() {
        // Assigned first because addBanner_function passes _Context to MobileAds.initialize.
        _Context = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        addBanner_function();

        // Bound to the main looper; it drives the 200 ms player refresh and the deferred list
        // scrolls, and clearAudio_function removes callbacks from it.
        _Handler = new Handler(Looper.getMainLooper());

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackground(new ColorDrawable(Common.getActionbarColor(this)));
        setSupportActionBar(toolbar);

        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no valid folder is stored, folderCheck launches the tree picker and returns
                // false, so the recorder opens only after a folder exists; select_function(-1)
                // also collapses the row and stops playback first.
                if (folderCheck()) {
                    _RecordingAdapter.select_function(-1);
                    RecorderActivity.startActivity_function(MainActivity.this, false);
                }

            }
        });

        _RecordingAdapter = new RecordingAdapter(this);
        _ListView = findViewById(R.id.list_view);
        _ListView.setOnScrollListener(this);
        _ListView.setAdapter(_RecordingAdapter);
        _ListView.setEmptyView(findViewById(R.id.empty_list_view));

        // Runs before the first fileScan_function call in init.
        Common.migrateLocalStorage_function(this);

        fileScan_function();
        // Opens RecorderActivity with true only when Common reports a pending recording.
        checkActivity_function();
    }

    /**
     * NEW_TASK lets a non-activity context start this screen, and SINGLE_TOP reuses an instance
     * already on top instead of stacking a second one.
     */
    public static void startActivity_function(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Records the applied id so onResume can detect a theme change made elsewhere.
     */
    public void setAppTheme_function(int theme) {
        super.setTheme(theme);
        _ThemeId = theme;
    }

    private int getAppTheme_function() {
        // Passes the dark no-action-bar style to Common.getTheme_function, which chooses the theme
        // returned.
        return Common.getTheme_function(R.style.AppThemeDark_NoActionBar);
    }

    private void checkActivity_function() {
        if (!Common.recordingPending_function()) return;
        RecorderActivity.startActivity_function(this, true);
    }

    private void fileScan_function() {
        // Rebuilds the whole adapter contents from the storage path Common reports for this
        // context.
        _RecordingAdapter.scanFile_function(Common.getStoragePath_function(this));
    }

    private void addBanner_function() {
        // The completion callback is empty, so nothing waits for initialization before the banner
        // request below.
        MobileAds.initialize(_Context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        builder.setTestDeviceIds(Collections.singletonList("YOUR_TEST_DEVICE_ID")).build();
        MobileAds.setRequestConfiguration(builder.build());

        _AdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        _AdView.loadAd(adRequest);

        // Calls showMethod on the intro screen's static instance only when that instance is set.
        if (IntroActiivity.m_IntroActivity != null){
            IntroActiivity.m_IntroActivity.showMethod();
        }
    }

    @Override
    protected void onPause() {
        // The banner is paused before the superclass pause runs.
        pauseAd_function();
        super.onPause();
    }

    private void pauseAd_function() {
        if (_AdView == null) return;
        _AdView.pause();
    }

    /**
     * Double-press exit: the first press shows a toast, sets the flag and starts a thread that
     * clears the flag after 2700 ms. With a first press at 0 ms and a second at 1500 ms, the
     * thread is interrupted and the activity finishes. A press at 3000 ms counts as a new first
     * press.
     */
    public void finishApp_function() {
        if (!_FinishFlag) {
            Toast.makeText(_Context, _Context.getResources().getString(R.string.str_finish), Toast.LENGTH_SHORT).show();
            _FinishFlag = true;
            _FinishThread = new Thread() {
                public void run() {
                    try {
                        final int RELEASE_DOUBLE_PRESS_INTERVAL = 2700;
                        sleep(RELEASE_DOUBLE_PRESS_INTERVAL);
                    } catch (InterruptedException e) {
                    }
                    // Reached both after the full sleep and after an interrupt, because the catch
                    // block is empty.
                    _FinishFlag = false;
                }
            };
            _FinishThread.start();
        } else {
            _FinishThread.interrupt();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finishApp_function();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_AdView != null) {
            _AdView.resume();
        }

        // If the theme preference changed while this screen was hidden, the activity is recreated
        // through startActivity_function, and return skips the rescan and selection below.
        if (_ThemeId != getAppTheme_function()) {
            finish();
            startActivity_function(this);
            return;
        }

        Common.permitted_function(Common._PERMISSIONS);


        // Rescans on every resume so files added by the recorder, or changed in the folder, appear
        // in the list.
        fileScan_function();
        checkActivity_function();

        Common.getStoragePath_function(this);
        // Runs after the rescan so the returned index refers to the freshly sorted list.
        final int selected = getLastRecording();

        // Deferred to the main-thread queue so selection and scrolling happen after the current
        // resume pass; the inner post sets the exact selection after the smooth scroll has been
        // started.
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                if (selected == -1) return;

                _RecordingAdapter.select_function(selected);
                _ListView.smoothScrollToPosition(selected);
                _Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _ListView.setSelection(selected);
                    }
                });
            }
        });
    }

    /**
     * Matches the "last_recording" preference against the list names case-insensitively and
     * returns the index, or -1 when there is no match. For example, with the preference "Rec1.WAV"
     * and a list of [b.wav, rec1.wav], it returns 1. On a match the preference is cleared with
     * commit, so a later resume does not select the same file again.
     */
    private int getLastRecording() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String lastFile = sharedPref.getString("last_recording", "").toLowerCase();
        for (int i = 0; i < _RecordingAdapter.getCount(); i++) {
            if (_RecordingAdapter.getItem(i).getName().toLowerCase().equals(lastFile)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("last_recording", "");
                editor.commit();
                return i;
            }
        }
        return -1;
    }

    /**
     * Identifies the document-tree picker's result in onActivityResult.
     */
    private final int REQUEST_CODE = 816;

    private void startFolderPermission(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Returns true only when a stored tree uri resolves to an existing DocumentFile. Otherwise it
     * shows the matching toast, opens the picker and returns false.
     */
    private boolean folderCheck() {

        String uri = prefSetting.getString("uri", "");
        if (uri == ""){
            Toast.makeText(MainActivity.this, getResources().getString(R.string.s_folder_path_select), Toast.LENGTH_SHORT).show();
            startFolderPermission();
            return false;
        }else {
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, Uri.parse(uri));
            Log.d("kts","pickedDir.exists() : "+pickedDir.exists());
            if (pickedDir != null && pickedDir.exists()){
                return true;
            }else {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.s_folder_not_exits), Toast.LENGTH_SHORT).show();
                startFolderPermission();
                return false;
            }
        }
    }


    /**
     * Only a successful picker result is handled. The persistable read and write grant keeps the
     * tree uri usable after restarts, and the uri string is then saved under "uri".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Log.d("kts","requestCode : "+requestCode);
        Log.d("kts","resultCode : "+resultCode);
        if(requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            if(resultData == null) return;
            Uri uri = resultData.getData();
            if(uri == null) return;
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            SharedPreferences.Editor editor = prefSetting.edit();
            editor.putString("uri", uri.toString());
            editor.apply();
        }
    }



    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Read by getView when a row is rebuilt.
        _ScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * After a rotation or other handled configuration change, the list scrolls back to the
     * expanded row; the posted runnable uses the index as it stands when it runs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                _ListView.smoothScrollToPosition(_RecordingAdapter._Selected);
            }
        });
    }

    /**
     * Destroys the banner, then releases the shared player and removes any pending refresh
     * callback.
     */
    @Override
    protected void onDestroy() {
        if (_AdView != null) {
            _AdView.destroy();
        }
        super.onDestroy();

         _RecordingAdapter.clearAudio_function();
    }

    /**
     * List adapter whose items are the recording files. _Selected holds the index of the single
     * expanded row, or -1 when none is expanded. _MediaPlayer and _UpdatePlayer are shared by
     * every row.
     */
    public class RecordingAdapter extends ArrayAdapter<File> {
        int _Selected = -1;
        /**
         * Durations in milliseconds, filled during scanning; the TreeMap relies on File's natural
         * path ordering for its keys.
         */
        Map<File, Integer> _DurationMap = new TreeMap<>();
        MediaPlayer _MediaPlayer;
        /**
         * Pending 200 ms refresh runnable for the playing row; null when nothing is scheduled.
         */
        Runnable _UpdatePlayer;

        public RecordingAdapter(Context context) {
            super(context, 0);
        }

        /**
         * Turns off auto-notify so clear and the many add calls do not each refresh the list. Each
         * file is opened once with MediaPlayer to read its duration, and files MediaPlayer cannot
         * open are left out of the list. The list is sorted and refreshed once at the end.
         */
        public void scanFile_function(File path) {
            setNotifyOnChange(false);
            clear();
            _DurationMap.clear();
            for (File file : Common.scan_function(path)) {
                // Directories and other non-file entries returned by the scan are skipped.
                if (!file.isFile()) continue;
                MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), Uri.fromFile(file));
                if (mediaPlayer == null) continue;
                int duration = mediaPlayer.getDuration();
                // Each probe player is released right after reading the duration, so no players
                // stay open from the scan.
                mediaPlayer.release();
                _DurationMap.put(file, duration);
                add(file);
            }
            sort(new Common.SortFiles_function());
            notifyDataSetChanged();
        }


        /**
         * Releases the player without calling stop and cancels the refresh; used when the activity
         * is destroyed.
         */
        public void clearAudio_function() {
            if (_MediaPlayer != null) {
                _MediaPlayer.release();
                _MediaPlayer = null;
            }
            if (_UpdatePlayer != null) {
                _Handler.removeCallbacks(_UpdatePlayer);
                _UpdatePlayer = null;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.main_listview_item, parent, false);
                convertView.setTag(-1);
            }
            if ((int) convertView.getTag() == 2) {
                // A view tagged as deleted is reset, so when it is reused it is not treated as a
                // previously collapsed or expanded row.
                convertView.setTag(-1);
            }

            final File recording = getItem(position);
            TextView titleText = convertView.findViewById(R.id.title);
            titleText.setText(recording.getName());

            //현재 언어 가져오기
            Configuration config = getResources().getConfiguration();
            // Korean locales get a year-first date and time; all others get a month-first format.
            final String lang = config.locale.getLanguage();
            SimpleDateFormat dateFormat;
            if (lang.equals("ko")) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else {
                dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            }

            TextView dateText = convertView.findViewById(R.id.time);
            Date date = new Date(recording.lastModified());
            dateText.setText(dateFormat.format(date));
            TextView durationText = convertView.findViewById(R.id.duration);
            // The duration comes from the scan's map rather than from a new probe of the file.
            durationText.setText(Common.formatDuration_function(getContext(), _DurationMap.get(recording)));
            TextView sizeText = convertView.findViewById(R.id.size);
            sizeText.setText(Common.formatSize_function(getContext(), recording.length()));
            final View playerBase = convertView.findViewById(R.id.player_base);

            // The empty listener makes the player area clickable, so taps inside it are consumed
            // there and do not reach the row's collapse or select listener.
            playerBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            final View row = convertView;
            // Shows a confirmation dialog. On yes it stops playback and queues the deletion on a
            // new Handler with a 0 ms delay, so it runs after the dialog's click handling returns.
            // The local file is deleted, the row is tagged 2, the selection is cleared, the list
            // is rescanned, and then the matching entry in the picked tree is deleted. Any
            // exception is printed and otherwise ignored.
            final Runnable deleteFile = new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle(R.string.str_delete_recording);
                    alertDialogBuilder.setMessage("...\\" + recording.getName() + "\n\n" + getString(R.string.str_are_you_sure));
                    alertDialogBuilder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            stopAudio_function();
                            dialog.cancel();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        recording.delete();
                                        row.setTag(2);
                                        select_function(-1);
                                        fileScan_function();

                                        Uri uri = Uri.parse(prefSetting.getString("uri",""));
                                        // The tree lookup uses the File captured when the row was
                                        // built, so it matches by that file's name even though the
                                        // local file is already gone.
                                        WalkTreeDelete(uri,recording);


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 0L);
                        }
                    });
                    alertDialogBuilder.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alertDialogBuilder.show();
                }
            };

            // The dialog is prefilled with the name without its extension, and the old extension
            // is appended to the text entered. For example, "memo.m4a" renamed to "call" becomes
            // "call.m4a". If that name already exists in the same folder, a toast is shown and
            // nothing changes.
            final Runnable rename = new Runnable() {
                @Override
                public void run() {
                    final File_Dialog.EditTextDialog dialog = new File_Dialog.EditTextDialog(getContext());

                    dialog.setTitle(getString(R.string.str_rename_recording));
                    dialog.setText_function(Common.getNameNoExt_function(recording));
                    dialog.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            stopAudio_function();
                            try {
                                String ext = Common.getExt_function(recording);
                                String name = String.format("%s.%s", dialog.getText_function(), ext);
                                File file = new File(recording.getParent(), name);
                                if (file.exists()) {
                                    Toast.makeText(_Context, R.string.str_file_exit, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // The local rename happens before the rescan, and the tree entry
                                // is then looked up by the old name held in recording.
                                recording.renameTo(file);
                                fileScan_function();
                                Log.d("kts","rename : "+file.getName());

                                Uri uri = Uri.parse(prefSetting.getString("uri",""));
                                WalkTreeRename(uri,recording,file.getName());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.show();
                }
            };

            // Expanded row: after the call to ViewRecording.apply it is tagged 1, its player text
            // is filled in, and its play, rename, delete and collapse handlers are wired.
            if (_Selected == position) {
                ViewRecording.apply(_ListView, convertView, true, _ScrollState == SCROLL_STATE_IDLE && (int) convertView.getTag() == 0);
                convertView.setTag(1);
                playerText_function(convertView, recording);
                convertView.findViewById(R.id.player_play).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no player, or a paused one, play_function starts playback; while
                        // playing, a tap pauses instead.
                        if (_MediaPlayer == null) {
                            play_function(playerBase, recording);
                        } else if (_MediaPlayer.isPlaying()) {
                            pause_function(playerBase, recording);
                        } else {
                            play_function(playerBase, recording);
                        }
                    }
                });
                convertView.findViewById(R.id.player_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rename.run();
                    }
                });
                convertView.findViewById(R.id.player_trash).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteFile.run();
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an expanded row collapses it, and select_function also stops
                        // playback.
                        select_function(-1);
                    }
                });
            } else {
                ViewRecording.apply(_ListView, convertView, false, _ScrollState == SCROLL_STATE_IDLE && (int) convertView.getTag() == 1);
                // Collapsed row: tagged 0, and a tap expands this position.
                convertView.setTag(0);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select_function(position);
                    }
                });
            }

            return convertView;
        }

        /**
         * Creates the shared player for this file only if none exists. select_function stops and
         * clears the player on every selection change, so an existing player belongs to this row.
         * If creation fails, a toast is shown and nothing starts.
         */
        private void play_function(View playerBase, File recording) {
            if (_MediaPlayer == null) {
                _MediaPlayer = MediaPlayer.create(getContext(), Uri.fromFile(recording));
            }
            if (_MediaPlayer == null) {
                Toast.makeText(_Context, R.string.str_file_not_found, Toast.LENGTH_SHORT).show();
                return;
            }
            _MediaPlayer.start();
            playerRun_function(playerBase, recording);
        }

        /**
         * Pauses without releasing, so a later play resumes from the same position; the refresh
         * loop is cancelled and the controls are redrawn once.
         */
        private void pause_function(View playerBase, File recording) {
            if (_MediaPlayer != null) {
                _MediaPlayer.pause();
            }
            if (_UpdatePlayer != null) {
                _Handler.removeCallbacks(_UpdatePlayer);
                _UpdatePlayer = null;
            }
            playerText_function(playerBase, recording);
        }

        /**
         * Cancels the refresh before releasing, so a queued update cannot touch a released player.
         */
        private void stopAudio_function() {
            if (_UpdatePlayer != null) {
                _Handler.removeCallbacks(_UpdatePlayer);
                _UpdatePlayer = null;
            }
            if (_MediaPlayer != null) {
                _MediaPlayer.stop();
                _MediaPlayer.release();
                _MediaPlayer = null;
            }
        }

        /**
         * Redraws the controls and, while the player reports playing, reschedules itself every 200
         * ms. When playback ends or is paused, the redraw returns false and the loop stops.
         */
        private void playerRun_function(final View playerBase, final File recording) {
            boolean run = playerText_function(playerBase, recording);
            if (_UpdatePlayer != null) {
                _Handler.removeCallbacks(_UpdatePlayer);
                _UpdatePlayer = null;
            }
            if (!run) return;
            _UpdatePlayer = new Runnable() {
                @Override
                public void run() {
                    playerRun_function(playerBase, recording);
                }
            };
            _Handler.postDelayed(_UpdatePlayer, 200);
        }

        /**
         * Sets the play/pause icon, elapsed time, seek bar and remaining time, and returns whether
         * the player is playing. For example, a total of 65000 ms with a current position of 20000
         * ms gives a seek bar max of 65000, progress of 20000 and a remaining time of 45000 ms
         * shown with a leading minus.
         */
        private boolean playerText_function(final View playerBase, final File recording) {
            ImageView play = playerBase.findViewById(R.id.player_play);
            boolean playing = false;
            if (_MediaPlayer != null && _MediaPlayer.isPlaying()) playing = true;
            play.setImageResource(playing ? R.drawable.ic_main_pause : R.drawable.ic_main_play);
            TextView start = playerBase.findViewById(R.id.player_start_button);
            SeekBar seekBar = playerBase.findViewById(R.id.player_seek_button);
            TextView end = playerBase.findViewById(R.id.player_end_button);
            int currentDuration = 0;
            int totalDuration = 0;
            try {
                // get returns null for a file missing from the map, and unboxing that null throws;
                // the empty catch leaves the total at 0.
                totalDuration = _DurationMap.get(recording);
            } catch (Exception e) {
            }
            if (_MediaPlayer != null) {
                currentDuration = _MediaPlayer.getCurrentPosition();
                // When a player exists, its own position and duration replace the scanned value.
                totalDuration = _MediaPlayer.getDuration();
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. A seek creates the player if needed, then jumps
                    // to the position and starts playback if it is not playing.
                    if (!fromUser) return;
                    if (_MediaPlayer == null) {
                        play_function(playerBase, recording);
                    }
                    if (_MediaPlayer != null) {
                        _MediaPlayer.seekTo(progress);
                        if (!_MediaPlayer.isPlaying()) {
                            play_function(playerBase, recording);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            start.setText(Common.formatDuration_function(getContext(), currentDuration));
            seekBar.setMax(totalDuration);
            seekBar.setKeyProgressIncrement(1);
            seekBar.setProgress(currentDuration);
            end.setText("-" + Common.formatDuration_function(getContext(), totalDuration - currentDuration));

            return playing;
        }

        /**
         * Changing the expanded row always triggers a redraw and always stops any playback.
         */
        public void select_function(int position) {
            _Selected = position;
            notifyDataSetChanged();
            stopAudio_function();
        }
    }

    // Renames the file with the target's name inside the picked document tree.
    private void WalkTreeRename(Uri uri, File target, String newName) {
        // Only the tree's top level is listed, and every non-directory entry whose name equals the
        // target's name is renamed, not just the first. The method returns quietly when the
        // listing is null.
        DocumentFile dir = DocumentFile.fromTreeUri(MainActivity.this, uri);
        DocumentFile[] files = dir.listFiles();
        if (files == null) return;
        for (DocumentFile file : files) {
            if (!file.isDirectory()) {
                if (target.getName().equals(file.getName())) {
                    Log.d("kts","file.getName() : "+target.getName());
                    Log.d("kts","newName : "+newName);
                    file.renameTo(newName);
                } else {
                    Log.d("kts","33 : "+target.getName());
                    Log.d("kts","33 : "+file.getName());
                    Log.d("kts","33 : "+newName);

                }
            }

        }
    }

    // Deletes the first file in the picked document tree matching the target's name, with or without ".wav".
    private boolean WalkTreeDelete(Uri uri, File target) {
        // The name with ".wav" appended is checked before the exact name, so for a target "memo"
        // an entry "memo.wav" is deleted. The method returns true after the first delete call and
        // false when the listing is null or no entry matches; only the top level is searched.
        DocumentFile dir = DocumentFile.fromTreeUri(MainActivity.this, uri);
        DocumentFile[] files = dir.listFiles();
        if (files == null) return false;
        for (DocumentFile file : files) {
            if (!file.isDirectory()) {
                Log.d("kts","333 : "+target.getName());
                Log.d("kts","333 : "+file.getName());
                if ((target.getName()+".wav").equals(file.getName())) {
                    file.delete();
                    Log.d("kts", "333");
                    return true;
                }else if (target.getName().equals(file.getName())) {
                    file.delete();
                    Log.d("kts", "333");
                    return true;
                } else {
                    Log.d("kts", "444");
                }
            }
        }
        return false;
    }
}
