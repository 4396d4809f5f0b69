/*
 * Shows the player's current queue as a list and edits its repeat count, delay and speed, either
 * globally or per track. loadPlaylist builds one row per queued track: a SongItem2 for visible
 * tracks and a RepeatItem for hidden ones. It also copies the player's settings into the control
 * bar. The fragment answers both row types' callbacks with values read from PlaybackController.
 * Every edit ends with a CommandBroadcaster broadcast, and the CommandListener methods
 * (onRepeatCountChanged, onDelayChanged, onSpeedChanged, onPlayOrderChanged) answer it by
 * refreshing the bar and redrawing the rows. Which row values and the album picture are shown is
 * kept in four PrefsHelper booleans.
 */
package com.renverio.app.musicplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renverio.app.musicplayer.HMediaService;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.playback.PlaybackController;
import com.renverio.app.musicplayer.playback.PlaybackManager;
import com.renverio.app.musicplayer.playback.PlaybackSettings;
import com.renverio.app.musicplayer.settings3.PrefsHelper;
import com.renverio.app.musicplayer.images.AlbumArtLoader;
import com.renverio.app.musicplayer.track.model.info.TimedTrack;
import com.renverio.app.musicplayer.track.model.info.Track;
import com.renverio.app.musicplayer.ui.RangeValuePopup;
import com.renverio.app.musicplayer.playlist.ui.PlaybackMenuController;
import com.renverio.app.musicplayer.playlist.ui.PlaybackMenuPresenter;
import com.renverio.app.musicplayer.playlist.ui.PlayerController;
import com.renverio.app.musicplayer.events.CommandBroadcaster;
import com.renverio.app.musicplayer.library.RepeatItem;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.library.SongItem2;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemAdapter;
import com.renverio.app.musicplayer.menus.NowPlayingMenu;
import com.renverio.app.musicplayer.playback2.NowPlaying;

/**
 * Most SongItem2 callbacks have a RepeatItem twin that reads the same PlaybackController value
 * from that row's track.
 */
public class NowPlayingListFragment extends SongListFragment<Item>
		implements PlaybackMenuPresenter.PlaybackMenuActions, SongItem2.SongListener, RepeatItem.RepeatListener, CommandBroadcaster.CommandListener {
	private PlaybackMenuPresenter playerControls;
	private ImageView pictureView;
	private View closePictureButton;

	/**
	 * Set only by loadPlaylist. It is null when there is no player, and every handler that reads
	 * it returns early or falls back to 0 in that case.
	 */
	private PlaybackManager.Player player;

	private CommandBroadcaster commandBroadcaster;

	/**
	 * Any local broadcast with this action rebuilds the whole list through loadPlaylist.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadPlaylist();
		}
	};

	/**
	 * These defaults match the PrefsHelper defaults read in onCreate. They hold until onCreate
	 * overwrites them.
	 */
	private boolean showDelay = true;
	private boolean showRepeat = true;
	private boolean showSpeed = true;
	private boolean showImage = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here because onCreateView registers it and onDestroyView unregisters it. It
		// delivers change broadcasts to this fragment's CommandListener methods.
		commandBroadcaster = new CommandBroadcaster(this);

		showDelay = PrefsHelper.getBoolean(getContext(), "NOW_PLAYING_SHOW_DELAY", true);
		showRepeat = PrefsHelper.getBoolean(getContext(), "NOW_PLAYING_SHOW_REPEAT", true);
		showSpeed = PrefsHelper.getBoolean(getContext(), "NOW_PLAYING_SHOW_SPEED", true);
		showImage = PrefsHelper.getBoolean(getContext(), "NOW_PLAYING_SHOW_IMAGE", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		pictureView = view.findViewById(R.id.pictureView);
		closePictureButton = view.findViewById(R.id.btnClosePicture);

		// showPictureView also loads the album art. The other branch only sets visibility.
		if (showImage) {
			showPictureView();
		} else {
			updatePictureVisibility();
		}

		pictureView.setVisibility(showImage ? View.VISIBLE : View.GONE);

		closePictureButton.setVisibility(showImage ? View.VISIBLE : View.GONE);
		closePictureButton.setOnClickListener(v -> onClosePictureClicked(v));

		// Clicks on both row kinds go to dragHelper's select.
		SongItem2.bindClicks(dragHelper::select);
		RepeatItem.bindClicks(dragHelper::select);

		// loadPlaylist writes to playerControls, so createMainMenuBar must have set it before this
		// point.
		loadPlaylist();

		LocalBroadcastManager.getInstance(getContext())
				.registerReceiver(updateReceiver, new IntentFilter("86_new_assigned_4"));

		commandBroadcaster.registerReceiver(getContext());

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		commandBroadcaster.unregisterReceiver(getContext());

		// The receiver is kept, so onCreateView registers it again when the view is recreated.
		if (updateReceiver != null)
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
	}

	@Override
	protected int listLayoutRes() {
		return R.layout.fragment_now_playing_list;
	}

	@Override
	protected ItemAdapter createAdapter() {
		// The adapter wraps listManager's item list, so the rows that loadPlaylist adds appear
		// through listManager's change notifications.
		return new ItemAdapter(listManager.getItems());
	}

	@Override
	protected PlayerController createMainMenuBar(View controlBarView) {
		playerControls = new PlaybackMenuPresenter(new PlaybackMenuController(getContext()), this, this, controlBarView);

		// These neutral values stay on the bar until loadPlaylist copies the player's own
		// settings: repeat 0, delay 0, speed 1.0 and sequential order.
		playerControls.setRepeatCount(0);
		playerControls.setDelayTime(0);
		playerControls.setSpeed(1.0f);
		playerControls.showSequential();

		return playerControls;
	}

	@Override
	public void onPlayingOrderClicked(View controlBarView) {
		// 재생 순서 설정: 1 -> 0 -> 2 -> 1 순으로 바뀐다.
		if (player == null) return;

		PlaybackSettings settings = player.getSettings();
		int playMode = settings.getPlayType();
		if (playMode == 1) {
			playMode = 0;
		} else if (playMode == 0) {
			playMode = 2;
		} else {
			playMode = 1;
		}
		// The bar icon is not changed here. onPlayOrderChanged updates it when the broadcast comes
		// back. For example, shuffle (1) becomes 0, which applyRepeatMode shows as sequential.
		settings.setPlayType(playMode);
		CommandBroadcaster.sendPlayOrderChanged(getContext());
	}

	@Override
	public void onRepeatClicked(View controlBarView) {
		// 반복 횟수 설정
		RangeValuePopup dialog = RangeValuePopup.createRepeatCount();
		// In selection mode the selected rows can hold different counts, so the popup shows its
		// own value. That value starts at 1 and follows each setValue. Outside selection mode it
		// reads the player's global count, or 0 with no player.
		dialog.show(getContext(), controlBarView, new RangeValuePopup.ValueSource() {
			int value = 1;

			@Override
			public void setValue(int newValue) {
				value = newValue;
				// Every setValue is applied at once, so dragging the popup's value writes each
				// step.
				applyTone(newValue);
			}

			@Override
			public int getValue() {
				if (isSelectionMode())
					return value;
				else
					return player != null ? player.getSettings().getRepeatCount() : 0;
			}
		});
	}

	/**
	 * Per-track repeat count from the controller, shown by each row through getRepeatValue.
	 */
	private int getTrackTone(Track track) {
		return PlaybackController.getInstance(getContext()).getTrackRepeatCount(track);
	}

	private void applyTone(final int newValue) {
		// 반복 횟수 설정

		if (isSelectionMode()) {
			// Only direct children of the root are visited. Selected rows of either type get the
			// same per-track write, and other item types are skipped.
			listManager.getRootItem().getChildren().forEach(item -> {
				if (item.isSelected()) {
					Track track;
					if (item instanceof SongItem2) {
						track = ((SongItem2)item).getSongInfo();
						PlaybackController.getInstance(getContext()).setTrackRepeatCount(track, newValue);
					} else if (item instanceof RepeatItem) {
						track = ((RepeatItem)item).getRepeatInfo();
						PlaybackController.getInstance(getContext()).setTrackRepeatCount(track, newValue);
					}
				}
			});
		} else {
			// Outside selection mode the global count is set and resetRepeatCounts is called. Per-track
			// values are left to the controller.
			PlaybackController.getInstance(getContext()).setRepeatCount(newValue);
			saveSettings();
		}

		// onRepeatCountChanged answers this broadcast and shows the new repeat count.
		CommandBroadcaster.sendRepeatCountChanged(getContext());
	}

	/**
	 * This only calls resetRepeatCounts on the controller. Nothing is written to preferences here.
	 */
	private void saveSettings() {
		PlaybackController.getInstance(getContext()).resetRepeatCounts();
	}

	/**
	 * Per-track delay from the controller, shown by each row through getDelayValue.
	 */
	private int getTrackPan(Track track) {
		return PlaybackController.getInstance(getContext()).getTrackDelay(track);
	}

	@Override
	public void onDelayClicked(View controlBarView) {
		// 재생 간격 설정
		RangeValuePopup dialog = RangeValuePopup.createRepeatDelay();
		// In selection mode the popup starts at 0 and then follows its own last setValue. Outside
		// selection mode it reads the controller's global delay.
		dialog.show(getContext(), controlBarView, new RangeValuePopup.ValueSource() {
			int value = 0;

			@Override
			public void setValue(int newValue) {
				value = newValue;
				applyPan(newValue);
			}

			@Override
			public int getValue() {
				if (isSelectionMode()) {
					return value;
				} else {
					return PlaybackController.getInstance(getContext()).getDelayTime();
				}
			}
		});
	}

	private void applyPan(final int newValue) {
		// 재생 간격 설정

		if (isSelectionMode()) {
			// Same walk as applyTone, but writing the per-track delay of each selected row.
			listManager.getRootItem().getChildren().forEach(item -> {
				if (item.isSelected()) {
					Track track;
					if (item instanceof SongItem2) {
						track = ((SongItem2)item).getSongInfo();
						PlaybackController.getInstance(getContext()).setTrackDelay(track, newValue);
					} else if (item instanceof RepeatItem) {
						track = ((RepeatItem)item).getRepeatInfo();
						PlaybackController.getInstance(getContext()).setTrackDelay(track, newValue);
					}
				}
			});
		} else {
			PlaybackController.getInstance(getContext()).setDelayTime(newValue);
			PlaybackController.getInstance(getContext()).resetDelays();
		}

		// One broadcast is sent for either branch. onDelayChanged then updates the bar and redraws
		// every row.
		CommandBroadcaster.sendDelayChanged(getContext());
	}

	@Override
	public void onSpeedClicked(View controlBarView) {
		RangeValuePopup dialog = RangeValuePopup.createSpeed();
		// The popup works in tenths of speed, starting at 5 (0.5x) in selection mode. A player
		// speed of 1.25 reads back as (int)12.5 = 12, because the cast truncates. With no player
		// the value is 0.
		dialog.show(getContext(), controlBarView, new RangeValuePopup.ValueSource() {
			int value = 5;

			@Override
			public void setValue(int newValue) {
				value = newValue;
				// For example, 15 becomes 1.5f.
				applyRate(newValue / 10.0f);
			}

			@Override
			public int getValue() {
				if (isSelectionMode()) {
					return value;
				} else {
					return player != null ? (int)(player.getSettings().getSpeed() * 10.0f) : 0;
				}
			}
		});
	}

	@Override
	public void onRepeatClick(SongItem2 item, View controlBarView) {
		// Row-level popups change only that row's track, whether or not selection mode is on.
		showToneDialog(item.getSongInfo(), item, controlBarView);
	}

	private void showToneDialog(final Track track, final Item item, View controlBarView) {
		RangeValuePopup dialog = RangeValuePopup.createRepeatCount();
		dialog.show(getContext(), controlBarView, new RangeValuePopup.ValueSource() {
			@Override
			public void setValue(int newValue) {
				PlaybackController.getInstance(getContext()).setTrackRepeatCount(track, newValue);

				CommandBroadcaster.sendRepeatCountChanged(getContext());
			}

			@Override
			public int getValue() {
				// Read from the controller each time, so the popup always opens on the track's
				// stored count.
				return PlaybackController.getInstance(getContext()).getTrackRepeatCount(track);
			}
		});
	}

	@Override
	public void onDelayClick(SongItem2 item, View controlBarView) {
		showPanDialog(item.getSongInfo(), item, controlBarView);
	}

	private void showPanDialog(final Track track, final Item item, View controlBarView) {
		RangeValuePopup.createRepeatDelay().show(getContext(), controlBarView, new RangeValuePopup.ValueSource() {
			@Override
			public void setValue(int newValue) {
				PlaybackController.getInstance(getContext()).setTrackDelay(track, newValue);
				CommandBroadcaster.sendDelayChanged(getContext());
			}

			@Override
			public int getValue() {
				return PlaybackController.getInstance(getContext()).getTrackDelay(track);
			}
		});
	}

	@Override
	public void onSpeedClick(SongItem2 item, View controlBarView) {
		showRateDialog(item.getSongInfo(), item, controlBarView);
	}

	private void showRateDialog(final Track track, final Item item, View controlBarView) {
		RangeValuePopup.createSpeed().show(getContext(), controlBarView, new RangeValuePopup.ValueSource() {
			@Override
			public void setValue(int newValue) {
				// The row is redrawn at once so its speed label updates, and then onSpeedChanged refreshes
				// the bar.
				player.setTrackSpeed(track, newValue / 10.0f);
				listManager.notifyItemChangedAt(item.getIndexInManager());
				CommandBroadcaster.sendSpeedChanged(getContext());
			}

			@Override
			public int getValue() {
				// Converted to tenths the same way as the bar's speed popup, with truncation.
				return (int)(PlaybackController.getInstance(getContext()).getTrackSpeed(track) * 10.0f);
			}
		});
	}

	@Override
	public String getArtist(SongItem2 songItem) {
		return songItem.getSongInfo().getArtist();
	}

	@Override
	public String getTitle(SongItem2 songItem) {
		return songItem.getSongInfo().getTitle();
	}

	@Override
	public long getSongId(SongItem2 songItem) {
		return songItem.getSongInfo().getSongId();
	}

	@Override
	public long getAlbumId(SongItem2 songItem) {
		return songItem.getSongInfo().getAlbumId();
	}

	@Override
	public float getSpeed(SongItem2 songItem) {
		// The speed comes from the controller's per-track value, not from the row itself.
		return PlaybackController.getInstance(getContext()).getTrackSpeed(songItem.getSongInfo());
	}

	/**
	 * 선택이 가능하면 체크 상자가 나타나도록 설정한다.
	 */
	@Override
	public boolean isCheckBoxVisible(SongItem2 songItem) {
		return isSelectionMode();
	}

	@Override
	public boolean isSelectable(SongItem2 songItem) {
		// Every song row can be selected.
		return true;
	}

	@Override
	public boolean isControlShown(SongItem songItem) {
		// Always false, for any SongItem.
		return false;
	}

	@Override
	public int getDelayValue(SongItem2 songItem) {
		return getTrackPan(songItem.getSongInfo());
	}

	@Override
	public int getRepeatValue(SongItem2 songItem) {
		return getTrackTone(songItem.getSongInfo());
	}

	@Override
	public boolean isDelayVisible(SongItem2 songItem) {
		return showDelay;
	}

	@Override
	public boolean isRepeatVisible(SongItem2 songItem) {
		return showRepeat;
	}

	@Override
	public boolean isSpeedVisible(SongItem2 songItem) {
		return showSpeed;
	}

	/**
	 * Toggling a row's check starts playback at that row's getIndexInParent position.
	 */
	@Override
	public void onCheckToggle(SongItem2 songItem) {
		// The row position equals the player's track index because loadPlaylist clears the root
		// and then adds exactly one child per track, in player order.
		playTrack(songItem.getIndexInParent());
	}

	/**
	 * 변경된 재생 순서를 화면에 다시 나타낸다.
	 */
	@Override
	public void onPlayOrderChanged() {
		if (player == null)
			return;
		applyRepeatMode(player.getSettings().getPlayType());
	}

	/**
	 * Maps play types to icons: 1 is shuffle, 2 is repeat-one, and any other value is sequential.
	 */
	private void applyRepeatMode(int playType) {
		// 반복 설정 변경
		if (playType == 1) {
			playerControls.showShuffle();
		} else if (playType == 2) {
			playerControls.showRepeatOne();
		} else {
			playerControls.showSequential();
		}
	}

	/**
	 * 변경된 재생 간격을 화면에 다시 나타낸다.
	 */
	@Override
	public void onDelayChanged() {
		if (player == null)
			return;
		PlaybackSettings settings = player.getSettings();
		// The bar shows the player's global delay. notifyDataChanged makes every row read its
		// per-track value again through getDelayValue.
		playerControls.setDelayTime(settings.getDelayTime());
		listManager.notifyDataChanged();
	}

	@Override
	public void onRepeatCountChanged() {
		if (player == null)
			return;
		PlaybackSettings settings = player.getSettings();
		// Rows read their per-track counts again through getRepeatValue after this redraw.
		playerControls.setRepeatCount(settings.getRepeatCount());
		listManager.notifyDataChanged();
	}

	@Override
	public void onSpeedChanged() {
		if (player == null)
			return;
		PlaybackSettings settings = player.getSettings();
		// The bar shows the global speed as a float, and the rows read their own speeds again
		// through getSpeed.
		playerControls.setSpeed(settings.getSpeed());

		listManager.notifyDataChanged();
	}

	private void loadPlaylist() {
		// Children are cleared first so that a reload does not duplicate rows. With no player the
		// list stays empty and player becomes null.
		listManager.getRootItem().removeAllChildren();
		PlaybackManager.Player player = PlaybackManager.getInstance(getContext()).getPlayer();
		this.player = player;
		if (player == null)
			return;

		// Track i becomes child i. A track that is not visible is shown as a RepeatItem and must
		// be a TimedTrack, or the cast throws ClassCastException.
		int count = player.size();
		for (int i = 0; i < count; i++) {
			Track track = player.getTrack(i);
			if (!track.isVisible()) {
				listManager.getRootItem().addItem(new RepeatItem(getContext(), listManager, (TimedTrack)track, this));
			} else {
				listManager.getRootItem().addItem(new SongItem2(getContext(), listManager, track, this));
			}
		}
		// The bar is synced only after the rows are built, and only when a player exists.
		PlaybackSettings settings = player.getSettings();
		playerControls.setRepeatCount(settings.getRepeatCount());
		playerControls.setDelayTime(settings.getDelayTime());
		playerControls.setSpeed(settings.getSpeed());
		applyRepeatMode(settings.getPlayType());
	}

	private void playTrack(int index) {
		if (player == null)
			return;

		// Only the position is sent to the media service. Nothing happens without a player.
		HMediaService.sendPlayAtPosition(getContext(), index);
	}

	/**
	 * newValue is already a speed factor here, since callers divide the popup's tenths by 10.
	 */
	private void applyRate(final float newValue) {
		// 재생 속도 설정

		if (isSelectionMode()) {
			listManager.getRootItem().getChildren().forEach(item -> {
				if (item.isSelected()) {
					Track track;
					if (item instanceof SongItem2) {
						track = ((SongItem2)item).getSongInfo();
						PlaybackController.getInstance(getContext()).setTrackSpeed(track, newValue);
					} else if (item instanceof RepeatItem) {
						track = ((RepeatItem)item).getRepeatInfo();
						PlaybackController.getInstance(getContext()).setTrackSpeed(track, newValue);
					}
				}
			});
		} else {
			// Outside selection mode the global speed is set and resetSpeeds is called. onSpeedChanged
			// then shows it.
			PlaybackController.getInstance(getContext()).setSpeed(newValue);
			PlaybackController.getInstance(getContext()).resetSpeeds();
		}
		CommandBroadcaster.sendSpeedChanged(getContext());
	}

	@Override
	public long getSongId(RepeatItem item) {
		// The id comes from the track's getId, where song rows use getSongId.
		return item.getRepeatInfo().getId();
	}

	@Override
	public long getAlbumId(RepeatItem item) {
		return item.getRepeatInfo().getAlbumId();
	}

	@Override
	public String getSongTitle(RepeatItem item) {
		return item.getRepeatInfo().getTitle();
	}

	@Override
	public String getTitle(RepeatItem item) {
		// A repeat row's title is the track's getName, while getSongTitle gives its getTitle.
		return item.getRepeatInfo().getName();
	}

	@Override
	public long getStartTime(RepeatItem item) {
		// Start and end times come straight from the row's TimedTrack data.
		return item.getRepeatInfo().getStartTime();
	}

	@Override
	public long getEndTime(RepeatItem item) {
		return item.getRepeatInfo().getEndTime();
	}

	@Override
	public float getSpeed(RepeatItem item) {
		return PlaybackController.getInstance(getContext()).getTrackSpeed(item.getRepeatInfo());
	}

	@Override
	public boolean isCheckBoxVisible(RepeatItem item) {
		return isSelectionMode();
	}

	@Override
	public void onCheckToggle(RepeatItem repeatItem) {
		playTrack(repeatItem.getIndexInParent());
	}

	@Override
	public int getDelayValue(RepeatItem repeatItem) {
		return getTrackPan(repeatItem.getRepeatInfo());
	}

	@Override
	public int getRepeatValue(RepeatItem repeatItem) {
		return getTrackTone(repeatItem.getRepeatInfo());
	}

	@Override
	public boolean isDelayVisible(RepeatItem repeatItem) {
		return showDelay;
	}

	@Override
	public boolean isRepeatVisible(RepeatItem repeatItem) {
		return showRepeat;
	}

	@Override
	public boolean isSpeedVisible(RepeatItem repeatItem) {
		return showSpeed;
	}

	@Override
	public void onDelayClick(RepeatItem repeatItem, View controlBarView) {
		showPanDialog(repeatItem.getRepeatInfo(), repeatItem, controlBarView);
	}

	@Override
	public void onRepeatClick(RepeatItem repeatItem, View controlBarView) {
		showToneDialog(repeatItem.getRepeatInfo(), repeatItem, controlBarView);
	}

	@Override
	public void onSpeedClick(RepeatItem repeatItem, View controlBarView) {
		showRateDialog(repeatItem.getRepeatInfo(), repeatItem, controlBarView);
	}

	@Override
	public boolean isDragVisible(SongItem2 item) {
		return false;
	}

	@Override
	public boolean isDragVisible(RepeatItem item) {
		// Drag handles appear only on repeat rows, and only in change-order mode. Song rows never
		// show one.
		return isChangeOrderMode();
	}

	private void onClosePictureClicked(View view) {
		hidePicture();
	}

	/**
	 * The flag is saved as false, so the next onCreate starts with the picture hidden.
	 */
	private void hidePicture() {
		showImage = false;
		PrefsHelper.putBoolean(getContext(), "NOW_PLAYING_SHOW_IMAGE", showImage);
		updatePictureVisibility();
	}

	private void updatePictureVisibility() {
		pictureView.setVisibility(showImage ? View.VISIBLE : View.GONE);
		closePictureButton.setVisibility(showImage ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onViewClicked(View view) {
		// The menu gets a copy of the current flags. Changes take effect only when its callback
		// runs applySettings.
		NowPlayingMenu menu = new NowPlayingMenu();
		menu.showDelay = showDelay;
		menu.showRepeat = showRepeat;
		menu.showSpeed = showSpeed;
		menu.showImage = showImage;

		menu.show(getContext(), view, () -> {
			applySettings(menu);
		});
	}

	/**
	 * All four flags are saved whether they changed or not. The final redraw makes each row read
	 * the visibility getters again.
	 */
	private void applySettings(NowPlayingMenu menu) {
		showDelay = menu.showDelay;
		showRepeat = menu.showRepeat;
		showSpeed = menu.showSpeed;
		showImage = menu.showImage;
		if (showImage)
			showPictureView();
		else
			updatePictureVisibility();

		PrefsHelper.putBoolean(getContext(), "NOW_PLAYING_SHOW_DELAY", showDelay);
		PrefsHelper.putBoolean(getContext(), "NOW_PLAYING_SHOW_REPEAT", showRepeat);
		PrefsHelper.putBoolean(getContext(), "NOW_PLAYING_SHOW_SPEED", showSpeed);
		PrefsHelper.putBoolean(getContext(), "NOW_PLAYING_SHOW_IMAGE", showImage);

		listManager.notifyDataChanged();
	}

	@Override
	public void onChanged(NowPlaying info, NowPlaying.UpdateType updateType) {
		// Only UPDATE_INFO reloads the art, for the new albumId. Every update type is still passed
		// on to super.
		if (updateType == NowPlaying.UpdateType.UPDATE_INFO) {
			int artFolderColor = AppUtils.resolveThemeAttr(getContext(), R.attr.icAlbumDefaultColor, false);
			AlbumArtLoader.getInstance(getContext()).displayAlbumArt(pictureView, info.albumId, R.drawable.ic_action_album_default, artFolderColor);
		}
		super.onChanged(info, updateType);
	}

	/**
	 * Visibility follows showImage. The current NowPlaying album art is then loaded, falling back
	 * to the default drawable in the theme's icon color.
	 */
	private void showPictureView() {
		pictureView.setVisibility(showImage ? View.VISIBLE : View.GONE);
		closePictureButton.setVisibility(showImage ? View.VISIBLE : View.GONE);
		NowPlaying info = NowPlaying.getInstance();
		int artFolderColor = AppUtils.resolveThemeAttr(getContext(), R.attr.icAlbumDefaultColor, false);
		AlbumArtLoader.getInstance(getContext()).displayAlbumArt(pictureView, info.albumId, R.drawable.ic_action_album_default, artFolderColor);
	}
}
