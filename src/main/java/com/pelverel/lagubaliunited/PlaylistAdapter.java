package com.pelverel.lagubaliunited;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row per item, with the current track's title in bold and,
 * once a cache is set, the track's download state.
 * A tap on a row selects the track; a long press opens the row's context menu, which the
 * menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/** Receives the position of a tapped row. */
	public interface OnTrackSelectedListener {
		void onTrackSelected(int index);
	}

	/** Fills the context menu of the row at a position. */
	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	static final class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		/** Null in a row layout without the cache state. */
		final TextView cacheState;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			cacheState = (TextView) row.findViewById(R.id.cache_state);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/** Shows another playlist (or the same one after it changed). */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item at a position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();

				if (position != RecyclerView.NO_POSITION) {
					selectedListener.onTrackSelected(position);
				}
			}
		});

		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();

				if (position != RecyclerView.NO_POSITION) {
					menuListener.onCreateTrackMenu(menu, position);
				}
			}
		});

		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		String title = item != null ? item.title : null;
		String description = item != null ? item.description : null;

		holder.title.setText(title);
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(description);
		holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

		if (holder.cacheState != null) {
			String state = "";

			if (cache != null && item != null) {
				String[] names = holder.itemView.getResources().getStringArray(R.array.cache_states);
				CacheItem.CacheState status = cache.getStatus(item.uri);
				// Downloaded while the file is there; a DOWNLOADED mark whose file went shows nothing.
				state = cache.isDownloaded(item.uri) ? names[CacheItem.CacheState.DOWNLOADED.ordinal()]
						: status == CacheItem.CacheState.DOWNLOADED ? "" : names[status.ordinal()];
			}

			holder.cacheState.setText(state);
			holder.cacheState.setVisibility(state.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	private CacheHolder cache;

	/** The cache whose state the rows show (null: none). */
	public void setCache(CacheHolder cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}
}
