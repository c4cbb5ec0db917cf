/*
 * Binds a Playlist to a RecyclerView with one row per track, reading the playlist it holds on
 * every bind; setPlaylist swaps the instance and redraws every row. The row listeners are set
 * once, when a holder is made, and ask for the holder's adapter position at the moment of the tap,
 * so a recycled row reports the track it shows now.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per AudioItem of the playlist, in the screen's row layout: its title (android.R.id.text1)
 * and its description (android.R.id.text2), the current track in bold. A tap plays the row through
 * the ItemSelectionListener; a long press opens the context menu that the ContextMenuListener
 * fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemSelectionListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			title = (TextView)row.findViewById(android.R.id.text1);
			// The row layout may lack text2; description is then null, and onBindViewHolder leaves
			// it alone.
			description = (TextView)row.findViewById(android.R.id.text2);
		}
	}

	private final LayoutInflater inflater;
	private final ItemSelectionListener selectionListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemSelectionListener selectionListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.selectionListener = selectionListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null when no playlist is set or when the position lies outside it.
	 */
	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		// Zero rows while no playlist is set, so onBindViewHolder is then never called with a null
		// playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectionListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// The bold follows isCurrentIndex at bind time, so a change of current track shows only
		// after the row is bound again.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		if (holder.description != null)
		{
			boolean hasDescription = item.description != null && item.description.length() > 0;
			holder.description.setText(item.description);
			// An empty or null description hides the second line, leaving the title alone in the
			// row.
			holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		}
	}
}
