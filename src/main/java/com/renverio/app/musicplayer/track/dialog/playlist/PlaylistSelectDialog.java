/*
 * Shows a dialog with a spinner of playlists from a PlaylistSource and returns the choice through
 * a LoadCallback. A "new playlist" view runs the supplied PlaylistCreator. On success it reloads
 * the source and rebuilds the spinner with the new playlist selected. If the source is empty,
 * creation starts right after the dialog is shown.
 */
package com.renverio.app.musicplayer.track.dialog.playlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.android.ads.nativetemplates.TemplateView;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.images.SpinnerHelper;

import java.util.List;

public class PlaylistSelectDialog {
	// 이 다이얼로그의 Playlist 원본의 타입
	public interface PlaylistSource {
		List<PlaylistBase> getPlaylists(Context context);
	}
	
	private static void createAndSelect(Context context, Spinner spinner,
										PlaylistSource source, PlaylistCreator creator) {
		// Spinner 선택 초기화
		creator.create(context, (confirm, playlist) -> {
			// On cancel the spinner is left as it is. On confirm the list is re-read because the
			// spinner still holds the old one, and an id that is not found falls back to the first
			// row.
			if (confirm) {
				List<PlaylistBase> allPlaylists = source.getPlaylists(context);
				final long playlistId = playlist.getId();
				int position = indexOfPlaylist(allPlaylists, playlistId);
				// 현재 생성한 객체를 선택한다.
				setupSpinner(context, spinner, allPlaylists,
						(position == -1) ? 0 : position);
			}
		});
	}
	
	/**
	 * Linear search that returns the first index whose id matches, or -1.
	 */
	private static int indexOfPlaylist(List<PlaylistBase> allPlaylists,
									   long targetPlaylistId) {
		// 새로추가된 PlayList 선택
		final int count = allPlaylists.size();
		for (int i = 0; i < count; i++) {
			final PlaylistBase entry = allPlaylists.get(i);
			// 일치하는 ID 발견
			if (entry.getId() == targetPlaylistId) {
				return i;
			}
		}
		
		return -1;
	}
	
	public static void show(Context context, PlaylistSource source,
							PlaylistCreator creator, PlaylistLoader.LoadCallback callback) {
		List<PlaylistBase> allPlaylists = source.getPlaylists(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogLayout = inflater
				.inflate(R.layout.layout_dialog_playlist_select, null);
		
		final Spinner spinner = dialogLayout.findViewById(R.id.playListSpinner);
		setupSpinner(context, spinner, allPlaylists, 0);
		// 즉석에서 PlayList를 추가한다.
		View newPlayList = dialogLayout.findViewById(R.id.idNewPlaylist);
		newPlayList.setOnClickListener(v -> {
			createAndSelect(context, spinner, source, creator);
		});
		
		builder.setView(dialogLayout);
		
		builder.setPositiveButton(context.getString(R.string.ok_upper), (dialog, which) -> {
			// Reads whatever the spinner shows when OK is pressed, including a playlist just
			// created. With an empty spinner, getSelectedItem gives null.
			PlaylistBase selectedPlaylist = (PlaylistBase) spinner.getSelectedItem();
			callback.onResult(true, selectedPlaylist);
		});
		
		builder.setNegativeButton(R.string.cancel_upper, (dialog, which) -> {
			callback.onResult(false, null);
		});
		((TemplateView) dialogLayout.findViewById(R.id.ad_template)).setVisibility(View.GONE);
		
		builder.setOnDismissListener(dialog -> {
		});
		
		builder.show();
		
		// 추가된 PlayList 가 없는경우 즉석에서 새로운 Playlist  생성
		if (allPlaylists.size() == 0) {
			// With no playlists to choose from, the creator starts at once; the spinner is filled
			// when it reports success.
			createAndSelect(context, spinner, source, creator);
		}
	}
	
	private static void setupSpinner(Context context, Spinner spinner,
									 List<PlaylistBase> allPlaylists, int initialPosition) {
		// Both listener methods are empty; the selection is read only when OK is pressed.
		SpinnerHelper
				.setupSpinner(context, spinner, allPlaylists, initialPosition, new AdapterView
						.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position,
											   long id) {
					
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					
					}
				});
	}
}
