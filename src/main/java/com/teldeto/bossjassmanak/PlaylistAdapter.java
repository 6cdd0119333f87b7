/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist field,
 * which setPlaylist swaps before rebinding every row. onCreateViewHolder inflates the row layout
 * given at construction and wires taps and long presses to the two listeners. Each listener reads
 * the holder's position when the event happens, not when the row was bound, so a row that has
 * moved still reports its present index.
 */
package com.teldeto.bossjassmanak;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title. The current item is bold while the player is not
 * stopped. Taps and long presses report the row's adapter position (-1 when it has none).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		/**
		 * Fills the long-press menu of the row at position.
		 */
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Inflated once per created holder in onCreateViewHolder.
	 */
	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Layout inflated for each row; it must contain a TextView with id row_title, which
	 * onBindViewHolder writes.
	 */
	private final int rowLayoutRes;
	/**
	 * Not final, because setPlaylist replaces it; null shows an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * The AudioItem at position, or null when there is none.
	 */
	public Object getItem(int position)
	{
		// The index is checked first, so the -1 a listener may receive gives null.
		if (playlist == null || !playlist.isValidIndex(position))
			return null;
		return playlist.getItem(position);
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, since the count, any item and the current index may all differ in
		// the new playlist.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// When this is 0 for a null playlist, no row is bound, which onBindViewHolder relies on.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View row = inflater.inflate(rowLayoutRes, parent, false);
		// An anonymous subclass, because RecyclerView.ViewHolder is abstract; it keeps no view
		// references, as each bind looks the title view up again.
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {};
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The position is read at tap time, after any moves since the row was bound.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		// Also makes the row long-clickable; the menu's items reach the activity's
		// onContextItemSelected.
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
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
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		TextView titleView = (TextView)holder.itemView.findViewById(R.id.row_title);
		// A null item leaves the row's title blank.
		titleView.setText(item != null ? item.title : null);

		// A null player state counts as stopped.
		boolean current = position == playlist.getCurrentIndex()
				&& playlist.playerState != null
				&& playlist.playerState != AudioService.State.Stopped;
		// Both styles are set on every bind, so a recycled row that was bold for another position
		// turns normal again.
		titleView.setTypeface(Typeface.defaultFromStyle(current ? Typeface.BOLD : Typeface.NORMAL));
	}
}
