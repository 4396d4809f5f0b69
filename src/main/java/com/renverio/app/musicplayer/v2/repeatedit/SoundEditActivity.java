/*
 * Hosts a screen for editing the start and end of a playback range on one song and saving it as
 * stored parts. onCreate builds the song from intent extras, connects a PlaybackServiceBridge to
 * the shared PlaybackManager and subscribes to NowPlaying, whose callbacks keep the time labels,
 * seek bar and waveform presenter in sync with the range. The save popup offers overwrite, save as
 * new and split, and each writes through DbTransactions and then updates the list fragment.
 * Waveform data loads lazily; the pendingPlay and pendingSave flags defer a show or an auto-save
 * until the load posts back to the main thread. onDestroy releases the presenters and unregisters
 * every listener added in onCreate.
 */
package com.renverio.app.musicplayer.v2.repeatedit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.renverio.app.musicplayer.BaseActivity;
import com.renverio.app.musicplayer.HMediaService;
import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.PlaceholderSong;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.ProgressBroadcasts;
import com.renverio.app.musicplayer.common.TimeFormat;
import com.renverio.app.musicplayer.ads2.AdConfig;
import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.events.CommandBroadcaster;
import com.renverio.app.musicplayer.events.RepeatPartDialog;
import com.renverio.app.musicplayer.fragments.TrackListFragment;
import com.renverio.app.musicplayer.popup.PopupMenuBuilder;
import com.renverio.app.musicplayer.popup.TextViewAdder;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playback.queue.PlaybackController;
import com.renverio.app.musicplayer.playback.queue.PlaybackRange;
import com.renverio.app.musicplayer.playback.queue.PlaybackServiceBridge;
import com.renverio.app.musicplayer.playback.queue.QueueItem;
import com.renverio.app.musicplayer.playlist.ui.SeekButtons;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.playback.PlaybackManager;
import com.renverio.app.musicplayer.playback.PlaybackSettings;
import com.renverio.app.musicplayer.settings3.PrefsHelper;
import com.renverio.app.musicplayer.ads.AdManager;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.track.model.info.TimedTrack;
import com.renverio.app.musicplayer.ui.PlaybackSettingsPresenter;
import com.renverio.app.musicplayer.ui.SeekBarController;
import com.renverio.app.musicplayer.v2.repeatedit.popupmenu.RepeatPopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as listener for playback updates, popup menu clicks, the track list fragment, the A/B
 * marker buttons and broadcast commands, so most state changes arrive through the callbacks below
 * rather than direct calls.
 */
public class SoundEditActivity extends BaseActivity implements NowPlaying.NowPlayingListener, PopupMenu.OnMenuItemClickListener, TrackListFragment.TrackListHost, RepeatMarkerButtons.RepeatMarkerListener, CommandBroadcaster.CommandListener {

    private AdView adView;
    private WaveFormPresenter playerController;
    private PlaybackSettingsPresenter mediaController;
    private SeekBarController seekbarController;
    private TextView timeAView;
    private TextView timeBView;
    private TextView totalTimeView;
    private TextView playingTimeView;
    /**
     * Visibility flags for the optional panels, read from preferences in onCreate and written back
     * whenever the view menu changes them.
     */
    private boolean seekButtonsVisible = false;
    private boolean abButtonsVisible = false;
    private boolean waveFormVisible;
    private BroadcastReceiver receiver;
    private SeekButtons seekButtons;
    private RepeatMarkerButtons abButtons;
    private TrackListFragment editFragment;
    private MediaItem editSource;
    /**
     * Stays null until loadDetails reports success; onTrackEdited and onPlaylistChanged check it
     * to decide whether a load must happen first.
     */
    private WaveFormData pendingSong = null;
    /**
     * Wraps the playback manager and the per-song controller; every range read and write in this
     * activity goes through it.
     */
    private PlaybackServiceBridge editController;
    private CommandBroadcaster saveMenuHelper;
    /**
     * Set from an intent extra in buildSongFromIntent, which onCreate calls before
     * loadWaveFormVisible so the override there sees the right value.
     */
    private boolean showWaveFormOption = false;

    private static final String PREFS_EDIT_PAGE = "key_wave_form_view_is_visible";
    private static final String REPEAT_EDIT_SEEK_BUTTONS_VISIBLE_KEY = "SOUND_EDIT_IS_SHOW_SEEK_BUTTONS";
    private static final String EDIT_AB_BUTTONS_VISIBLE_KEY = "SoundEditActivity_ab_buttons_is_visible";

    /**
     * Last values shown on screen, compared by refreshTimes; -1 means nothing shown yet, so the
     * first refresh always writes every label.
     */
    long lastStartTime = -1;
    long lastEndTime = -1;
    long lastPresentTime = -1;
    long lastDuration = -1;

    /**
     * Record a save or a show that was asked for before the song had loaded; handleLoaded runs the
     * deferred action and clears the flag.
     */
    private boolean pendingSave = false;
    private boolean pendingPlay = false;

    private void saveSeekButtonsVisible(boolean visible) {
        PrefsHelper.putBoolean(this, REPEAT_EDIT_SEEK_BUTTONS_VISIBLE_KEY, visible);
    }

    private void loadSeekButtonsVisible() {
        // Defaults to true when no preference has been stored yet.
        seekButtonsVisible = PrefsHelper.getBoolean(this, REPEAT_EDIT_SEEK_BUTTONS_VISIBLE_KEY, true);
    }

    private void saveWaveFormVisible(boolean visible) {
        PrefsHelper.putBoolean(this, PREFS_EDIT_PAGE, visible);
    }

    private void loadWaveFormVisible() {
        // The stored preference is read first and then forced to false when the intent disabled
        // the waveform option, so that option wins over the saved choice.
        waveFormVisible = PrefsHelper.getBoolean(this, PREFS_EDIT_PAGE, true);

        if (!showWaveFormOption) {
            waveFormVisible = false;
        }
    }

    private void saveAbButtonsVisible(boolean visible) {
        PrefsHelper.putBoolean(this, EDIT_AB_BUTTONS_VISIBLE_KEY, visible);
    }

    private void loadAbButtonsVisible() {
        abButtonsVisible = PrefsHelper.getBoolean(this, EDIT_AB_BUTTONS_VISIBLE_KEY, true);
    }

    /**
     * Receives the loadDetails result; a failed load leaves any earlier pendingSong in place.
     */
    private void onSongLoaded(boolean loaded, WaveFormData loadedSong) {
        if (loaded) {
            this.pendingSong = loadedSong;
        }


        // Posts to the main looper so handleLoaded and its view updates run on the UI thread,
        // whatever thread the loader calls back on.
        new Handler(Looper.getMainLooper()).post(() -> onSongLoadedCallback(loaded));
    }

    /**
     * Runs on the main thread after a load; the destroyed check keeps it from touching presenters
     * that onDestroy set to null.
     */
    private void onSongLoadedCallback(boolean loaded) {
        // A load can end after the user has left; onDestroy has cleared the presenter and views.
        if (this.isDestroyed()) {
            return;
        }
        handleLoaded(loaded);
    }

    /**
     * Fast progress ticks only move the waveform cursor, while normal ticks also refresh the seek
     * bar and the playing time label. Info and seek-info updates reread the range to refresh the
     * A/B labels and the edit state, and refresh the list even when no controller exists.
     */
    @Override
    public void onChanged(NowPlaying obj, NowPlaying.UpdateType type) {
        switch (type) {
            case UPDATE_PROGRESS_FAST:
                this.playerController.setPresentTime(NowPlaying.getInstance().progress);
                break;
            case UPDATE_PROGRESS:
                updatePlaybackView();
                showPresentTime(obj.progress);
                break;
            case UPDATE_PLAY_STATE: {
                SoundEditActivity.this.updatePlaybackView();
                break;
            }
            case UPDATE_INFO:
            case UPDATE_SEEK_INFO: {
                PlaybackServiceBridge controller = this.editController;
                if (controller != null) {
                    PlaybackRange range = controller.getRange();
                    this.updateStartTimeView(range.getStart());
                    this.updateEndTimeView(range.getEnd());
                    this.applyEditState();
                    this.updatePlaybackView();
                }

                this.refreshEditFragment();
                break;
            }
        }
    }

    /**
     * A failed load shows an error and closes the screen. On success the deferred show runs before
     * the deferred save, and the time labels refresh last. pendingSong is non-null here because
     * onSongLoaded stored it before posting.
     */
    private void handleLoaded(boolean loaded) {
        if (!(loaded)) {
            Toast.makeText(this, getString(R.string.error_not_playable_file), Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        if (this.pendingPlay) {
            this.pendingPlay = false;

            this.playerController.show();
        }

        if (this.pendingSave) {
            this.pendingSave = false;

            this.saveRepeatList(this.pendingSong.findLoudRanges());
        }


        refreshTimes();
    }

    private void refreshEditFragment() {
        if (this.editFragment != null) {
            this.editFragment.refreshAdapter();
        }
    }

    private void updatePlaybackView() {
        seekbarController.refresh();
    }

    /**
     * If the waveform data is ready it is shown at once; otherwise the load starts and
     * handleLoaded shows it through pendingPlay.
     */
    public void onTrackEdited() {
        if (this.pendingSong != null) {
            this.playerController.show();
        } else {
            this.pendingPlay = true;
            this.loadSong();
        }
    }

    public WaveFormData getPendingSong() {
        return this.pendingSong;
    }

    /**
     * Builds the save popup with the range captured at click time. Save new is disabled when both
     * ends of the NowPlaying seek range are -1, overwrite when the range is unchanged, and split
     * when the range reports that no split is needed. Nothing happens when there is no controller.
     */
    private void onSaveClick(View v) {
        if (editController != null) {
            PlaybackRange range = editController.getRange();
            PopupMenuBuilder e = new PopupMenuBuilder(this, R.menu.menu_save_edit);
            // Disable the entries that don't apply to the current repeat range
            e.setItemPreparedListener((menu, item) -> {
                int id = item.getItemId();
                if (id == R.id.menu_edit_save_new) {
                    if (NowPlaying.getInstance().seekRange.startUs == -1 && NowPlaying.getInstance().seekRange.endUs == -1) {
                        e.disableMenuItem(item);
                    }
                } else if (id == R.id.menu_edit_overwrite) {
                    if (!range.isChanged()) {
                        e.disableMenuItem(item);
                    }
                } else if (id == R.id.menu_edit_split) {
                    if (!range.needsSplit()) {
                        e.disableMenuItem(item);
                    }
                }
            });
            e.setItemClickListener(this);
            e.show(v);
        }

    }

    /**
     * Sends each save entry to its handler; only overwrite needs an explicit list refresh here,
     * since the other two update the fragment themselves.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_edit_overwrite) {
            this.overwriteSave();
            this.refreshEditFragment();
        } else if (id == R.id.menu_edit_save_new) {
            this.saveAsNew();
        } else if (id == R.id.menu_edit_split) {
            this.splitSave();
        }
        return false;
    }

    /**
     * Opens the part dialog seeded with the current seek range and duration. Starting a part
     * clears the controller's dirty mark and stopping one sets it, and the dialog's back and
     * forward actions map to setPosition and seekTo.
     */
    private void onTimeClick(View v) {
        if (this.editController != null) {
            NowPlaying mediaInfo = NowPlaying.getInstance();

            RepeatPartDialog dialog = new RepeatPartDialog(this,
                    new RepeatPartDialog.RepeatPartActions() {

                        @Override
                        public void onPartStart() {
                            SoundEditActivity.this.editController.clearDirty();
                        }

                        @Override
                        public void onPartStop() {
                            SoundEditActivity.this.editController.markDirty();
                        }


                    },
                    mediaInfo.seekRange.startUs,
                    mediaInfo.seekRange.endUs,
                    mediaInfo.duration,
                    SoundEditActivity.this::seekBack,
                    SoundEditActivity.this::seekForward);

            dialog.showRepeatPartDialog(this);
        }
    }

    private void onClearRepeatClick(View view) {
        clearRepeat();
    }

    private void exitEdit() {
        EditorDialogs.confirmExit(this);
    }

    /**
     * setContentView must come before any findViewById. The song is built from the intent before
     * the presenters, because loadWaveFormVisible depends on the flag that buildSongFromIntent
     * sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.keepScreenOn(this);

        setContentView(R.layout.activity_sound_edit);

        Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;

        }

        this.editSource = buildSongFromIntent(intent);
        findViewById(R.id.save_edit).setOnClickListener(this::onSaveClick);

        new TextViewAdder(this, findViewById(R.id.menu_bar))
                .addTextView(getString(R.string.view), this::showViewMenu);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        this.playerController = new WaveFormPresenter(this);
        loadSeekButtonsVisible();
        loadWaveFormVisible();
        loadAbButtonsVisible();

        // ===== Controller Initialization =====
        PlaybackManager controller = PlaybackManager.getInstance(this);
        PlaybackSettings settings = new PlaybackSettings(this);
        PlaybackController playController = new PlaybackController(editSource, settings);
        this.editController = new PlaybackServiceBridge(getApplicationContext(),
                controller, playController);
        controller.setPlayer(playController);

        // Asks the media service to close before this screen's controllers take over.
        HMediaService.sendClose(this);

        this.mediaController = new PlaybackSettingsPresenter(this, findViewById(R.id.media_controller));

        // Seek bar drags go to playAtPosition, which sends a seek command to the media service.
        // The range display is turned off and dividers are shown.
        seekbarController = new SeekBarController(this, findViewById(R.id.media_seekbar_controller),
                SoundEditActivity.this::playAtPosition);
        seekbarController.disableRange();
        seekbarController.showDividers();

        // Called before the time views are looked up; it touches only the seek bar controller,
        // which already exists at this point.
        updatePlaybackView();

        this.playingTimeView = findViewById(R.id.textPlayingTime);
        this.totalTimeView = findViewById(R.id.textTotalTime);
        this.timeAView = findViewById(R.id.textTimeA);
        this.timeBView = findViewById(R.id.textTimeB);

        findViewById(R.id.textTime).setOnClickListener(this::onTimeClick);
        findViewById(R.id.clearRepeat).setOnClickListener(this::onClearRepeatClick);

        seekButtons = new SeekButtons(this, findViewById(R.id.seek_buttons));
        seekButtons.setVisible(seekButtonsVisible);

        // A banner loads only when enabled for this editor; otherwise its slot is collapsed so no
        // empty space remains.
        AdConfig config = new AdConfig();
        if (config.isAdForSoundEditor()) {
            adView = AdManager.loadBannerAd(this);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        AdConfig config2 = new AdConfig();
        // Bumps a per-screen launch counter toward a full-screen prompt, only when that ad type is
        // on and ads are not disabled.
        if (config2.isFullAdOnForSoundEdit() && !AdManager.isAdsDisabled(this)) {
            AppUtils.bumpCounterAndPrompt(this, "key_sound_edit_activity_invoke_count", config2.getFullAdCallCount());
        }

        // Registered here and removed in onDestroy by the same handle.
        receiver = ProgressBroadcasts.register(this);

        NowPlaying.getInstance().addListener(this);

        abButtons = new RepeatMarkerButtons(findViewById(R.id.layout_ab_set_buttons), this);
        if (!abButtonsVisible) {
            abButtons.hide();
        }

        // The list fragment is placed before the waveform is opened or hidden.
        this.showEditFragment();

        if (this.waveFormVisible) {
            this.playerController.openEditor();
        } else {
            this.playerController.hide();
        }

        // Registers this activity for broadcast commands; onDestroy unregisters it through the
        // same helper.
        saveMenuHelper = new CommandBroadcaster(this);
        saveMenuHelper.registerReceiver(this);

    }

    @Override
    public void onSpeedChanged() {

    }

    /**
     * Each settings callback first checks the presenter, since onDestroy sets it to null.
     */
    @Override
    public void onRepeatCountChanged() {
        if (mediaController != null) {
            mediaController.refreshDelay();
        }
    }

    @Override
    public void onDelayChanged() {
        if (this.mediaController != null) {
            this.mediaController.refreshRepeat();
        }
    }

    @Override
    public void onPlayOrderChanged() {
        if (this.mediaController != null) {
            this.mediaController.applyPlayingOrderFromService();
        }
    }

    /**
     * Both entry points forward to playSongAt, which sends a seek to the media service instead of
     * seeking locally.
     */
    private void playAtPosition(long pos) {
        this.playSongAt(pos);
    }

    public void playAt(long time) {
        this.playSongAt(time);
    }

    /**
     * Each presenter is released and set to null; the posted load callback and showPresentTime
     * check isDestroyed so they never reach these nulls.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        saveMenuHelper.unregisterReceiver(this);

        if (this.playerController != null) {
            this.playerController.release();
            this.playerController = null;
        }

        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }

        if (mediaController != null) {
            this.mediaController.onDestroy();
            this.mediaController = null;
        }

        if (seekbarController != null) {
            seekbarController.release();
            seekbarController = null;
        }

        NowPlaying.getInstance().removeListener(this);
        ProgressBroadcasts.unregister(this, receiver);

        this.receiver = null;
        this.timeAView = null;
        this.timeBView = null;
    }

    /**
     * Guarded because progress updates can still arrive while the activity is being torn down.
     */
    private void showPresentTime(long time) {
        if (this.isDestroyed()) {
            return;
        }

        this.playerController.setPresentTime(time);
        this.playingTimeView.setText(TimeFormat.formatMinutesSeconds(time));
    }

    /**
     * Updates only the labels whose NowPlaying value changed since the last call. For example, if
     * startUs moved from -1 to 5000, only the A label and selection start are rewritten. The
     * waveform redraw at the end runs every time.
     */
    private void refreshTimes() {
        NowPlaying nowPlaying = NowPlaying.getInstance();

        if (lastStartTime != nowPlaying.seekRange.startUs) {
            lastStartTime = nowPlaying.seekRange.startUs;
            updateStartTimeView(lastStartTime);
        }

        if (lastEndTime != nowPlaying.seekRange.endUs) {
            lastEndTime = nowPlaying.seekRange.endUs;
            updateEndTimeView(lastEndTime);
        }

        if (lastDuration != nowPlaying.duration) {
            lastDuration = nowPlaying.duration;
            this.totalTimeView.setText(TimeFormat.formatMinutesSeconds(lastDuration));
        }

        if (lastPresentTime != nowPlaying.progress) {
            lastPresentTime = nowPlaying.progress;
            showPresentTime(lastPresentTime);
        }

        this.playerController.redrawIfActive();
    }


    /**
     * Each call creates a new list fragment and replaces the container's content; editFragment
     * always points to the newest one.
     */
    private void showEditFragment() {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        editFragment = new TrackListFragment();

        ft.replace(R.id.fragment_container, editFragment);

        ft.commit();
    }

    /**
     * Wires the view menu to this screen's state. Each setter stores the new flag, persists it and
     * applies it at once, and each getter returns the current field so the menu shows the live
     * state.
     */
    private void showViewMenu(View anchorView) {
        new RepeatPopupMenu().showMenu(this, anchorView, new RepeatPopupMenu.RepeatMenuListener() {
            @Override
            public void onZoomIn() {
                playerController.zoomOut();
            }

            @Override
            public void onZoomOut() {
                playerController.zoomIn();
            }

            @Override
            public boolean isWaveFormShown() {
                return waveFormVisible;
            }

            @Override
            public void setWaveFormShown(boolean isShow) {
                waveFormVisible = isShow;
                setWaveFormVisible(waveFormVisible);
            }

            @Override
            public void setSeekButtonsShown(boolean isShow) {
                seekButtonsVisible = isShow;
                saveSeekButtonsVisible(seekButtonsVisible);

                seekButtons.setVisible(seekButtonsVisible);
            }

            @Override
            public boolean isSeekButtonsShown() {
                return seekButtonsVisible;
            }

            @Override
            public void setAbSetButtonsShown(boolean isShow) {
                abButtonsVisible = isShow;
                saveAbButtonsVisible(abButtonsVisible);

                // Guarded because the marker buttons are created late in onCreate.
                if (abButtons != null) {
                    if (abButtonsVisible) {
                        abButtons.show();
                    } else {
                        abButtons.hide();
                    }
                }
            }

            @Override
            public boolean isAbSetButtonsShown() {
                return abButtonsVisible;
            }
        });
    }

    /**
     * The result arrives in onSongLoaded and is posted to the main thread before it is handled.
     */
    private void loadSong() {
        this.editSource.loadDetails(this, this::onSongLoaded);
    }

    /**
     * Copies the original and current bounds into the waveform presenter. Both branches set the
     * same values; only edit mode differs, being on when the range differs from its origin. The
     * presenter redraws at the end.
     */
    private void applyEditState() {
        if (editController != null) {
            PlaybackRange range = editController.getRange();
            if (range.isChanged()) {

                playerController.setOriginalStart(range.getOriginStart());
                playerController.setOriginalEnd(range.getOriginEnd());
                playerController.setSelectionStart(range.getStart());
                playerController.setSelectionEnd(range.getEnd());
                playerController.setEditMode(true);
            } else {

                playerController.setOriginalStart(range.getOriginStart());
                playerController.setOriginalEnd(range.getOriginEnd());
                playerController.setSelectionStart(range.getStart());
                playerController.setSelectionEnd(range.getEnd());
                playerController.setEditMode(false);
            }

            playerController.redrawIfActive();
        }
    }

    /**
     * Resets the range through the controller; the NowPlaying update that follows refreshes the
     * labels.
     */
    private void clearRepeat() {
        if (editController != null) {
            editController.reset();
        }
    }

    @Override
    public void onSetStartAsEnd() {
        if (this.editController != null) {
            this.editController.restartTrack();
        }
    }

    @Override
    public void onSetEndAsStart() {
        if (this.editController != null) {
            this.editController.rewindTrack();
        }
    }

    /**
     * The list fragment gets the first chance to consume back. Then a changed range is discarded
     * and the screen stays open, so leaving with unsaved edits takes a second back press that
     * shows the exit confirmation.
     */
    @Override
    public void onBackPressed() {
        if (this.editFragment != null) {
            if (this.editFragment.onBackPressed()) {
                return;
            }
        }

        if (editController != null && editController.getRange().isChanged()) {
            this.editController.clearRange();
        } else {
            this.exitEdit();
        }
    }

    /**
     * Looks up the song by SONG_ID, with -1 when the extra is missing. If no song is found, a
     * placeholder pointing at SONG_URI is used instead. It also sets showWaveFormOption as a side
     * effect, with true as its default.
     */
    private MediaItem buildSongFromIntent(Intent intent) {
        long presentTime = intent.getLongExtra("PRESENT_TIME", 0);
        long songId = intent.getLongExtra("SONG_ID", -1);
        showWaveFormOption = intent.getBooleanExtra("key_show_wave_form_edit_activity", true);
        Uri songUri = Uri.parse(intent.getStringExtra("SONG_URI"));

        MediaItem songInfo = SongModel.getInstance().getSong(this, songId);

        if (songInfo == null) {
            PlaceholderSong placeholder = new PlaceholderSong();
            songInfo = placeholder;
            placeholder.setUri(songUri);
        }

        return songInfo;
    }

    /**
     * The start bound goes through setPosition and the end bound through seekTo; the markers, the
     * seek bar callbacks and the part dialog all share this mapping.
     */
    private void seekStart(long start) {
        if (editController != null) {
            editController.setPosition(start);
        }
    }

    private void seekEnd(long end) {
        if (editController != null) {
            this.editController.seekTo(end);
        }
    }

    public void onSeekStartChanged(long seekBarStart) {
        seekStart(seekBarStart);
    }

    public void onSeekEndChanged(long seekBarEnd) {
        seekEnd(seekBarEnd);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Supplies the fragment with the stored parts for the current song id.
     */
    @Override
    public List<PlaylistEntry> getTracks() {
        return RepeatPartDao.getRepeatPartsForSong(this, this.editSource.getSongId());
    }

    /**
     * Saves parts built from the loud ranges of the waveform data, loading it first when needed
     * and finishing the save through pendingSave.
     */
    @Override
    public void onPlaylistChanged() {
        if (this.pendingSong == null) {
            this.pendingSave = true;
            this.loadSong();
        } else {
            this.saveRepeatList(this.pendingSong.findLoudRanges());
        }
    }

    private void saveRepeatList(List<SectionRange> ranges) {
        DbTransactions.write(this, db ->
                saveRecordsToDb(ranges, db)
        );
    }

    private void saveRecordsToDb(List<SectionRange> ranges, SQLiteDatabase db) {
        List<PlaylistEntry> entries = RepeatPartDao.createAutoRepeatParts(
                this,
                db,
                this.editSource,
                ranges);

        editFragment.addTracks(entries);
    }

    private void seekBack(long stopTime) {
        this.editController.setPosition(stopTime);
    }

    private void seekForward(long startTime) {
        this.editController.seekTo(startTime);
    }

    /**
     * The lambda cannot assign a local, so the new entry is passed out through a list. Reading
     * index 0 afterwards requires the write to have run the lambda before returning.
     */
    private void saveAsNew() {
        if (this.editController != null) {
            PlaybackRange range = this.editController.getRange();
            List<PlaylistEntry> entries = new ArrayList<>();

            // Create the record inside the same transaction
            DbTransactions.write(this, db -> {
                PlaylistEntry entry = RepeatPartDao.createRepeatPart(
                        db,
                        editSource,
                        range.getStart(),
                        range.getEnd(),
                        "Repeat");

                entries.add(entry);
            });

            if (this.editFragment != null) {
                this.editFragment.addTrack(entries.get(0));
            }
        }
    }


    /**
     * Skipped when no item is current. After the range is written to that item, loadRange rereads
     * it and applyEditState redraws, so edit mode turns off once saved bounds match the selection.
     */
    private void overwriteSave() {
        if (this.editController != null) {
            QueueItem item = this.editController.getCurrentItem();
            if (item != null) {
                PlaybackRange range = this.editController.getRange();
                DbTransactions.write(this, db -> {

                    item.applyRange(this, db, range.getStart(), range.getEnd());

                });

                this.editController.loadRange();

                applyEditState();
            }
        }
    }

    /**
     * The split receives both the original and the edited bounds so the stored part can be divided
     * between them; the list then reloads its items.
     */
    private void splitSave() {
        if (this.editController != null) {
            PlaybackRange range = this.editController.getRange();
            QueueItem item = this.editController.getCurrentItem();

            DbTransactions.write(this, db -> {
                item.splitRange(this, db,
                        editSource,
                        range.getOriginStart(), range.getOriginEnd(),
                        range.getStart(), range.getEnd());

            });

            if (this.editFragment != null) {
                this.editFragment.refreshItems();
            }
        }
    }

    /**
     * Seeking always goes through the service command, so the position change comes back as a
     * NowPlaying progress update.
     */
    private void playSongAt(long time) {
        HMediaService.sendSeek(this, time);
    }

    /**
     * Passes the reordered list and the index to start from into the controller's queue.
     */
    @Override
    public void onTracksReordered(List<QueueItem> list, int firstIndex) {
        if (editController != null) {
            editController.setQueue(list, firstIndex);
        }
    }

    /**
     * Returns null when the controller was never created.
     */
    @Override
    public TimedTrack getCurrentItem() {
        if (this.editController != null) {
            return this.editController.getCurrentItem();
        }

        return null;
    }

    /**
     * Persists the choice before opening or hiding, so the next launch restores it unless the
     * intent disables the option.
     */
    private void setWaveFormVisible(boolean visible) {
        saveWaveFormVisible(visible);

        if (visible) {
            this.playerController.openEditor();
        } else {
            this.playerController.hide();
        }
    }

    /**
     * Keeps the waveform selection and the A label in step; the label uses the
     * hours-minutes-seconds format.
     */
    private void updateStartTimeView(long startTime) {
        playerController.setSelectionStart(startTime);
        timeAView.setText(TimeFormat.formatHoursMinutesSeconds(startTime));
    }

    private void updateEndTimeView(long endTime) {
        playerController.setSelectionEnd(endTime);
        timeBView.setText(TimeFormat.formatHoursMinutesSeconds(endTime));
    }

    /**
     * The A/B buttons take the current playback position as the new start or end.
     */
    @Override
    public void onLeftMarker() {
        seekStart(NowPlaying.getInstance().progress);
    }

    @Override
    public void onRightMarker() {
        seekEnd(NowPlaying.getInstance().progress);
    }

    /**
     * Packs the extras that buildSongFromIntent reads; songUri must be non-null because it is
     * turned into a string here.
     */
    public static void launch(Context context, long songId, Uri songUri, long presentTime, boolean showWaveFormOption) {
        Intent intent = new Intent(context, SoundEditActivity.class);

        intent.putExtra("SONG_ID", songId);
        intent.putExtra("SONG_URI", songUri.toString());
        intent.putExtra("PRESENT_TIME", presentTime);
        intent.putExtra("key_show_wave_form_edit_activity", showWaveFormOption);

        context.startActivity(intent);
    }

}
