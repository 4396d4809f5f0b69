/*
 * Runs the now-playing screen. When the view is created it builds the header, seek bar,
 * playback-settings, speed/pitch, lyrics and add-to-playlist sub-views, and the ad banner, and
 * onDestroyView releases them. It registers with the NowPlaying and SongEventNotifier singletons
 * and with a CommandBroadcaster, and refreshes the matching sub-view on each callback. User
 * actions either send commands to HMediaService or open other screens, dialogs and popups. Lyrics
 * visibility is kept in the "key_lyrics_on" preference, and the lyrics text size is kept through a
 * PersistedSelection. Listeners are added in onCreateView and removed at the end of onDestroyView,
 * so callbacks arrive only while the view exists.
 */
package com.renverio.app.musicplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.renverio.app.musicplayer.alarm.AlarmDialog;
import com.renverio.app.musicplayer.alarm.AlarmScheduler;
import com.renverio.app.musicplayer.analytics.Analytics;
import com.renverio.app.musicplayer.ads.AdManager;
import com.renverio.app.musicplayer.ads.AdScoreTracker;
import com.renverio.app.musicplayer.ads.SentimentBinder;
import com.renverio.app.musicplayer.ads2.AdConfig;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.PerfTimer;
import com.renverio.app.musicplayer.common.PrefViewToggle;
import com.renverio.app.musicplayer.common.TimeFormat;
import com.renverio.app.musicplayer.database.MimeTypeLookup;
import com.renverio.app.musicplayer.database.repeat.AlbumImageOverrideDao;
import com.renverio.app.musicplayer.events.CommandBroadcaster;
import com.renverio.app.musicplayer.library.playlist.OrderedSongEntry;
import com.renverio.app.musicplayer.fragment.EqualizerActivity;
import com.renverio.app.musicplayer.fragment.SongListActivity;
import com.renverio.app.musicplayer.popup2.AutoDismissPopup;
import com.renverio.app.musicplayer.popup2.PopupFactory;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playlist.event.SongEventNotifier;
import com.renverio.app.musicplayer.selection.PersistedSelection;
import com.renverio.app.musicplayer.settings3.PrefsHelper;
import com.renverio.app.musicplayer.songlist.SongActions;
import com.renverio.app.musicplayer.ui.PlaybackSettingsPresenter;
import com.renverio.app.musicplayer.ui.PlayerHeader;
import com.renverio.app.musicplayer.ui.SeekBarController;
import com.renverio.app.musicplayer.ui.SpeedPitchControls;
import com.renverio.app.musicplayer.ui.playlist.AddToPlaylistView;
import com.renverio.app.musicplayer.v2.repeatedit.EditorDialogs;

import java.io.File;

/** 음악 재생 화면 */
public class SongPlayerFragment extends Fragment
        implements NowPlaying.NowPlayingListener, SongEventNotifier.SongListener, CommandBroadcaster.CommandListener {
    /**
     * Created once in onCreate; its receiver is registered in each onCreateView and unregistered
     * in the matching onDestroyView.
     */
    private CommandBroadcaster commandBroadcaster;


    /**
     * This field and the other sub-view fields below are built in onCreateView and released and
     * nulled in onDestroyView, which is why several callbacks check them for null.
     */
    private PlaybackSettingsPresenter mediaControllerView;

    private SeekBarController seekBarController;
    private AddToPlaylistView addToPlaylistView;
    /**
     * Receiver returned by AdScoreTracker.registerScoreListener; kept so onDestroyView can
     * unregister it.
     */
    private BroadcastReceiver statusReceiver;
    private AdView adView;
    /**
     * Set only when the host is a PlayerActivity, and cleared in onDetach. The ad callbacks test
     * it before touching the activity.
     */
    private PlayerActivity playerActivity;
    private PrefViewToggle newFeatureTip;
    private PlayerHeader playbackControls;
    private SpeedPitchControls visualizerView;

    private View lyricsContainer;
    private TextView lyricsText;
    private View closeLyricsButton;
    private View showLyricsButton;
    /**
     * Persisted choice of lyrics text size in sp, stepped by changeLyricsTextSize.
     */
    private PersistedSelection<Integer> textSizePref;

    private View lyricsTextSizeButton;

    /**
     * Passed to SeekBarController as its seek callback; the position is forwarded to the media
     * service unchanged.
     */
    private void seekTo(long position) {
        HMediaService.sendSeek(requireContext(), position);
    }

    private void onEqualizerClicked(View view) {
        openEqualizer();
    }

    private void onPlaylistClicked(View view) {
        openPlaylist();
    }

    private void onVolumeClicked(View view) {
        showVolumePopup(requireContext(), view);
    }

    private void onEditSoundClicked(View view) {
        openRepeatEditor();
    }

    private void onExpandClicked(View view) {
        playerActivity.openDrawer();
    }

    /* 현재 재생 중인 곡의 정보를 문자열로 만든다. */
    private String buildSongInfoText() {
        // Returns an empty string when nothing is ready. Otherwise each entry is "label : value"
        // followed by a blank line. File.length() gives 0 for a missing file, so the size line
        // still appears in that case.
        StringBuilder sb = new StringBuilder();
        NowPlaying nowPlaying = NowPlaying.getInstance();
        if (nowPlaying.ready) {
            File file = new File(nowPlaying.path);
            sb.append(getString(R.string.file_path));
            sb.append(" : ");
            sb.append(file.getAbsolutePath());
            sb.append("\n");
            sb.append("\n");
            sb.append(getString(R.string.file_size));
            sb.append(" : ");
            sb.append(AppUtils.formatFileSize(requireContext(), file.length()));
            sb.append("\n");
            sb.append("\n");
            sb.append(getString(R.string.tab_artist_part));
            sb.append(" : ");
            sb.append(nowPlaying.artist);
            sb.append("\n");
            sb.append("\n");
            sb.append(getString(R.string.tab_album_part));
            sb.append(" : ");
            sb.append(nowPlaying.album);
            sb.append("\n");
            sb.append("\n");
            sb.append(getString(R.string.title));
            sb.append(" : ");
            sb.append(nowPlaying.title);
            sb.append("\n");
            sb.append("\n");
            sb.append(getString(R.string.song_duration));
            sb.append(" : ");
            sb.append(TimeFormat.formatHoursMinutesSeconds(nowPlaying.duration));
            sb.append("\n");
            sb.append("\n");
        }

        return sb.toString();
    }

    /* 현재 곡 파일에서 가사를 읽어 반환한다. */
    private String loadLyrics() {
        // Stays null unless a song is ready and has an artUri. Any exception from the size lookup
        // or the read is swallowed, so the caller sees null.
        String text = null;
        NowPlaying nowPlaying = NowPlaying.getInstance();
        if (nowPlaying.ready && nowPlaying.artUri != null) {
            /* 100MB 이상인 파일은 읽지 않는다. */
            AppUtils.AlbumArt albumArt = null;
            try {
                long size = getSongSize(requireContext(), nowPlaying.id);
                // 100 * 1024 * 1024 = 104,857,600 bytes. A 150 MB file (157,286,400 bytes) is
                // skipped. getSongSize returns 0 when MediaStore has no row, so an unknown song
                // still passes this check.
                if (size < 100 * 1024 * 1024) {
                    albumArt = AppUtils.getAlbumArt(requireContext(), nowPlaying.artUri);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            // The returned text is the path field of the AppUtils.AlbumArt result, taken only when
            // both the result and that field are non-null.
            if (albumArt != null && albumArt.path != null) {
                text = albumArt.path;
            }
        }

        return text;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public SongPlayerFragment() {
    }

    public static SongPlayerFragment newInstance() {
        return new SongPlayerFragment();
    }

    private static void showVolumePopup(Context context, View btnVolume) {
        // Each seek bar event below calls restart on this helper. start and setPopup are called
        // only after the popup is shown.
        AutoDismissPopup autoDismissPopup = new AutoDismissPopup(2000);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.layout_volume_popup, null);

        SeekBar adjustVolume = contentView.findViewById(R.id.volumeSeekBar);
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the method returns before anything is shown, and the inflated
        // view is dropped.
        if (audioManager == null) {
            return;
        }
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        adjustVolume.setMax(maxVolume);
        adjustVolume.setProgress(currentVolume);
        adjustVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar range was set to the stream maximum, so progress is used directly
                // as the music stream volume index.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                autoDismissPopup.restart();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                autoDismissPopup.restart();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                autoDismissPopup.restart();
            }
        });

        PopupWindow popupWindow = PopupFactory.createPopup(contentView);
        int[] location = new int[2];
        btnVolume.getLocationOnScreen(location);

        int leftX = 0;                                      // 팝업의 X 좌표
        float dyValue = AppUtils.dpToPixels(90, context);   // 좌표 오프셋
        int dy = (int) dyValue;
        // A negative y offset with showAsDropDown puts the popup above the button. For example, a
        // 120 px button and 90 dp at density 2 (180 px) give ay = -300.
        int ay = -(btnVolume.getHeight() + dy);             // 최종 Y 좌표
        popupWindow.showAsDropDown(btnVolume, leftX, ay, Gravity.CENTER_HORIZONTAL);

        autoDismissPopup.setPopup(popupWindow);
        autoDismissPopup.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other hosts leave playerActivity null. Code that calls into it checks for null first,
        // except the expand button and the change-image menu item.
        if (context instanceof PlayerActivity) {
            this.playerActivity = (PlayerActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, not in onCreateView, so one broadcaster serves every view this fragment
        // creates.
        this.commandBroadcaster = new CommandBroadcaster(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();

        // The choices are 10, 14, 18 and 20 sp. It is recreated with each view, so it reads the
        // stored choice again each time.
        textSizePref = new PersistedSelection<>(context,"LYRICS_TEXT_SIZE", new Integer[]{10, 14, 18, 20} , 1);

        final View root = inflater.inflate(R.layout.fragment_song_player, container, false);

        /* 전면 광고 */
        AdConfig adConfig = new AdConfig();
        // Ad slot number used by the tracker and binder calls in this method. The ad handlers
        // further down pass the literal 1.
        int adNumber = 1;
        AdScoreTracker.onAdClosed(context, adNumber);
        SentimentBinder.bindSentiment(context, root, adNumber);
        adView = root.findViewById(R.id.adView);
        // The full-screen ad button is wired first and then hidden when ads are disabled, so the
        // click handler is never reached in that case.
        root.findViewById(R.id.btn_full_ad).setOnClickListener(view -> onFullAdClicked(root, adView, view));
        if (AdManager.isAdsDisabled(context)) {
            root.findViewById(R.id.btn_full_ad).setVisibility(View.GONE);
        }

        // Seek bar moves end up in seekTo, which sends the position to HMediaService.
        seekBarController = new SeekBarController(context, root.findViewById(R.id.media_seekbar_controller), this::seekTo);
        mediaControllerView = new PlaybackSettingsPresenter(context, root.findViewById(R.id.media_controller));
        playbackControls = new PlayerHeader(context, root);
        playbackControls.setListener(playerMenuCallback);

        root.findViewById(R.id.btnEqualizer).setOnClickListener(this::onEqualizerClicked);

        root.findViewById(R.id.btnPlayList).setOnClickListener(this::onPlaylistClicked);

        root.findViewById(R.id.btnVolume).setOnClickListener(this::onVolumeClicked);

        // The header and seek bar are drawn from the current NowPlaying state before listeners are
        // registered, so the screen is filled even if no update arrives.
        playbackControls.refresh();
        seekBarController.refresh();
        registerListeners();
        newFeatureTip = new PrefViewToggle(root.findViewById(R.id.new_feature_indicator),"NEW_FEATURE_MENU_", "00");
        newFeatureTip.updateVisibility(context);

        root.findViewById(R.id.btnEditSound).setOnClickListener(this::onEditSoundClicked);

        root.findViewById(R.id.expand_btn_image).setOnClickListener(this::onExpandClicked);

        /* 앵커 광고 */
        if (adConfig.isAdPlayerActivity() && ! AdScoreTracker.shouldShowAd(context, adNumber)) {
            adView.setVisibility(View.VISIBLE);
            AdManager.loadBannerAdInto(context, adView);
        }
        else {
            adView.setVisibility(View.GONE);
        }

        visualizerView = new SpeedPitchControls(context, root);
        visualizerView.refreshLabels();

        lyricsContainer = root.findViewById(R.id.lyrics_container);
        lyricsText = root.findViewById(R.id.text_lyrics);
        // The starting size comes from the stored selection, so the size chosen last time is kept
        // across views.
        lyricsText.setTextSize( TypedValue.COMPLEX_UNIT_SP, textSizePref.getCurrent());

        closeLyricsButton = root.findViewById(R.id.close_lyrics);
        showLyricsButton = root.findViewById(R.id.show_lyrics);
        lyricsTextSizeButton = root.findViewById(R.id.lyrics_text_size);
        lyricsTextSizeButton.setOnClickListener(view -> changeLyricsTextSize(view));
        closeLyricsButton.setOnClickListener(view -> onHideLyricsClicked(view));
        showLyricsButton.setOnClickListener(view -> onShowLyricsClicked(view));

        root.findViewById(R.id.btn_song_info).setOnClickListener(view -> showSongInfo(view));

        // Runs after every lyrics view and button field is assigned, because updateLyricsView uses
        // all of them.
        updateLyricsView();

        /* 광고 상태가 바뀌면 배너 광고 노출 여부를 조정한다. */
        this.statusReceiver = AdScoreTracker.registerScoreListener(context, adNumber, (adVisible) -> adView.setVisibility(adVisible ? View.GONE : View.VISIBLE));

        // ====== AddToPlaylistView Start ======================
        addToPlaylistView = new AddToPlaylistView(context, root);
        // onResume is also called on every UPDATE_INFO change, so the playlist view follows the
        // current song.
        addToPlaylistView.onResume();

        commandBroadcaster.registerReceiver(requireContext());

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // requireContext still works here because the fragment is attached until onDetach.
        commandBroadcaster.unregisterReceiver(requireContext());

        // Each released object is nulled so callbacks that check for null become no-ops.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        if (addToPlaylistView != null) {
            addToPlaylistView.release();
            addToPlaylistView = null;
        }

        // ==== 광고 =========================
        if (statusReceiver != null) {
            AdScoreTracker.unregisterScoreListener(requireContext(), statusReceiver);
            statusReceiver = null;
        }
        if (visualizerView != null) {
            visualizerView.release();
            visualizerView = null;
        }

        if (mediaControllerView != null) {
            mediaControllerView.onDestroy();
            mediaControllerView = null;
        }
        if (playbackControls != null) {
            playbackControls.release();
            playbackControls = null;
        }
        if (seekBarController != null) {
            seekBarController.release();
            seekBarController = null;
        }

        closeLyricsButton = null;
        showLyricsButton = null;
        lyricsTextSizeButton = null;
        // Runs last. NowPlaying and SongEventNotifier can still call back up to this point, after
        // the sub-view fields above are nulled.
        unregisterListeners();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so ad callbacks that finish after detach take their early-return path.
        this.playerActivity = null;
    }

    @Override
    public void onSongChanged(OrderedSongEntry song) {
        if (playbackControls != null) {
            playbackControls.refresh();
        }
    }

    @Override
    public void onChanged(NowPlaying nowPlaying, NowPlaying.UpdateType updateType) {
        // Only these two update types are handled; any other value is ignored. Progress updates
        // redraw only the seek bar, while info updates refresh every song-dependent view,
        // including lyrics.
        switch (updateType) {
            case UPDATE_PROGRESS:
                // This case and the next call the sub-views without a null check.
                seekBarController.refresh();
                break;

            case UPDATE_INFO:
                addToPlaylistView.onResume();
                playbackControls.refresh();
                seekBarController.refresh();
                updateLyricsView();
                break;
        }
    }

    /**
     * Unlike UPDATE_PROGRESS, this redraws the header, not the seek bar.
     */
    @Override
    public void onProgress(long progress) {
        if (playbackControls != null) {
            playbackControls.refresh();
        }
    }

    @Override
    public void onPlayOrderChanged() {
        if (mediaControllerView != null) {
            mediaControllerView.applyPlayingOrderFromService();
        }
    }

    @Override
    public void onDelayChanged() {
        if (mediaControllerView != null) {
            mediaControllerView.refreshRepeat();
        }
    }

    @Override
    public void onRepeatCountChanged() {
        if (mediaControllerView != null) {
            mediaControllerView.refreshDelay();
        }
    }

    /**
     * Speed changes update both the speed/pitch labels and the playback-settings view.
     */
    @Override
    public void onSpeedChanged() {
        if (visualizerView != null) {
            visualizerView.refreshLabels();
        }
        if (mediaControllerView != null) {
            mediaControllerView.updateSpeed();
        }
    }

    /**
     * Created when the fragment is constructed and handed to the header in onCreateView. Its
     * methods use requireContext, which throws if the fragment is not attached.
     */
    PlayerHeader.Listener playerMenuCallback = new PlayerHeader.Listener() {
        @Override
        public void toggleFavorite() {
            NowPlaying nowPlaying = NowPlaying.getInstance();
            long id = nowPlaying.id;

            // Toggles on the id of the song playing at the moment of the click.
            if (SongActions.isFavorite(requireContext(), id)) {
                SongActions.removeFavorite(requireContext(), id);
            }
            else {
                SongActions.addFavorite(requireContext(), id);
            }
        }

        @Override
        public void openPlaylistFromMenu() {
            openPlaylist();
        }

        @Override
        public void openEqualizerFromMenu() {
            openEqualizer();
        }

        @Override
        public void showMoreMenu(View view) {
            // Opening the menu dismisses the new-feature indicator.
            newFeatureTip.dismiss(requireContext());
            PopupMenu popup = new PopupMenu(requireActivity(), view);
            requireActivity().getMenuInflater().inflate(R.menu.menu_song_player_right, popup.getMenu());

            // The lyrics editor is offered only for MPEG audio, because saving lyrics writes into
            // the file.
            popup.getMenu().findItem(R.id.menu_edit_lyrics).setVisible(isMpegSong());
            // Exactly one of the two alarm items is visible: clear when an alarm is set, register
            // otherwise.
            if (AlarmScheduler.isAlarmSet(requireContext())) {
                popup.getMenu().findItem(R.id.menu_alarm_register).setVisible(false);
                popup.getMenu().findItem(R.id.menu_clear_sleep_alarm_registered).setVisible(true);
            }
            else {
                popup.getMenu().findItem(R.id.menu_alarm_register).setVisible(true);
                popup.getMenu().findItem(R.id.menu_clear_sleep_alarm_registered).setVisible(false);
            }

            updateRestoreImageMenu(popup);
            popup.setOnMenuItemClickListener(item -> handleMenuItem(item));
            popup.show();
        }

        private boolean handleMenuItem(MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.menu_alarm_register) {
                AlarmDialog dialog = new AlarmDialog(requireContext());
                dialog.show();
            }
            else if (menuItem.getItemId() == R.id.menu_clear_sleep_alarm_registered) {
                AlarmScheduler.cancelAlarm(requireContext());
            }
            else if (menuItem.getItemId() == R.id.menu_equalizer) {
                Analytics.logKeyPressed(requireContext(), "Menu_Equalizer");
                openEqualizerScreen(requireActivity());
            }
            else {
                // The remaining items act on the current song's album or file. An id that matches
                // none of them does nothing.
                NowPlaying nowPlaying = NowPlaying.getInstance();
                if (menuItem.getItemId() == R.id.menu_change_image) {
                    // Calls into playerActivity without a null check, so this item expects a
                    // PlayerActivity host.
                    playerActivity.pickImageForAlbum(nowPlaying.albumId);
                }
                else if (menuItem.getItemId() == R.id.menu_restore_image) {
                    AlbumImageOverrideDao.removeOverride(requireContext(), nowPlaying.albumId);
                }
                else if (menuItem.getItemId() == R.id.menu_edit_lyrics) {
                    showLyricsEditor();
                }
            }
            return false;
        }
    };

    private void openEqualizer() {
        Analytics.logKeyPressed(requireContext(), "Button_Equalizer");
        openEqualizerScreen(requireActivity());
    }

    private void openPlaylist() {
        Analytics.logKeyPressed(requireContext(), "Button_PlayList_In_Player");
        SongListActivity.startPlaylist(requireContext(), getString(R.string.current_playlist));
    }

    /**
     * Static, so it can be called with any Activity and needs no fragment instance.
     */
    public static void openEqualizerScreen(Activity activity) {
        EqualizerActivity.start(activity);
    }

    /**
     * Paired with unregisterListeners; each onCreateView adds this fragment once, and each
     * onDestroyView removes it.
     */
    private void registerListeners() {
        NowPlaying.getInstance().addListener(this);
        SongEventNotifier.getInstance().addListener(this);
    }

    private void unregisterListeners() {
        NowPlaying.getInstance().removeListener(this);
        SongEventNotifier.getInstance().removeListener(this);
    }

    private void updateLyricsView() {
        // There are three outcomes: no lyrics hides the panel and both toggle buttons. Lyrics with
        // the preference on show the panel, the close button and the size button. Lyrics with the
        // preference off show only the open button.
        String lyrics = loadLyrics();

        if (! TextUtils.isEmpty(lyrics)) {
            boolean isLyricsOn = isLyricsOn();

            if (isLyricsOn) {
                lyricsContainer.setVisibility(View.VISIBLE);
                lyricsText.setText(lyrics);
                lyricsText.setTextIsSelectable(true);
                lyricsText.setEnabled(true);
                // This listener only logs the character offset under the touch. It returns false,
                // so the lyrics text still handles every touch event itself.
                lyricsText.setOnTouchListener((v, event) -> {
                    TextView textView = (TextView) v;
                    Layout layout = textView.getLayout();
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (layout != null) {
                        int line = layout.getLineForVertical(y);
                        int offset = layout.getOffsetForHorizontal(line, x);
                        Log.d("app_media", "" + offset);
                    }

                    return false;
                });
                closeLyricsButton.setVisibility(View.VISIBLE);
                showLyricsButton.setVisibility(View.GONE);
                lyricsTextSizeButton.setVisibility(View.VISIBLE);
                // The early return skips the last line, so the text size button stays visible only
                // while lyrics are shown.
                return;
            }
            else {
                lyricsContainer.setVisibility(View.GONE);
                // The text is set even while hidden, so turning the panel on later shows the
                // current song's lyrics.
                lyricsText.setText(lyrics);
                closeLyricsButton.setVisibility(View.GONE);
                showLyricsButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            lyricsContainer.setVisibility(View.GONE);
            closeLyricsButton.setVisibility(View.GONE);
            showLyricsButton.setVisibility(View.GONE);
        }

        // Reached in both the hidden and the no-lyrics cases.
        lyricsTextSizeButton.setVisibility(View.GONE);
    }

    private void changeLyricsTextSize(View view) {
        // Moves to the next stored choice, then applies it in sp, the same unit used in
        // onCreateView.
        textSizePref.next();
        lyricsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizePref.getCurrent());
    }

    private void updateRestoreImageMenu(PopupMenu popup) {
        try {
            boolean visible;
            NowPlaying nowPlaying = NowPlaying.getInstance();
            // The restore item is visible only when an override image path is stored for the
            // album. If the lookup throws, the item keeps whatever visibility the menu resource
            // gives it.
            String path = AlbumImageOverrideDao.getOverridePath(requireContext(), nowPlaying.albumId);
            visible = path != null;
            if (visible) {
                popup.getMenu().findItem(R.id.menu_restore_image).setVisible(true);
            }
            if (! visible) {
                popup.getMenu().findItem(R.id.menu_restore_image).setVisible(false);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the size in bytes of a MediaStore audio row by id. Returns 0 when the query gives
     * no cursor or no row.
     */
    public static long getSongSize(Context context, long songId) {
        PerfTimer timer = new PerfTimer("getSizeBySongId");

        long songSize = 0;
        String[] columns = new String[]{MediaStore.Audio.Media.SIZE};
        String selection = MediaStore.Audio.Media._ID + " = ?";
        String[] selectionArgs = new String[]{Long.toString(songId)};
        ContentResolver contentResolver = context.getContentResolver();
        // The id goes in as a selection argument and is matched exactly.
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, null);
        if (cursor != null) {
            // If several rows matched, the value from the last one is kept.
            while (cursor.moveToNext()) {
                songSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
            }
            cursor.close();
        }

        // Times the lookup under the label "getSizeBySongId".
        timer.stop();
        return songSize;
    }

    private void openRepeatEditor() {
        Context context = requireContext();

        // Playback is stopped before the editor opens, even when no song is ready.
        HMediaService.sendClose(context); // 먼저 재생을 정지한다.

        NowPlaying nowPlaying = NowPlaying.getInstance();
        if (nowPlaying.ready) {
            // The position is read from NowPlaying and handed to the editor together with the song
            // id and URI.
            long progress = nowPlaying.progress;
            HMediaService.sendClose(context);

            EditorDialogs.showEditChoice(context, nowPlaying.id , nowPlaying.artUri, progress);
        }
    }

    private void showLyricsEditor() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(requireContext().getString(R.string.edit_lyric));

        final EditText editBox = new EditText(requireContext());
        editBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        editBox.setMinLines(5);
        editBox.setVerticalScrollBarEnabled(true);

        builder.setView(editBox);
        builder.setPositiveButton(requireContext().getString(R.string.ok_upper), (dialogInterface, i) -> saveLyrics(editBox, dialogInterface, i));
        builder.setNegativeButton(requireContext().getString(R.string.cancel_upper), (dialogInterface, i) -> dialogInterface.cancel());

        // The edit box is pre-filled with the text from loadLyrics, so saving with no change
        // writes the same text back.
        String lyric = loadLyrics();
        if (lyric != null) {
            editBox.setText(lyric);
        }

        builder.show();
    }

    private boolean isLyricsOn() {
        // Defaults to true, so lyrics are shown until the user closes them.
        return PrefsHelper.getBoolean(requireContext(), "key_lyrics_on", true);
    }

    private boolean isMpegSong() {
        try {
            String mime = MimeTypeLookup.getMimeType(requireContext(), NowPlaying.getInstance().id);
            // Matches MIME types ending in "mpeg", such as "audio/mpeg". A null type throws here,
            // is caught, and counts as false.
            return mime.endsWith("mpeg");
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Holds the last text confirmed in the lyrics dialog.
     */
    private String editedLyrics = "";
    private void saveLyrics(EditText editBox, DialogInterface dialogInterface, int i) {
        editedLyrics = editBox.getText().toString();
        NowPlaying nowPlaying = NowPlaying.getInstance();
        // Only a ready song with hasSegment false is written. Otherwise the dialog closes with no
        // file change and no message.
        if (nowPlaying.ready && ! nowPlaying.hasSegment) {
            boolean success = AppUtils.editAudioFile(requireContext(), nowPlaying.artUri, editedLyrics);
            // On success the panel is reloaded from the file, so it shows what was written.
            if (success) {
                updateLyricsView();
            }
            else {
                String msg = getString(R.string.unable_to_access_file_or_not_a_mp3_file);
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(requireContext(), msg, duration);
                toast.show();
            }
        }
    }

    private void onAdFinished(View root, boolean forceToimgae) {
        // playerActivity is checked first so requireActivity, which throws after detach, is not
        // reached once onDetach has run.
        if (playerActivity != null && ! requireActivity().isDestroyed()) {
            playerActivity.hideProgress();
            // The flag comes from the interstitial callback. When it is set, the tracker score is
            // incremented before the sentiment view is rebound.
            if (forceToimgae) {
                AdScoreTracker.incrementScore(requireContext(), 1);
            }
            SentimentBinder.bindSentiment(requireContext(), root, 1);
        }
    }

    private void onHideLyricsClicked(View view) {
        setLyricsEnabled(false);
        updateLyricsView();
    }

    /**
     * Writes the same key that isLyricsOn reads. Both callers then call updateLyricsView to apply
     * it.
     */
    private void setLyricsEnabled(boolean enabled) {
        Context context = requireContext();
        if (context != null) {
            PrefsHelper.putBoolean(context, "key_lyrics_on", enabled);
        }
    }

    /**
     * Sets the preference back to true, so the panel is shown again if the song has lyrics.
     */
    private void onShowLyricsClicked(View view) {
        setLyricsEnabled(true);
        updateLyricsView();
    }

    private void showSongInfo(View view) {
        // An empty string, when nothing is ready, still opens the dialog.
        String text = buildSongInfoText();
        AppUtils.showAlertDialog(requireContext(), getString(R.string.information), text);
    }

    /**
     * The next sentiment is bound and the progress indicator shown only with a PlayerActivity
     * host. Every ad outcome below hides the indicator again.
     */
    private void onFullAdClicked(View root, AdView adView, View view) {
        if (playerActivity != null) {
            SentimentBinder.bindNextSentiment(requireContext(), root, 1);
            playerActivity.showProgress();
        }

        // A fresh AdConfig is read on each click to choose between a rewarded ad and an
        // interstitial.
        if (new AdConfig().isRewardAdInSongPlay()) {
            AdManager.loadRewardedAd(requireContext(), new AdManager.RewardedAdListener() {
                @Override
                public void onRewarded(int rewardAmount, String rewardType) {
                    // Each callback returns early after detach or once the activity is destroyed,
                    // so late ad events do not touch the fragment.
                    if (playerActivity == null || requireActivity().isDestroyed()) return;
                    playerActivity.hideProgress();
                    // The reward amount is added to the tracker score. When shouldShowAd then
                    // returns true, the banner is hidden, matching the rule in onCreateView.
                    AdScoreTracker.addScore(requireContext(), 1, rewardAmount);
                    SentimentBinder.bindSentiment(requireContext(), root, 1);
                    if (AdScoreTracker.shouldShowAd(requireContext(), 1)) {
                        adView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoadFailed() {
                    if (playerActivity == null || requireActivity().isDestroyed()) return;
                    SentimentBinder.bindSentiment(requireContext(), root, 1);
                    playerActivity.hideProgress();
                }

                @Override
                public void onRewardedAdClosed() {
                    if (playerActivity == null || requireActivity().isDestroyed()) return;
                    SentimentBinder.bindSentiment(requireContext(), root, 1);
                    playerActivity.hideProgress();
                }
            });
        }
        else {
            // The interstitial result is passed to onAdFinished together with the root view, so
            // its sentiment views can be rebound.
            AdManager.loadInterstitialAd(requireContext(), 1, (needForceToImage) -> onAdFinished(root, needForceToImage));
        }
    }
}
