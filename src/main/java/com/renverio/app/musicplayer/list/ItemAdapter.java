/*
 * Feeds a flat list of Item rows to a RecyclerView. Each row reports a view type number, the
 * adapter builds a holder for that number through the matching item class's static factory, and
 * binding is handed back to the row itself.
 */
package com.renverio.app.musicplayer.list;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.library.AdItem;
import com.renverio.app.musicplayer.library.AlbumItem;
import com.renverio.app.musicplayer.library.ArtistItem;
import com.renverio.app.musicplayer.library.ControlledSongItem;
import com.renverio.app.musicplayer.library.DescriptionItem;
import com.renverio.app.musicplayer.library.ExpandableItem;
import com.renverio.app.musicplayer.library.FolderItem;
import com.renverio.app.musicplayer.library.Mp3ControllerItem;
import com.renverio.app.musicplayer.library.PlaylistItem;
import com.renverio.app.musicplayer.library.PlaylistItem2;
import com.renverio.app.musicplayer.library.RepeatItem;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.library.SongItem2;
import com.renverio.app.musicplayer.library.SongItem3;
import com.renverio.app.musicplayer.core.library.files.FileItem;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<Item> items;
	
	public ItemAdapter(List<Item> items) {
		this.items = items;
	}

	/**
	 * Drops the list reference; after this the adapter must not be asked for counts or rows, since
	 * those methods read items directly.
	 */
	public void releaseItems() {
		items = null;
	}

	@Override
	public int getItemCount() {
		return  items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The number returned here comes back as viewType in onCreateViewHolder, so a new row
		// class needs both a getType value and a branch below.
		return items.get(position).getType();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Item item = items.get(position);

		// The row fills the holder it was given, and that holder came from the factory chosen by
		// this row's view type.
		item.bindView(holder);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		if(viewType == 7) {
			return ExpandableItem.createViewHolder(parent);
		} else if(viewType == 1) {
			return DescriptionItem.createViewHolder(parent);
		} else if(viewType == 2) {
			return AlbumItem.createViewHolder(parent);
		} else if(viewType == 3) {
			return PlaylistItem2.createViewHolder(parent);
		} else if(viewType == 5) {
			return SongItem.createSongViewHolder(parent);
		}else if(viewType == 6) {
			return Mp3ControllerItem.createViewHolder(parent);
		}
		else if(viewType == 4) {
			return SongItem3.createSongViewHolder(parent);
		}
		else if(viewType == 8) {
			return ControlledSongItem.createSongViewHolder(parent);
		}
		else if(viewType == 9) {
			return  ArtistItem.createViewHolder(parent);
		}
		else if(viewType == 10) {
			return FolderItem.createViewHolder(parent);
		}
		else if(viewType == 11) {
			return FileItem.createViewHolder(parent);
		}
		else if(viewType == 12) {
			return AdItem.createViewHolder(parent);
		}
		else if(viewType == 13) {
			return RepeatItem.createViewHolder(parent);
		}
		else if(viewType == 14) {
			return PlaylistItem.createViewHolder(parent);
		}
		else if(viewType == 15) {
			return SongItem2.createViewHolder(parent);
		}

		// Any number without a branch, such as the 0 that RootItem reports, falls through to null.
		return null;
	}
}
