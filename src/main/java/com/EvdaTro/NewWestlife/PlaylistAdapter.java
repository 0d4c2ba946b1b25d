/*
 * Binds a Playlist to RecyclerView rows. The item count and each row's texts are read from the
 * playlist at bind time, and setPlaylist swaps the playlist and redraws every row. Each holder
 * gets its tap and context-menu handlers once, when it is created. Those handlers read the
 * holder's adapter position when they fire, so a recycled row reports the track it shows now. Rows
 * are inflated from the layout id the caller passes, and that layout needs views with
 * android.R.id.text1 and text2.
 */
package com.EvdaTro.NewWestlife;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist track, with its title and description; the current track's title is marked
 * with the player's state. A tap goes to the click listener, a long press opens the context menu
 * that the context menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
  /**
   * Receives the tapped row's adapter position. This can be RecyclerView.NO_POSITION if the row is
   * detached before the tap is handled.
   */
  public interface OnTrackClickListener
  {
    void onPlaylistItemClick(int position);
  }
  
  public interface OnTrackContextMenuListener
  {
    void populateContextMenu(ContextMenu menu, int position);
  }
  
  static class RowHolder extends RecyclerView.ViewHolder
  {
    final TextView title;
    final TextView description;
    
    RowHolder(View row)
    {
      super(row);
      // Both views are looked up once here, so binding does no searching. If the layout lacks
      // either id, the field is null and binding throws.
      this.title = (TextView) row.findViewById(android.R.id.text1);
      this.description = (TextView) row.findViewById(android.R.id.text2);
    }
  }
  
  private final LayoutInflater inflater;
  private final OnTrackClickListener clickListener;
  private final OnTrackContextMenuListener contextMenuListener;
  private final int rowLayout;
  /**
   * Not final, because setPlaylist replaces it; null counts as an empty list.
   */
  private Playlist playlist;
  
  public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
    OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
  {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }
  
  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // Redraws every row, since nothing records which positions changed.
    notifyDataSetChanged();
  }
  
  public Object getItem(int position)
  {
    return this.playlist == null ? null : this.playlist.getItem(position);
  }
  
  public int getItemCount()
  {
    return this.playlist == null ? 0 : this.playlist.size();
  }
  
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // attachToRoot is false because RecyclerView attaches the row itself.
    final RowHolder holder = new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        PlaylistAdapter.this.clickListener.onPlaylistItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
      {
        PlaylistAdapter.this.contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }
  
  public void onBindViewHolder(RowHolder holder, int position)
  {
    AudioItem item = this.playlist.getItem(position);
    String title = item.title;
    // Only the current track's title gets a prefix, chosen by playbackState. Any state other than
    // the three named cases gets the default prefix.
    if (this.playlist.isCurrentIndex(position))
    {
      switch (this.playlist.playbackState)
      {
      case Playing: title = "\u25B6 " + title; break;
      case Paused: title = "\u275A\u275A " + title; break;
      case Preparing: title = "\u2026 " + title; break;
      default: title = "\u25A0 " + title;
      }
    }
    holder.title.setText(title);
    holder.description.setText(item.description);
  }
}
